package ads;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import host.App;
import stubserver.Server;

/** The banner drawer with the AdShift Bandeau. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AdBannerTest
{
	@After
	public void stop()
	{
		Server.stop();
	}

	/** The AdShift Bandeau fills the radio tab's drawer, which opens for 10 s and closes. */
	@Test
	public void adShiftBannerOpensTheDrawerForItsTime() throws Exception
	{
		LauncherActivity main = Ads.start("{\"adshift\":{\"b\":1}}");
		assertTrue("the drawer opens", App.until(30000, () -> Ads.drawer(main) != null && Ads.drawer(main).isOpened()));
		AdSlidingDrawer drawer = Ads.drawer(main);
		assertNotNull("on the banner's image", Ads.find(drawer.getContent(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
		assertTrue(Server.requests().stream().anyMatch(r -> r.contains("&sous_cle=bandeau&")));
		App.run(8000);
		assertTrue(drawer.isOpened());
		assertTrue("closed after 10 s", App.until(5000, () -> !drawer.isOpened()));
	}

	/** The banner's own close button: it fades out and goes, and the frames after it draw on. */
	@Test
	public void adShiftBannerClosesOnItsButton() throws Exception
	{
		LauncherActivity main = Ads.start("{\"adshift\":{\"b\":1}}");
		assertTrue("the drawer opens", App.until(30000, () -> Ads.drawer(main) != null && Ads.drawer(main).isOpened() && Ads.button(main, "[Fermer]") != null));
		Ads.button(main, "[Fermer]").performClick();
		assertTrue("the banner goes", Ads.until(main, 5000, () -> Ads.any(Ads.drawer(main).getContent(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null) == null));
		// frames draw on past it
		Ads.until(main, 2000, () -> false);
	}
}
