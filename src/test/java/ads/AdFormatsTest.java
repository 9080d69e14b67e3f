/*
 * Starts the app with the formats overlay and a repartition that draws none, then waits for the
 * tab widget. It then calls seven static launch methods of MainTabActivity one after another. For
 * each one, the stub server's request log must show a request with that format's sub key, and an
 * ad view must appear. The view must then disappear within 20 s while frames are drawn. The server
 * is stopped in finally.
 */
package ads;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import host.App;
import stubserver.Server;

/** The AdShift formats MainTabActivity launches: each view of tab_activity_main asks for its ad, shows it and closes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AdFormatsTest
{
	@Test
	public void eachFormatShowsItsAdAndCloses() throws Exception
	{
		try {
			LauncherActivity main = Ads.start("{\"none\":{\"i\":1,\"b\":1}}", "src/test/resources/ads/formats");
			App.until(30000, () -> main.getTabHost().getTabWidget().isShown());
			// launches and keys are parallel arrays: index i pairs a launch with the sub key its
			// request must carry, so both must keep the same order.
			Runnable[] launches = { MainTabActivity::launchCornerAd, MainTabActivity::launchCurtainAd, MainTabActivity::launchDriftAd,
					MainTabActivity::launchGateAd, MainTabActivity::launchScratchAd, MainTabActivity::launchSpotAd, MainTabActivity::launchInterstitielAd };
			String[] keys = { "corner", "curtain", "drift", "gate", "scratch", "spot", "interstitiel" };
			for (int i = 0; i < launches.length; i++) {
				String key = keys[i];
				launches[i].run();
				assertTrue(key + " asks for its ad", App.until(10000, () -> Server.requests().stream().anyMatch(r -> r.startsWith("GET http://gen.banners.example/default.aspx?key=ADSHIFT_KEY_PLACEHOLDER_1&") && r.contains("&sous_cle=" + key + "&"))));
				assertTrue(key + " shows", App.until(10000, () -> shown(main) != null));
				// Ads.until draws the window on each poll so closing animations can end. The next
				// format is launched only after the previous ad is gone.
				assertTrue(key + " closes after its time", Ads.until(main, 20000, () -> shown(main) == null));
			}
		} finally {
			Server.stop();
		}
	}

	/** The shown view of the SDK's views package, in the window or in the latest dialog. */
	private static View shown(LauncherActivity main)
	{
		View v = Ads.find(main, AdFormatsTest::sdkView);
		// Some formats show in a dialog rather than in the activity window. So when nothing
		// matches in the window, the latest dialog is searched, but only if it is showing.
		Dialog d = ShadowDialog.getLatestDialog();
		if (v == null && d != null && d.isShowing())
			v = Ads.find(d.getWindow().getDecorView(), AdFormatsTest::sdkView);
		return v;
	}

	/** A view of the SDK's views package, or the Interstitiel's clickable image. */
	private static boolean sdkView(View v)
	{
		// The image branch needs a drawable, a tag equal to Boolean.TRUE and a parent with a click
		// listener, so an ordinary image of the app is not taken for the ad.
		return v.getClass().getName().startsWith("com.zenrevan.adshift.sdk.views.")
				|| v instanceof ImageView && ((ImageView) v).getDrawable() != null && Boolean.TRUE.equals(v.getTag()) && ((View) v.getParent()).hasOnClickListeners();
	}
}
