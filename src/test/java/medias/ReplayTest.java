package medias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.activity.MediasTabActivity;
import fr.zenrevan.NRJTab.activity.ReplayActivity;
import host.App;
import redshift.tools.xmltools;
import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ReplayTest
{
	@AfterClass
	public static void stop()
	{
		Server.stop();
	}

	/** Leaves the Medias tab for the radio tab and comes back. */
	private static void leaveAndComeBack(LauncherActivity main)
	{
		main.getTabWidget().getChildTabViewAt(0).performClick();
		App.run(500);
		main.getTabWidget().getChildTabViewAt(1).performClick();
	}

	/**
	 * "À la une" shows the collection and two videos of replay_tv_a_la_une, cached in alaune.json;
	 * once older than replay_cache_interval_refresh (1 h in the config, 6 h by default) only it is
	 * asked again.
	 */
	@Test
	public void aLaUneCachedForItsInterval() throws Exception
	{
		LauncherActivity main = Medias.start();
		final ReplayActivity replay = Medias.replay(main);
		assertEquals(Arrays.asList("LES ANGES", "LES ANGES", "Episode 2", "08/05/2015", "ENQUÊTES", "Numéro 1", "05/05/2015"),
				App.texts(replay.findViewById(R.id.replay_item0_alaune)));
		assertTrue(Medias.webRequests().containsAll(Arrays.asList("5", "6", "7")));

		xmltools.SetDateFromFile("alaune.json", replay, new Date(System.currentTimeMillis() - 2 * 3600000L));
		final int before = Medias.webRequests().size();
		leaveAndComeBack(main);
		App.until(20000, () -> Medias.webRequests().size() > before && replay.findViewById(R.id.replay_item0_alaune).isShown());
		assertEquals(Collections.singletonList("7"), Medias.webRequests().subList(before, Medias.webRequests().size()));
		assertTrue(App.texts(replay.findViewById(R.id.replay_item0_alaune)).contains("Episode 2"));
	}

	/**
	 * The category tabs list their collections and a collection's videos, newest first; the
	 * à la une collection opens its category; "tout public" lays its videos in HorizontalListView rows.
	 */
	@Test
	public void categoriesAndCollections() throws Exception
	{
		ReplayActivity replay = Medias.replay(Medias.start());
		View divers = replay.findViewById(R.id.replay_item123_divers);

		replay.findViewById(R.id.replay_cell_video0_imagedelavideo).performClick();
		App.run(500);
		assertTrue(replay.findViewById(R.id.gallery_button_item1).isSelected());
		assertEquals(Arrays.asList("LES ANGES", "Téléréalité", "EPISODE 2", "08/05/2015", "EPISODE 1", "01/05/2015"), App.texts(divers));

		replay.findViewById(R.id.gallery_button_item2).performClick();
		App.run(500);
		assertEquals(Arrays.asList("ENQUÊTES", "Reportages", "NUMÉRO 1", "05/05/2015"), App.texts(divers));

		replay.findViewById(R.id.gallery_button_item4).performClick();
		App.run(500);
		assertEquals(Arrays.asList("NUMÉRO 1", "05/05/2015", "EPISODE 1", "01/05/2015"), App.texts(replay.findViewById(R.id.listview_touspublics_0)));
		assertEquals(Collections.emptyList(), App.texts(replay.findViewById(R.id.listview_touspublics_1)));
		Medias.tap(replay.findViewById(R.id.listview_touspublics_0), 300, 50);
		assertEquals("http://api.radios.example/replay/1001_hq.mp4", Medias.started(replay).getDataString());
	}

	/** The wall shows replay_tv_wall's programs newest first over three rows; a tap plays one. */
	@Test
	public void wallSortedByDate() throws Exception
	{
		ReplayActivity replay = Medias.replay(Medias.start());
		replay.findViewById(R.id.gallery_button_item5).performClick();
		App.run(500);
		assertEquals(Arrays.asList("MUR RÉCENT", "20/05/2015"), App.texts(replay.findViewById(R.id.listview_wall_0)));
		assertEquals(Arrays.asList("MUR MOYEN", "10/05/2015"), App.texts(replay.findViewById(R.id.listview_wall_1)));
		assertEquals(Arrays.asList("MUR ANCIEN", "20/04/2015"), App.texts(replay.findViewById(R.id.listview_wall_2)));
		Medias.tap(replay.findViewById(R.id.listview_wall_2), 50, 50);
		assertEquals("http://api.radios.example/wall/5001.mp4", Medias.started(replay).getDataString());
	}

	/** Back while Replay still loads, before its tab bar is built, goes to the radio tab. */
	@Test
	public void backWhileLoading() throws Exception
	{
		LauncherActivity main = Medias.start();
		MediasTabActivity medias = Medias.medias(main);
		medias.getTabWidget().getChildTabViewAt(1).performClick();
		ReplayActivity replay = (ReplayActivity) medias.getLocalActivityManager().getActivity("replay");
		assertTrue(replay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	/** An empty wall: à la une still shows, an error toast tells of it and the wall tab has no data. */
	@Test
	public void emptyWall() throws Exception
	{
		ReplayActivity replay = Medias.replay(Medias.start("src/test/resources/medias-nowall"));
		assertTrue(Medias.texts(replay).contains("Episode 2"));
		assertEquals(replay.getString(R.string.message_error_occurs), ShadowToast.getTextOfLatestToast());
		replay.findViewById(R.id.gallery_button_item5).performClick();
		App.run(500);
		assertTrue(replay.findViewById(R.id.replay_textview_no_data_found).isShown());
		assertFalse(replay.findViewById(R.id.replay_item5_wall).isShown());
	}

	/**
	 * A video stops the radio, goes through the preroll and opens its Android stream: à la une's
	 * second video its android_hd URL, a collection video with only an LQ file that one.
	 */
	@Test
	public void playVideo() throws Exception
	{
		ReplayActivity replay = Medias.replay(Medias.start());
		assertTrue("a radio plays", App.playing());
		replay.findViewById(R.id.replay_alaune_video1).performClick();
		App.run(500);
		assertFalse("radio stopped", App.playing());
		Intent intent = Medias.started(replay);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/mp4", intent.getType());
		assertEquals("http://api.radios.example/replay/2001_android_hd.mp4", intent.getDataString());

		replay.findViewById(R.id.gallery_button_item2).performClick();
		App.run(500);
		ListView videos = (ListView) replay.findViewById(R.id.replay_divers_listview_videos);
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		App.run(500);
		assertEquals("http://api.radios.example/replay/2001_lq.mp4", Medias.started(replay).getDataString());
	}

	/**
	 * Back on the Medias tab with fresh caches, Replay shows the same screens without asking again;
	 * so does a new Replay screen when the app is opened again in the same process.
	 */
	@Test
	public void comeBackWithFreshCaches() throws Exception
	{
		LauncherActivity main = Medias.start();
		ReplayActivity replay = Medias.replay(main);
		List<String> shown = Medias.texts(replay);
		int before = Medias.webRequests().size();
		leaveAndComeBack(main);
		App.run(2000);
		assertEquals(shown, Medias.texts(replay));

		main.finish();
		App.run(500);
		LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		App.run(2000);
		ReplayActivity second = Medias.replay(again);
		assertEquals(shown, Medias.texts(second));
		second.findViewById(R.id.gallery_button_item5).performClick();
		App.run(500);
		assertEquals(Arrays.asList("MUR RÉCENT", "20/05/2015"), App.texts(second.findViewById(R.id.listview_wall_0)));
		assertEquals(before, Medias.webRequests().size());
	}
}
