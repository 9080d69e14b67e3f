/*
 * Tests the Infos dialog that the fourth tab of the tablet opens, driving it from the outside the
 * way a user would. Each test starts the app with App.startWithTabs and gets the dialog's list
 * through openInfos. It then acts on rows by their visible label through click and checkBox, and
 * checks the intents started, the files in app storage and the requests the stub Server logged.
 * The cache helper has to run before the app starts, because it writes infos.json and sets the
 * file's date. The cached-infos tests depend on that date.
 */
package infos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import host.App;
import redshift.tools.xmltools;
import stubserver.Server;

/**
 * The Infos dialog of the tablet (fourth tab): its list from the infos API and its cache, the
 * sites, apps and legal notes it opens, the frequencies with the alphabet bar, and the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class InfosTest
{
	/**
	 * The Robolectric application is the context for xmltools files, shared preferences and the
	 * queue of started activities that the assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop()
	{
		// JUnit runs @After even after a failed test, so the stub server is stopped after every
		// test.
		Server.stop();
	}

	@Test
	public void infosListOpensSitesAppsAndLegalNotes() throws Exception
	{
		LauncherActivity main = App.startWithTabs();
		ListView list = openInfos(main);
		// Only POSTs to Api.ashx whose body starts with json= are counted (see infosRequests), so
		// this checks that the infos list was asked for exactly once.
		assertEquals(1, infosRequests());
		assertTrue(xmltools.ReadFile("infos.json", app).contains("Mentions légales"));

		click(list, "Site de la radio");
		// Robolectric's getNextStartedActivity removes the intent it returns, so each click below
		// reads the intent that its own row started.
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://fake.url.net/site", site.getDataString());

		click(list, "Autre appli // Télécharger l'application");
		assertEquals("market://details?id=com.example.autreappli", shadowOf(app).getNextStartedActivity().getDataString());

		click(list, "Mentions légales");
		// "Mentions légales" closes the dialog instead of starting an activity. Its text then
		// appears in a WebView of the "infos" activity, and the main tab host stays on index 3.
		assertFalse(list.isShown());
		assertEquals(3, main.getTabHost().getCurrentTab());
		WebView web = (WebView) main.getLocalActivityManager().getActivity("infos").findViewById(R.id.webview_infos);
		assertTrue(web.isShown());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Mentions légales de l'application."));
	}

	@Test
	public void infosCachedNotOlderThanDateInfosAreNotAskedAgain() throws Exception
	{
		// as a previous run leaves it, dated with the config's date_infos
		cache("2015-01-01 00:00:00", "2015-01-01 00:00:00");
		LauncherActivity main = App.startWithTabs();
		ListView list = openInfos(main);
		// The cached site's label is shown, and infosRequests stays at zero because the cache was
		// not refreshed.
		assertTrue(labels(list).contains("Site en cache"));
		assertEquals(0, infosRequests());
	}

	@Test
	public void infosCachedOlderThanDateInfosAreRefreshed() throws Exception
	{
		// The file is dated 2014-12-31 23:59:59. That is one second before 2015-01-01 00:00:00,
		// the date the previous test gives as the config's date_infos, so this cache counts as too
		// old.
		cache("2014-01-01 00:00:00", "2014-12-31 23:59:59");
		LauncherActivity main = App.startWithTabs();
		ListView list = openInfos(main);
		assertTrue(labels(list).contains("Site de la radio"));
		assertFalse(labels(list).contains("Site en cache"));
		// The fetched list replaces the cached one entirely ("Site en cache" is gone), after
		// exactly one request.
		assertEquals(1, infosRequests());
	}

	@Test
	public void frequenciesByCityWithAlphabetBar() throws Exception
	{
		LauncherActivity main = App.startWithTabs();
		ListView list = openInfos(main);
		click(list, "Fréquences NRJ");
		View autre = main.getLocalActivityManager().getActivity("infos").getWindow().getDecorView();
		// The grid id is looked up by its resource name in the app's package at run time, and the
		// search starts from the decor view of the "infos" activity's window.
		GridView grid = (GridView) autre.findViewById(main.getResources().getIdentifier("gridview_frequences", "id", main.getPackageName()));
		assertTrue(App.until(10000, () -> grid.getAdapter() != null && grid.getChildCount() > 0));
		assertEquals(3, main.getTabHost().getCurrentTab());
		// App.texts gives each cell's city and then its frequency. The four cities are in
		// alphabetical order, so Marseille is the item at position 2.
		assertEquals("[Bourg-en-Bresse, 99.1, Epernay, 95.4, Marseille, 103.2, Paris, 100.3]", App.texts(grid).toString());
		assertTrue(xmltools.ReadFile("frequences.xml", app).contains("Marseille"));
		// Every logged request is scanned. The |= keeps asked true once any request carries both
		// the WEBREQUEST action name and id 10.
		boolean asked = false;
		for (String r : Server.requests())
			asked |= r.contains("name=\"WEBREQUEST\"") && r.contains("id=\"10\"");
		assertTrue("frequency web request sent to CAM", asked);

		View bar = autre.findViewById(R.id.alphabet_bar);
		assertTrue(bar.isShown());
		// App.first searches the bar for the TextView whose text is "M". Its result gives the
		// touch position below.
		View m = App.first(bar, v -> v instanceof TextView && "M".equals(((TextView) v).getText().toString()), false);
		long t = SystemClock.uptimeMillis();
		// The touch lands at the vertical middle of the M view; a top of 100 and a bottom of 140
		// would give y = 120. The x of 5 is just inside the bar's left edge.
		float y = (m.getTop() + m.getBottom()) / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		// The looper is run for 300 ms after the down and up events, before the selection is read.
		App.run(300);
		// Position 2 is Marseille (Bourg-en-Bresse 0, Epernay 1), so a touch on "M" selects the
		// first city that starts with that letter.
		assertEquals(2, grid.getSelectedItemPosition());
	}

	@Test
	public void settingsAreKeptAndShownCheckedOnTheNextVisit() throws Exception
	{
		LauncherActivity main = App.startWithTabs();
		ListView list = openInfos(main);
		// Both setting rows use the same checkbox id, checkbox_list_autre_push, so each one is
		// found inside its own labelled row.
		CheckBox geoloc = checkBox(list, "Activer la géolocalisation");
		CheckBox push = checkBox(list, "Activer les notifications");
		assertFalse(geoloc.isChecked());
		assertFalse(push.isChecked());
		geoloc.performClick();
		push.performClick();
		// The default "" means that any non-empty pushToken proves a token was stored after
		// notifications were turned on.
		assertTrue(App.until(10000, () -> CommonData.getPreferences(app).getString("pushToken", "").length() > 0));
		assertTrue(CommonData.getPreferences(app).getBoolean("geoloc_enable_key", false));

		// the next visit: the dialog closed by a tap beside it, the app started again
		list.getRootView().findViewById(main.getResources().getIdentifier("relativelayout_dialog_autre_main", "id", main.getPackageName())).performClick();
		assertFalse(list.isShown());
		LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The new launcher must have at least four tabs, because openInfos clicks the tab child at
		// index 3.
		assertTrue(App.until(30000, () -> again.getTabWidget() != null && again.getTabWidget().getTabCount() >= 4));
		ListView list2 = openInfos(again);
		// Both boxes come back checked in a new activity, which shows the state is read from the
		// shared preferences and not kept in the old views.
		assertTrue(checkBox(list2, "Activer la géolocalisation").isChecked());
		assertTrue(checkBox(list2, "Activer les notifications").isChecked());
	}


	/** The infos cache with one site created at created, the file dated at dated. */
	private void cache(String created, String dated) throws Exception
	{
		// The cache holds one website with id 9, whose date_create is the created argument, and
		// empty apps and mentions lists.
		xmltools.WriteFile("infos.json", "{\"websites\":{\"list\":[{\"id\":9,\"idx\":1,\"label\":\"Site en cache\",\"url\":\"http://fake.url.net/cache\",\"xtpage\":\"c\",\"date_create\":\"" + created
				+ "\"}]},\"apps\":{\"list\":[]},\"mentions\":{\"list\":[]}}", app);
		// SimpleDateFormat parses dated in the JVM's default time zone, and that time becomes the
		// file's date.
		xmltools.SetDateFromFile("infos.json", app, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dated));
	}

	/** Taps the fourth tab and waits for the Infos dialog's list. */
	private static ListView openInfos(LauncherActivity main)
	{
		// Child 3 of the tab widget is the fourth tab.
		main.getTabWidget().getChildAt(3).performClick();
		int id = main.getResources().getIdentifier("listview_dialog_autre", "id", main.getPackageName());
		// The lambda can only assign to a final local, so a one-element array carries the found
		// list out of it.
		ListView[] list = new ListView[1];
		assertTrue(App.until(10000, () -> {
			// Every shown dialog is checked, and a list is taken only if its dialog is showing and
			// the list has at least one laid-out row. If several dialogs match, the last one wins.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(id) != null && ((ListView) d.findViewById(id)).getChildCount() > 0)
					list[0] = (ListView) d.findViewById(id);
			return list[0] != null;
		}));
		return list[0];
	}

	private static List<String> labels(ListView list)
	{
		return App.texts(list);
	}

	private static View row(ListView list, String label)
	{
		// Only the list's laid-out children are searched, so the label must be on a row that is
		// currently built, not just held in the adapter.
		for (int i = 0; i < list.getChildCount(); i++)
			if (App.texts(list.getChildAt(i)).contains(label))
				return list.getChildAt(i);
		// The failure message lists every label that was visible, to show what the list held
		// instead.
		throw new AssertionError("no row " + label + " in " + labels(list));
	}

	private static void click(ListView list, String label)
	{
		View row = row(list, label);
		// The adapter position and item id are worked out from the row view, so performItemClick
		// reaches the item listener with the same arguments a real tap would give.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// The looper is run for 1000 ms, so whatever the click starts (intents, dialog changes)
		// has happened before the caller asserts.
		App.run(1000);
	}

	private static CheckBox checkBox(ListView list, String label)
	{
		return (CheckBox) row(list, label).findViewById(R.id.checkbox_list_autre_push);
	}

	private static int infosRequests()
	{
		int n = 0;
		// A request is counted only if it starts with this exact POST line and json= prefix. Other
		// calls to the same host are ignored.
		for (String r : Server.requests())
			if (r.startsWith("POST http://api.radios.example/Api.ashx json="))
				n++;
		return n;
	}
}
