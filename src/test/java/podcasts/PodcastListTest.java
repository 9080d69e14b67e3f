/*
 * Tests the podcasts grid against the stub server and the cache file podcasts.xml in the app's
 * files directory. Before each test the static list in CommonData is cleared by reflection, so
 * every test starts as a fresh process would. One test checks the web list, its logo requests, its
 * cached copy and its analytics hit. The other writes a cache first and checks that the grid shows
 * the cached list while the web list overwrites the file for the next start.
 */
package podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.at.ATTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.activity.RadioTabActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import host.App;
import stubserver.Server;

/** Podcasts sub-tab: the list from the cache file podcasts.xml and the podcasts_audio web request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class PodcastListTest
{
	/**
	 * Clearing the static is needed because otherwise a list loaded by an earlier test would be
	 * shown instead of being read again.
	 */
	@Before
	public void newProcess() throws Exception
	{
		// The list is kept in a static for the process; each test is a fresh start of the app
		Field podcasts = CommonData.class.getDeclaredField("mPodcasts");
		// getDeclaredField may return a non-public field; setAccessible lets the write go through.
		podcasts.setAccessible(true);
		// The field is static, so the receiver is null.
		podcasts.set(null, null);
	}

	@After
	public void stop()
	{
		Server.stop();
	}

	@Test
	public void listsPodcastsWithLogosAndEpisodeCounts() throws Exception
	{
		RadioTabActivity radioTab = RadioTab.start(App.data());
		RadioTab.tap(radioTab, 1);
		GridView grid = (GridView) RadioTab.podcasts("PodcastsActivity").findViewById(R.id.gridview_medias);
		assertTrue(App.until(10000, () -> grid.getChildCount() == 2));
		// Titles are shown upper-cased, and the count word follows the number: 2 gives "épisodes",
		// 1 gives "épisode".
		assertEquals(Arrays.asList("LE MORNING", "(2 épisodes)", "LES BLAGUES", "(1 épisode)"), App.texts(grid));
		// Server.requests() holds strings in the form "METHOD url", so a logo fetch shows up as
		// this exact entry.
		assertTrue("logo fetched", App.until(5000, () -> Server.requests().contains("GET http://api.radios.example/img/podcast.png")));
		// cache() yields "" when the file is missing, so this fails as an assertion rather than
		// throwing.
		assertTrue("cached", cache().contains("Le Morning du lundi"));
		assertTrue("its Xiti page", App.until(5000, () -> ATTag.getSentHits().contains("s=100000&s2=2&p=Podcasts::Accueil")));
	}

	@Test
	public void showsTheCacheFirstWithoutEmptyPodcastsAndRefreshesTheFile() throws Exception
	{
		// The file is written before the app starts, so the cached list is what gets read at
		// start.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "podcasts.xml").toPath(), ("<?xml version=\"1.0\"?><podcasts>"
				+ "<podcast id=\"1\"><title><![CDATA[Vide]]></title><picture><![CDATA[http://api.radios.example/img/podcast.png]]></picture></podcast>"
				+ "<podcast id=\"2\"><title><![CDATA[Ancien]]></title><picture><![CDATA[http://api.radios.example/img/podcast.png]]></picture>"
				+ "<episode><title><![CDATA[Vieil episode]]></title><urlHQ><![CDATA[http://api.radios.example/podcasts/old.mp3]]></urlHQ></episode></podcast>"
				+ "</podcasts>").getBytes(StandardCharsets.UTF_8));
		RadioTabActivity radioTab = RadioTab.start(App.data());
		RadioTab.tap(radioTab, 1);
		GridView grid = (GridView) RadioTab.podcasts("PodcastsActivity").findViewById(R.id.gridview_medias);
		assertTrue(App.until(10000, () -> grid.getChildCount() > 0));
		// The web list rewrites podcasts.xml, and that file is what the next start will read.
		assertTrue("web list written for the next start", App.until(10000, () -> cache().contains("Le Morning du lundi")));
		// The extra 500 ms gives any late redraw time to happen before the grid is read.
		App.run(500);
		// "Vide" has no episodes and is left out; the grid keeps the cached list even though the
		// file now holds the web one.
		assertEquals(Arrays.asList("ANCIEN", "(1 épisode)"), App.texts(grid));
	}

	private static String cache()
	{
		// Any failure, including a missing file, yields "", so polling callers keep waiting rather
		// than throwing.
		try {
			return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "podcasts.xml").toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
