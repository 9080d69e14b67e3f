/*
 * Tests where the radio list comes from at start: the server, the cached radiosv2.json, or the
 * assets. Each test starts the app on a data directory and waits until the list view has rows and
 * the splash screen is gone. It then compares CommonData's radios, the visible row names, and the
 * cache file and its date as read through xmltools.
 */
package radio;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Radio;
import host.App;
import redshift.tools.xmltools;
import stubserver.Server;

/** The radio list at the start: from url_api, cached in files/, else the cache, else the assets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class RadioListTest
{
	@After
	public void stopServer()
	{
		Server.stop();
	}

	private static RadiosActivity startUntilListShown(File data) throws Exception
	{
		// Drops any list CommonData still holds from an earlier test in the same JVM, so the list
		// shown comes from this start.
		CommonData.setRadios(null);
		RadiosActivity ra = RadioPlayerTest.radios(App.start(data));
		// Both conditions must hold within 30 s: rows exist and the splash screen is no longer
		// displayed.
		assertTrue(App.until(30000, () -> ((ListView) ra.findViewById(R.id.listview_radios)).getChildCount() > 0
				&& !RadiosActivity.isDisplayingSplashScreen));
		return ra;
	}

	private static List<String> shown(RadiosActivity ra)
	{
		ListView list = (ListView) ra.findViewById(R.id.listview_radios);
		List<String> names = new ArrayList<String>();
		// Child i of the list view sits at adapter position getFirstVisiblePosition() + i; for
		// example, with the first visible row at 5, positions 5, 6 and 7 are read. At most three
		// names are collected.
		for (int i = 0; i < list.getChildCount() && names.size() < 3; i++)
			names.add(((Radio) list.getAdapter().getItem(list.getFirstVisiblePosition() + i)).name);
		return names;
	}

	private static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void listFromServerIsShownAndCached() throws Exception
	{
		// App.data() with no path gives the default data, which serves three radios.
		RadiosActivity ra = startUntilListShown(App.data());
		assertEquals(3, CommonData.getRadios().size());
		assertTrue(shown(ra).containsAll(List.of("Radio Un", "Radio Deux", "Radio Trois")));
		assertTrue(xmltools.ReadFile("radiosv2.json", app()).contains("Radio Trois"));
		// The date is formatted in the JVM's default time zone.
		assertEquals("2015-06-01 00:00:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(xmltools.GetDateFromFile("radiosv2.json", app())));
	}

	@Test
	public void serverWithoutListFallsBackToCache() throws Exception
	{
		// A cache holding a single radio, id 7, "Radio Cache".
		xmltools.WriteFile("radiosv2.json", "{\"date\":\"2015-02-01 00:00:00\",\"list\":[{\"idradio\":7,\"name\":\"Radio Cache\","
				+ "\"url_64k_aac\":\"http://api.radios.example/streams/radio1.aac\"}]}", app());
		// The file's stored date is set to 0 ms.
		xmltools.SetDateFromFile("radiosv2.json", app(), new Date(0));
		// Data under radio-down gives no list, so only the cache written above can supply one.
		RadiosActivity ra = startUntilListShown(App.data("src/test/resources/radio-down"));
		assertEquals(List.of("Radio Cache"), names(CommonData.getRadios()));
		assertTrue(shown(ra).contains("Radio Cache"));
		boolean dated = false;
		// Any single request carrying both idcd=270 and date= is enough to set dated.
		for (String r : Server.requests())
			dated |= r.contains("idcd=270") && r.contains("date=");
		assertTrue("asks for what changed since the cached date", dated);
	}

	@Test
	public void withoutServerNorCacheTheAssetsListIsUsed() throws Exception
	{
		// Nothing is written to the cache here, so the list comes from the assets, which hold only
		// "Radio Un".
		RadiosActivity ra = startUntilListShown(App.data("src/test/resources/radio-down"));
		assertEquals(List.of("Radio Un"), names(CommonData.getRadios()));
		assertTrue(shown(ra).contains("Radio Un"));
		// A stored date of 0 ms means no list from the server was written to the cache.
		assertEquals(0, xmltools.GetDateFromFile("radiosv2.json", app()).getTime());
	}

	private static List<String> names(List<Radio> radios)
	{
		List<String> names = new ArrayList<String>();
		// Keeps the radios' order, so the List.of comparisons above check order as well as
		// content.
		for (Radio r : radios)
			names.add(r.name);
		return names;
	}
}
