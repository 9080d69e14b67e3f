/*
 * Plays a podcast episode through PlaybackService while the radio is playing, with Robolectric's
 * shadow media player serving the episode URL. One long test runs the whole path. It waits for the
 * radio, opens the first podcast and taps its first episode. It then checks the radio stopped, the
 * screen and row picto, the seek bar and a seek, and the notification's pause, resume and close
 * buttons. It also checks that the menu's "À l'écoute" item, used from another main tab, returns
 * to the episode screen. player() reads the service from CommonData, and notification() reads the
 * ongoing notification by its id.
 */
package podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import fr.zenrevan.NRJTab.activity.RadioTabActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.PodcastsActivityGroup;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.ParsableEpisode;
import fr.zenrevan.nrjcore.player.MediaPlayerAAC;
import fr.zenrevan.nrjcore.player.PlaybackService;
import host.App;
import stubserver.Server;

/** Playing an episode through PlaybackService: the radio stops, progress, seek, the notification's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class PodcastPlayTest
{
	/** The first episode of the first podcast, low quality off Wi-Fi */
	private static final String EPISODE = "http://api.radios.example/podcasts/morning2_lq.mp3";

	/**
	 * Runs after every test, failed ones too, so the stub server is always stopped.
	 */
	@After
	public void stop()
	{
		Server.stop();
	}

	@Test
	public void playsAnEpisodeInsteadOfTheRadio() throws Exception
	{
		// Gives the shadow player a duration of 120000 ms and a preparation delay of 500 ms for
		// this URL; the seek bar's maximum below comes from this duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(120000, 500));
		RadioTabActivity radioTab = RadioTab.start(App.data());
		// The radio must reach PLAYING first, otherwise the later STOPPED check would prove
		// nothing; player() stays null until the service exists.
		assertTrue("radio plays", App.until(30000, () -> player() != null && player().getMediaPlayerAAC().playerState == MediaPlayerAAC.PlayerState.PLAYING));
		RadioTab.tap(radioTab, 1);
		RadioTab.tapRow((GridView) RadioTab.podcasts("PodcastsActivity").findViewById(R.id.gridview_medias), 0);
		Activity detail = RadioTab.podcasts("podcast_detail0");
		ListView episodes = (ListView) detail.findViewById(R.id.listview_podcasts);
		RadioTab.tapRow(episodes, 0);

		PlaybackService player = player();
		assertTrue("episode plays", App.until(5000, () -> player.getMediaPlayer().isPlaying()));
		// Starting an episode stops the radio's AAC player.
		assertEquals("radio stopped", MediaPlayerAAC.PlayerState.STOPPED, player.getMediaPlayerAAC().playerState);
		ParsableEpisode episode = (ParsableEpisode) player.getCurrentMedia();
		assertEquals("Le Morning du mardi", episode.title);
		assertEquals("Le Morning du mardi", App.text(detail, R.id.textview_podcastdetail_player_episode_name));
		// The playing row's picto switches to the "on" drawable.
		assertEquals(R.drawable.picto_podcasts_on, PodcastEpisodesTest.state(episodes, 0));
		assertEquals(android.R.drawable.ic_media_pause, image(detail));

		// the seek bar follows the service's progress, in milliseconds once prepared
		SeekBar bar = (SeekBar) detail.findViewById(R.id.seek_bar_podcast);
		// The bar's maximum equals the 120000 ms duration only once the episode is prepared.
		assertTrue("progress", App.until(5000, () -> bar.getMax() == 120000 && bar.getProgress() > 0));
		// 120000 ms is 2 minutes, shown as "02:00".
		assertEquals("02:00", App.text(detail, R.id.textview_end_time));
		// A down and up at 0.75 of the width aims at about 0.75 × 120000 = 90000 ms; the check
		// only asks for at least 80000.
		touch(bar, MotionEvent.ACTION_DOWN, 0.75f);
		touch(bar, MotionEvent.ACTION_UP, 0.75f);
		assertTrue("seek", player.getPosition() >= 80000);

		Notification n = shadowOf(player).getLastForegroundNotification();
		// The RemoteViews are applied to a real view tree so that their texts can be read.
		View shown = n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("Le Morning", ((TextView) shown.findViewById(R.id.text_view_title)).getText().toString());
		assertEquals("Le Morning du mardi", ((TextView) shown.findViewById(R.id.text_view_subtitle)).getText().toString());
		// Fires the pending intent behind the notification's play/pause button.
		App.click(n, R.id.image_view_play_pause);
		assertFalse("paused", player.isPlaying());
		assertTrue(episode.isPausing);
		assertEquals(android.R.drawable.ic_media_play, image(detail));
		// Reads the notification now posted under the player's id, not the foreground one captured
		// before the pause.
		App.click(notification(player), R.id.image_view_play_pause);
		assertTrue("resumed", player.isPlaying());
		assertEquals(android.R.drawable.ic_media_pause, image(detail));

		// "À l'écoute" in the menu of another main tab comes back to the episodes
		TabActivity launcher = (TabActivity) radioTab.getParent();
		// Tab 2 of the launcher is another main tab, from which the menu item is used.
		launcher.getTabWidget().getChildTabViewAt(2).performClick();
		App.run(300);
		shadowOf((Activity) launcher).clickMenuItem(R.id.menu_item_alecoute);
		App.run(300);
		// The app returns to main tab 0 and to podcast sub-tab 1.
		assertEquals(0, launcher.getTabHost().getCurrentTab());
		assertEquals(1, radioTab.getTabHost().getCurrentTab());
		detail = RadioTab.podcasts("podcast_detail0");
		assertSame(detail.getWindow().getDecorView(), ((ViewGroup) PodcastsActivityGroup.group.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("Le Morning du mardi", App.text(detail, R.id.textview_podcastdetail_player_episode_name));
		episodes = (ListView) detail.findViewById(R.id.listview_podcasts);
		// The list reference is re-read above, so its rows get time to redraw before their pictos
		// are checked.
		App.run(300);

		// The close button stops playback and removes the notification.
		App.click(notification(player), R.id.image_view_close);
		App.run(300);
		assertFalse(player.isPlaying());
		assertNull(notification(player));
		assertEquals("", App.text(detail, R.id.textview_podcastdetail_player_episode_name));
		// A played episode keeps a "listened" picto after closing; the untouched row stays "off".
		assertEquals("listened", R.drawable.picto_podcasts_listened, PodcastEpisodesTest.state(episodes, 0));
		assertEquals(R.drawable.picto_podcasts_off, PodcastEpisodesTest.state(episodes, 1));
	}

	private static PlaybackService player()
	{
		return CommonData.getPlayer();
	}

	private static Notification notification(PlaybackService player)
	{
		return shadowOf(player.getSystemService(NotificationManager.class)).getNotification(R.id.player_ongoing_notification);
	}

	private static void touch(View v, int action, float fraction)
	{
		// The event's down time and event time are both "now"; x is the fraction of the width and
		// y is the vertical middle.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() * fraction, v.getHeight() / 2f, 0));
		// Idling the main looper runs the work the touch posted before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int image(Activity a)
	{
		// Reads which resource the play/pause button's drawable was built from: the pause icon
		// while playing, the play icon while paused.
		return shadowOf(((ImageButton) a.findViewById(R.id.imagebutton_podcastdetail_play_pause)).getDrawable()).getCreatedFromResId();
	}
}
