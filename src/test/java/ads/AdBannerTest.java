package ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import host.App;
import stubserver.Server;

/** The banner drawer and the picks that find no ad (Facebook, Ogury stand-ins). */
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
		org.robolectric.shadows.ShadowLog.stream = System.out;
		LauncherActivity main = Ads.start("{\"adshift\":{\"b\":1}}");
		assertTrue("the drawer opens", App.until(30000, () -> main.findViewById(R.id.ad_slidingdrawer) != null && ((AdSlidingDrawer) main.findViewById(R.id.ad_slidingdrawer)).isOpened()));
		AdSlidingDrawer drawer = (AdSlidingDrawer) main.findViewById(R.id.ad_slidingdrawer);
		assertNotNull("on the banner's image", Ads.find(drawer.getContent(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
		assertTrue(Server.requests().stream().anyMatch(r -> r.contains("&sous_cle=bandeau&")));
		App.run(8000);
		assertTrue(drawer.isOpened());
		assertTrue("closed after 10 s", App.until(5000, () -> !drawer.isOpened()));
	}

	/** Facebook picks: the stand-ins find no ad, the drawer stays closed and the app goes on. */
	@Test
	public void facebookPicksShowNothingAndTheAppGoesOn() throws Exception
	{
		LauncherActivity main = Ads.start("{\"facebook\":{\"i\":1,\"b\":1}}");
		assertTrue("the radios show", App.until(30000, () -> !RadiosActivity.isDisplayingSplashScreen && CommonData.getRadios() != null));
		assertFalse(RadiosActivity.isDisplayingInterstitiel);
		App.run(2000);
		assertFalse(((AdSlidingDrawer) main.findViewById(R.id.ad_slidingdrawer)).isOpened());
	}

	/** The Ogury pick: Presage starts with the app, finds no ad, and the app goes on. */
	@Test
	public void oguryPickShowsNothingAndTheAppGoesOn() throws Exception
	{
		Ads.start("{\"oguri\":{\"i\":1}}");
		assertTrue("the radios show", App.until(30000, () -> !RadiosActivity.isDisplayingSplashScreen && CommonData.getRadios() != null));
		assertFalse(RadiosActivity.isDisplayingInterstitiel);
	}
}
