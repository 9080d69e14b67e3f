/*
 * Each test starts the app through Ads.start, with a repartition that picks the interstitial and
 * in some tests an overlay of stub answers, then follows the ad from request to close. The tests
 * check the requested key and sub key, the display pixel, and the close button labelled [Fermer].
 * They also check RadiosActivity's static isDisplayingInterstitiel flag, and that the radio list
 * or tabs come afterwards. Clicks on HTML and video ads are checked through the intents
 * Robolectric records.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import host.App;
import stubserver.Server;

/** The start interstitial: AdServerUtil's draw over ad_param_repartition, then the AdShift Interstitiel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class InterstitielTest
{
	@After
	public void stop()
	{
		Server.stop();
	}

	/** The sample image ad of stubs/data: shown over the radios with its close button, gone after its time. */
	@Test
	public void adShiftImageShowsThenClosesAfterItsTime() throws Exception
	{
		LauncherActivity main = Ads.start("{\"none\":{\"i\":0},\"adshift\":{\"i\":1}}");
		// The ad image is told apart from other images by having a drawable and a parent with a
		// click listener, the parent being what takes the tap.
		assertTrue("the ad shows", App.until(30000, () -> Ads.find(main, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getParent() != null && ((View) v.getParent()).hasOnClickListeners()) != null));
		assertTrue(RadiosActivity.isDisplayingInterstitiel);
		assertNotNull("its close button", Ads.button(main, "[Fermer]"));
		// The request is matched by its prefix with key=demo and by the sub key between
		// ampersands, so the values Ads.data writes into config.xml must reach the query string.
		assertTrue(Server.requests().stream().anyMatch(r -> r.startsWith("GET http://gen.banners.example/default.aspx?key=demo&") && r.contains("&sous_cle=interstitiel&")));
		assertTrue("the display pixel", Server.requests().contains("GET http://gen.banners.example/pixel"));
		// Ads.until draws a frame on every poll. Without those frames, the closing animation never
		// ends under Robolectric, and neither the flag nor the button would go away.
		assertTrue("gone after its 5 s", Ads.until(main, 20000, () -> !RadiosActivity.isDisplayingInterstitiel && Ads.button(main, "[Fermer]") == null));
		assertTrue("the radio list loads", App.until(20000, () -> CommonData.getRadios() != null && !CommonData.getRadios().isEmpty()));
	}

	/** An answer whose section has no format: no ad, and the app goes on to its radios. */
	@Test
	public void adShiftAnswerWithoutFormatGoesOnToTheRadios() throws Exception
	{
		// The noformat overlay answers with a section that has no format. The test only asserts
		// that the radio list still loads within 30 s.
		Ads.start("{\"adshift\":{\"i\":1}}", "src/test/resources/ads/noformat");
		assertTrue("the radio list loads", App.until(30000, () -> CommonData.getRadios() != null && !CommonData.getRadios().isEmpty()));
	}

	/** An HTML ad: shown once its page has loaded; its adshift:// link opens the market page of an app that is not installed. */
	@Test
	public void adShiftHtmlClickOpensTheMarketOfAnAbsentApp() throws Exception
	{
		LauncherActivity main = Ads.start("{\"adshift\":{\"i\":1}}", "src/test/resources/ads/html");
		// any is used instead of find because the page stays invisible until it has loaded, and
		// find only returns shown views. A Boolean.TRUE tag marks the ad's WebView.
		assertTrue("the page is loaded", App.until(30000, () -> Ads.any(main.getWindow().getDecorView(), v -> v instanceof WebView && Boolean.TRUE.equals(v.getTag())) != null));
		WebView page = (WebView) Ads.any(main.getWindow().getDecorView(), v -> v instanceof WebView && Boolean.TRUE.equals(v.getTag()));
		assertEquals("hidden until loaded", View.INVISIBLE, page.getVisibility());
		// The shadow WebView does not load pages, so onPageFinished is called by hand. The first
		// call makes the page shown.
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://gen.banners.example/page.html");
		assertTrue(page.isShown());
		App.run(100);
		// The close button is expected only after a second onPageFinished, sent 100 ms after the
		// first.
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://gen.banners.example/page.html");
		assertTrue("its close button, after the page finished twice", Ads.until(main, 1000, () -> Ads.button(main, "[Fermer]") != null));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("adshift://click"));

		assertTrue("the click is the ad's, not the page's", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "adshift://click"));
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.example.absent", market.getDataString());
		assertTrue("the click is tracked", App.until(5000, () -> Server.requests().stream().anyMatch(r -> r.startsWith("GET http://gen.banners.example/market?tracking_id="))));
	}

	/** A video ad: its VideoView plays the downloaded file; the close button ends it. */
	@Test
	public void adShiftVideoClosesOnItsButton() throws Exception
	{
		LauncherActivity main = Ads.start("{\"adshift\":{\"i\":1}}", "src/test/resources/ads/video");
		assertTrue("the video shows", App.until(30000, () -> Ads.find(main, v -> v instanceof VideoView) != null && Ads.button(main, "[Fermer]") != null));
		assertTrue(RadiosActivity.isDisplayingInterstitiel);
		// Clicking the close button must clear the interstitial flag and remove the VideoView. The
		// wait draws frames so the removal can complete.
		Ads.button(main, "[Fermer]").performClick();
		assertTrue("closed", Ads.until(main, 10000, () -> !RadiosActivity.isDisplayingInterstitiel && Ads.find(main, v -> v instanceof VideoView) == null));
	}

	/** A video ad tapped: its link opens, the ad closes and the app goes on to its tabs. */
	@Test
	public void adShiftVideoTappedOpensItsLinkThenTheTabsShow() throws Exception
	{
		LauncherActivity main = Ads.start("{\"adshift\":{\"i\":1}}", "src/test/resources/ads/video");
		assertTrue("the video shows", App.until(30000, () -> Ads.find(main, v -> v instanceof VideoView) != null));
		((View) Ads.find(main, v -> v instanceof VideoView).getParent()).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().startsWith("http://gen.banners.example/click?tracking_id="));
		assertTrue("the tabs show", Ads.until(main, 20000, () -> !RadiosActivity.isDisplayingSplashScreen && main.getTabWidget().isShown()));
	}
}
