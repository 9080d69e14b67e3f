/*
 * Tests the news tab, the third main tab, and the screens inside it. newsTab starts the app, waits
 * for CommonData.getRadios, then switches the static MainTabActivity to index 2. artists goes on
 * to inner tab 1 and requires four artist cells. tearDown leaves the launcher the way a user
 * leaving the app would, stops the server, and clears the static news and the ImageLoader
 * singleton, so the next test starts as in a new process. The launcher field links newsTab to
 * tearDown, and a test that leaves the launcher itself sets the field to null.
 */
package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.ArtistesActivity;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import fr.zenrevan.nrjcore.activity.MusiqueActivity;
import fr.zenrevan.nrjcore.activity.NewsTabActivity;
import fr.zenrevan.nrjcore.activity.PromosActivity;
import fr.zenrevan.nrjcore.activity.WebviewActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.ui.AlphabetBar;
import host.App;
import stubserver.Server;

/**
 * The news tab (third main tab): news list and detail, artists with their letter bar and detail,
 * the promo page, the timed ad page and the shared options menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class NewsTabTest
{
	/**
	 * Set by newsTab. Because tearDown leaves only a non-null launcher, a test that has already
	 * left it sets this to null so it is not paused and destroyed a second time.
	 */
	private LauncherActivity launcher;

	@After
	public void tearDown()
	{
		// The screens go as on leaving the app: the artists base is closed with them
		if (launcher != null)
			leave(launcher);
		Server.stop();
		// as in a new process: the next test's app loads the news and sets the image loader up in its
		// own folders
		CommonData.setNews(null);
		// ImageLoader is a process-wide singleton. Destroying it when it has been initialised lets
		// the next test set it up again in its own folders.
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
	}

	private static void leave(Activity activity)
	{
		// Instrumentation calls pause, stop and destroy in lifecycle order, as the system would
		// when the activity goes away.
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		i.callActivityOnPause(activity);
		i.callActivityOnStop(activity);
		i.callActivityOnDestroy(activity);
	}

	private NewsTabActivity newsTab(File data) throws Exception
	{
		launcher = App.start(data);
		// The result of this wait is not asserted; it only delays the tab switch until the radios
		// are known.
		App.until(20000, () -> CommonData.getRadios() != null);
		// setCurrentTab is static here, and index 2 is the third main tab, the news tab.
		MainTabActivity.setCurrentTab(2);
		App.run(500);
		return (NewsTabActivity) launcher.getCurrentActivity();
	}

	@Test
	public void newsListFromTheWebRequestThenTheTappedNewsDetail() throws Exception
	{
		// The news tab's current inner activity is the MusiqueActivity, which holds the news list.
		final MusiqueActivity news = (MusiqueActivity) newsTab(App.data()).getCurrentActivity();
		final ListView list = (ListView) news.findViewById(R.id.listview_musique);
		// The first row must have its first news picture drawn, not just exist, before the texts
		// are read.
		assertTrue(App.until(20000, () -> list.getAdapter() != null && list.getChildCount() >= 2
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.imageview_first_news_picture)).getDrawable() != null));
		assertTrue(App.texts(list).containsAll(java.util.Arrays.asList("Nouvel album du groupe Un", "Concert de Deux", "Trois en tournée")));
		assertTrue(new File(news.getFilesDir(), "news.xml").exists());
		// pictures are asked for in pixels (a resource id is no width)
		assertFalse(String.join("\n", Server.requests()).matches("(?s).*getcontenu[^\n]*&w=\\d{5,}.*"));

		// Row 1 (after the two-news row) is the third news
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The detail counts as loaded only when the content view holds the full text of news 3.
		assertTrue(App.until(20000, () -> App.text(news, R.id.activity_musique_content).equals("Texte complet de la news 3.")));
		assertEquals("Trois en tournée", App.text(news, R.id.activity_musique_titre));
		// Flipper child 1 is the detail view; child 0 is the list.
		assertEquals(1, ((ViewFlipper) news.findViewById(R.id.viewflipper_news_musique)).getDisplayedChild());
		// The detail is cached in its own file, whose name carries the 3 seen in the tapped news.
		assertTrue(new File(news.getFilesDir(), "newsDetail_3.xml").exists());
	}

	private ArtistesActivity artists(File data) throws Exception
	{
		NewsTabActivity tab = newsTab(data);
		// Inner tab index 1 is the artists screen.
		tab.getTabHost().setCurrentTab(1);
		App.run(500);
		final ArtistesActivity artists = (ArtistesActivity) tab.getCurrentActivity();
		final GridView grid = (GridView) artists.findViewById(R.id.gridview_artistes);
		// Exactly four cells must be laid out before the helper returns, so every caller starts
		// with the full artist grid.
		assertTrue(App.until(20000, () -> grid.getAdapter() != null && grid.getChildCount() == 4));
		return artists;
	}

	@Test
	public void artistsFromTheAssetWithTheLetterBar() throws Exception
	{
		ArtistesActivity artists = artists(App.data());
		GridView grid = (GridView) artists.findViewById(R.id.gridview_artistes);
		// ADELE sits second, and the name starting with a digit, 2PAC, comes last.
		assertEquals(java.util.Arrays.asList("ABBA", "ADELE", "COLDPLAY", "2PAC"), App.texts(grid));

		AlphabetBar bar = (AlphabetBar) artists.findViewById(R.id.alphabet_bar);
		assertTrue(bar.isShown());
		assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility()); // "#" for 2PAC
		// Bar child 0 is "#", so A, B and C follow at 1, 2 and 3.
		View c = bar.getChildAt(3);
		assertEquals("C", ((TextView) c).getText());
		long t = SystemClock.uptimeMillis();
		// The touch lands one pixel below C's top edge, inside the C view.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, c.getTop() + 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, c.getTop() + 1, 0));
		App.run(300);
		// Position 2 is COLDPLAY (ABBA 0, ADELE 1), the first artist that starts with C.
		assertEquals(2, grid.getSelectedItemPosition());
	}

	@Test
	public void artistsOpenAgainAfterTheAppWasLeft() throws Exception
	{
		// The same data folder serves both starts, so the second opening sees what the first one
		// left behind.
		File data = App.data();
		artists(data);
		leave(launcher);
		launcher = null;
		// The artists helper asserts four cells again, so this fails if the screen does not reopen
		// after the launcher was destroyed.
		artists(data);
	}

	/** The light refresh brings a fresher birthplace: the biography goes onto it, shown and stored. */
	@Test
	public void artistDetailWithLightRefreshAndBiography() throws Exception
	{
		// This run uses the src/test/resources/artists overlay.
		final ArtistesActivity artists = artists(App.data("src/test/resources/artists"));
		GridView grid = (GridView) artists.findViewById(R.id.gridview_artistes);
		// Child 1 is ADELE.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(App.until(20000, () -> App.text(artists, R.id.activity_artiste_biographie).equals("Biographie de Adele.")));
		assertEquals("ADELE", App.text(artists, R.id.activity_artiste_titre));
		assertEquals("Date de naissance : 05/05/1988", App.text(artists, R.id.activity_artiste_naissance));
		assertEquals(1, ((ViewFlipper) artists.findViewById(R.id.viewflipper_artiste)).getDisplayedChild());
		assertTrue(App.until(5000, () -> ((ImageView) artists.findViewById(R.id.activity_artiste_image)).getDrawable() != null));
		String sent = String.join("\n", Server.requests());
		// The logged requests must contain both id="8" and id="9".
		assertTrue(sent.contains("id=\"8\"") && sent.contains("id=\"9\""));
		assertTrue(new File(artists.getFilesDir(), "biography_2.xml").exists());
		assertEquals("Tottenham", App.text(artists, R.id.activity_artiste_nationalite));
		// The birthplace is shown in the nationalite view and kept in the artists manager under
		// index 1, which is ADELE's grid position.
		assertEquals("Tottenham", CommonData.getArtistesManager(artists).getArtiste(1).birthPlace);
	}

	/** An artist stored without dates, opened after one with dates, shows no date lines. */
	@Test
	public void artistWithoutDatesAfterOneWithDates() throws Exception
	{
		final ArtistesActivity artists = artists(App.data());
		GridView grid = (GridView) artists.findViewById(R.id.gridview_artistes);
		// Child 3 is 2PAC, the artist stored with dates.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		assertTrue(App.until(20000, () -> App.text(artists, R.id.activity_artiste_biographie).equals("Biographie de 2Pac.")));
		// The death line is shown for 2Pac, so the next check shows it gets hidden again for ABBA.
		assertTrue(artists.findViewById(R.id.activity_artiste_deces).isShown());
		// ABBA as stored, before its light refresh comes
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("ABBA", App.text(artists, R.id.activity_artiste_titre));
		assertFalse(artists.findViewById(R.id.activity_artiste_naissance).isShown());
		assertFalse(artists.findViewById(R.id.activity_artiste_deces).isShown());
		// its refresh and biography come, and leave nothing running for the next test
		assertTrue(App.until(20000, () -> App.text(artists, R.id.activity_artiste_biographie).equals("Biographie de Abba.")));
		// The date line stays hidden even after ABBA's refresh and biography arrive.
		assertFalse(artists.findViewById(R.id.activity_artiste_naissance).isShown());
	}

	@Test
	public void promoPageFromTheApiLookup() throws Exception
	{
		NewsTabActivity tab = newsTab(App.data());
		// The inner tab bar has three tabs, and index 2 is the promo page.
		assertEquals(3, tab.getTabWidget().getTabCount());
		tab.getTabHost().setCurrentTab(2);
		App.run(500);
		PromosActivity promo = (PromosActivity) tab.getCurrentActivity();
		ShadowWebView web = shadowOf((WebView) promo.findViewById(R.id.webview_promos));
		assertEquals("http://api.radios.example/promo.html", web.getLastLoadedUrl());
		// The requests must include the percent-encoded operatingsystem parameter.
		assertTrue(String.join("\n", Server.requests()).contains("operatingsystem%3Dselect%285%29"));
	}

	/**
	 * Nothing starts the ad page on this tablet build (RadiosActivity sets its metadata listener on
	 * phones only), so it is started with the intent RadiosActivity.startWebview builds.
	 */
	@Test
	public void adPageClosesAfterItsDurationUnlessALinkIsFollowed() throws Exception
	{
		// The server is started directly because this test builds WebviewActivity without
		// App.start.
		Server.start(App.data());
		String url = "http://gen.banners.example/adswizz.aspx?cb=1&context=abc";
		// The intent carries the ad url and a duration of 1500 ms, and the same intent builds both
		// activities below.
		Intent[] started = { new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("url", url).putExtra("durationMilliseconds", 1500) };

		WebviewActivity ad = Robolectric.buildActivity(WebviewActivity.class, started[0]).setup().get();
		final ShadowWebView web = shadowOf((WebView) ad.findViewById(R.id.webview));
		assertTrue(App.until(5000, () -> web.getLastLoadDataWithBaseURL() != null));
		assertEquals(url, web.getLastLoadDataWithBaseURL().baseUrl);
		assertFalse(ad.isFinishing());
		// 1600 ms is past the 1500 ms duration, so the page must be finishing.
		App.run(1600);
		assertTrue(ad.isFinishing());

		WebviewActivity clicked = Robolectric.buildActivity(WebviewActivity.class, started[0]).setup().get();
		WebView view = (WebView) clicked.findViewById(R.id.webview);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "www.example.com"));
		Intent browser = shadowOf(clicked).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com", browser.getDataString());
		App.run(1600);
		// After a followed link, the same 1600 ms no longer finishes the page.
		assertFalse(clicked.isFinishing());
	}

	@Test
	public void menuWhatIsPlayingGoesBackToTheRadioList() throws Exception
	{
		NewsTabActivity tab = newsTab(App.data());
		assertTrue(App.until(30000, App::playing));
		// The radio tab's inner tab is left at index 2 before returning to news, so the check at
		// the end shows that the menu item moved it back to index 0.
		MainTabActivity.setCurrentTab(0);
		App.run(300);
		fr.zenrevan.NRJTab.activity.RadioTabActivity.setCurrentTab(2);
		MainTabActivity.setCurrentTab(2);
		App.run(300);

		MusiqueActivity news = (MusiqueActivity) tab.getCurrentActivity();
		// RoboMenu gives the activity a real menu to inflate into, so the options callbacks can be
		// called directly.
		Menu menu = new RoboMenu(news);
		assertTrue(news.onCreateOptionsMenu(menu));
		assertTrue(news.onPrepareOptionsMenu(menu));
		assertTrue(menu.getItem(0).isEnabled());
		assertTrue(news.onOptionsItemSelected(menu.findItem(R.id.menu_item_alecoute)));
		App.run(300);
		// The item moves the launcher to its "radio" tab, with that tab's own host back on index
		// 0.
		assertEquals("radio", launcher.getTabHost().getCurrentTabTag());
		assertEquals(0, ((TabActivity) launcher.getCurrentActivity()).getTabHost().getCurrentTab());
	}
}
