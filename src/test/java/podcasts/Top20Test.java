package podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.activity.RadioTabActivity;
import fr.zenrevan.NRJTab.adapter.Top20Adapter;
import fr.zenrevan.NRJTab.data.NRJData;
import fr.zenrevan.nrjcore.model.ParsableMorceau;
import host.App;
import stubserver.Server;

/** Top 20 sub-tab: the cache file top20.xml, the top_20 web request, covers through url_getcontenu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class Top20Test
{
	private static final String OLD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><playlistNRJ><morceaux>"
			+ "<morceau classement=\"1\" progression=\"0\"><titre><![CDATA[Ancien titre]]></titre><artiste><![CDATA[Ancien artiste]]></artiste><pochette>/covers/old.jpg</pochette></morceau>"
			+ "</morceaux></playlistNRJ>";

	@Before
	public void newProcess()
	{
		// The chart is kept in a static for the process; each test is a fresh start of the app
		NRJData.setTop20Morceaux(null);
	}

	@After
	public void stop()
	{
		Server.stop();
	}

	@Test
	public void showsTheTwentySongsWithCovers() throws Exception
	{
		ListView list = open(App.data());
		assertTrue(App.until(10000, () -> list.getAdapter() != null && list.getChildCount() > 0));
		List<String> ranks = new ArrayList<String>();
		for (int row = 0; row < list.getAdapter().getCount(); row++)
			for (ParsableMorceau m : ((Top20Adapter) list.getAdapter()).getItem(row))
				ranks.add(m.classement + " " + m.titre + " / " + m.artiste);
		assertEquals(20, ranks.size());
		assertEquals("1 Danse encore / Lina", ranks.get(0));
		assertEquals("20 Ensemble / Les Voix", ranks.get(19));
		assertEquals(Arrays.asList("1", "LINA", "Danse encore", "2", "LES ONDES", "Sous la pluie"), App.texts(list.getChildAt(0)));
		assertTrue("cover through url_getcontenu", App.until(5000, () -> Server.requests()
				.contains("GET http://api.radios.example/getcontenu.ashx?fmt=jpg&url=/covers/top1.jpg&if=png&w=80&h=80")));
		assertTrue("cached", new String(Files.readAllBytes(cache().toPath()), StandardCharsets.UTF_8).contains("Danse encore"));
	}

	@Test
	public void aRefreshReplacesTheCachedChart() throws Exception
	{
		Files.write(cache().toPath(), OLD.getBytes(StandardCharsets.UTF_8));
		ListView list = open(App.data());
		assertTrue("new chart shown", App.until(10000, () -> App.texts(list).contains("Danse encore")));
		assertFalse(App.texts(list).contains("Ancien titre"));
	}

	@Test
	public void aFailedRefreshKeepsTheCachedChartAndTellsTheError() throws Exception
	{
		Files.write(cache().toPath(), OLD.getBytes(StandardCharsets.UTF_8));
		File data = App.data();
		new File(data, "wr/top_20.xml").delete();
		ListView list = open(data);
		assertTrue(App.until(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("Une erreur est survenue lors du chargement.",
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Arrays.asList("1", "ANCIEN ARTISTE", "Ancien titre"), App.texts(list));
	}

	private static ListView open(File data) throws Exception
	{
		RadioTabActivity radioTab = RadioTab.start(data);
		RadioTab.tap(radioTab, 2);
		Activity top20 = radioTab.getLocalActivityManager().getActivity("top20");
		return (ListView) top20.findViewById(R.id.listview_medias);
	}

	private static File cache()
	{
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "top20.xml");
	}
}
