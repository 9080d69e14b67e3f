package ads;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import host.App;
import stubserver.Server;

/** The banner drawer with the AdShift Bandeau. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AdBannerTest
{
	@Before
	public void freshProcess()
	{
		RadiosActivity.isDisplayingSplashScreen = true;
		RadiosActivity.isDisplayingInterstitiel = false;
		CommonData.setRadios(null);
	}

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
		assertTrue("the drawer opens", App.until(30000, () -> drawer(main) != null && drawer(main).isOpened()));
		AdSlidingDrawer drawer = drawer(main);
		assertNotNull("on the banner's image", Ads.find(drawer.getContent(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
		assertTrue(Server.requests().stream().anyMatch(r -> r.contains("&sous_cle=bandeau&")));
		App.run(8000);
		assertTrue(drawer.isOpened());
		assertTrue("closed after 10 s", App.until(5000, () -> !drawer.isOpened()));
	}

	private static AdSlidingDrawer drawer(LauncherActivity main)
	{
		return (AdSlidingDrawer) Ads.any(main.getWindow().getDecorView(), v -> v instanceof AdSlidingDrawer);
	}
}
