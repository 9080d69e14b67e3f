package ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import host.App;
import stubserver.Server;

/** The picks whose stand-ins find no ad (Facebook, Ogury): the app goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AdPicksTest
{
	@After
	public void stop()
	{
		Server.stop();
	}

	/** Facebook picks: the stand-ins find no ad, the drawer stays closed and the app goes on. */
	@Test
	public void facebookPicksShowNothingAndTheAppGoesOn() throws Exception
	{
		LauncherActivity main = Ads.start("{\"facebook\":{\"i\":1,\"b\":1}}");
		assertTrue("the radios show", App.until(30000, () -> !RadiosActivity.isDisplayingSplashScreen && CommonData.getRadios() != null));
		assertFalse(RadiosActivity.isDisplayingInterstitiel);
		App.run(2000);
		assertFalse(Ads.drawer(main).isOpened());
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
