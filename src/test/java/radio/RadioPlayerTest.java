/*
 * Tests the radio tab from app start, run in name order, and holds helpers that QuitTest,
 * RadioEventsTest and RadioListTest also call. radios() reaches the radio screen inside the
 * launcher, and playing() checks CommonData's player and current radio. startPlaying() starts the
 * app and waits for radio 1, and choose() taps a visible list row. The tests cover choosing and
 * pausing, the MP3 watchdog, the notification buttons, now playing and the volume bar.
 * ShadowMediaPlayer decides how each stream prepares.
 */
package radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.player.PlaybackService;
import host.App;
import stubserver.Server;

/**
 * The radio tab from the app's start (radios 1, 2 AAC and 4 MP3 on the stub server): choose and
 * play, the play/pause button, the watchdog, the ongoing notification, now playing, the volume bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadioPlayerTest
{
	/**
	 * Key under which ShadowMediaPlayer is told how radio 4's stream behaves.
	 */
	static final String MP3 = "http://api.radios.example/streams/radio4.mp3";

	@After
	public void stopServer()
	{
		Server.stop();
	}

	static RadiosActivity radios(LauncherActivity launcher)
	{
		// The launcher's local activity "radio" is an ActivityGroup; its own local activity
		// "radios" is the RadiosActivity.
		ActivityGroup radioTab = (ActivityGroup) launcher.getLocalActivityManager().getActivity("radio");
		return (RadiosActivity) radioTab.getLocalActivityManager().getActivity("radios");
	}

	static PlaybackService player()
	{
		return CommonData.getPlayer();
	}

	static boolean playing(int idRadio)
	{
		// Radios are matched by idProgLive, not by idradio. The null check comes first, because
		// there is no player before the first radio starts.
		return player() != null && player().isPlaying() && CommonData.getCurrentRadio().idProgLive == idRadio;
	}

	/** Starts the app on the radio data and waits for the first radio to play. */
	static RadiosActivity startPlaying() throws Exception
	{
		// Up to 30 s, since the list must load before the first radio can start.
		RadiosActivity ra = radios(App.start(App.data("src/test/resources/radio")));
		assertTrue("first radio plays", App.until(30000, () -> playing(1)));
		return ra;
	}

	/** Taps the carousel cell showing the radio. */
	static void choose(RadiosActivity ra, int idRadio)
	{
		ListView list = (ListView) ra.findViewById(R.id.listview_radios);
		// Only rows currently laid out are scanned, so a radio scrolled off screen fails the test
		// rather than being scrolled to.
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getFirstVisiblePosition() + i;
			if (((Radio) list.getAdapter().getItem(position)).idProgLive == idRadio) {
				// The position is passed as both the position and the row id.
				list.performItemClick(list.getChildAt(i), position, position);
				return;
			}
		}
		fail("radio " + idRadio + " not shown");
	}

	static String metadata(RadiosActivity ra)
	{
		return ((TextView) ra.findViewById(R.id.textview_metadata)).getText().toString().trim();
	}

	@Test
	public void choosesPlaysAndStopsAacRadio() throws Exception
	{
		RadiosActivity ra = startPlaying();
		ImageButton play = (ImageButton) ra.findViewById(R.id.button_play_pause_radio);

		choose(ra, 2);
		// After 200 ms the stream is still loading: the spinner is shown and the play button
		// cannot be tapped.
		App.run(200);
		assertEquals("spinner while loading", View.VISIBLE, ra.findViewById(R.id.progress_bar_buffer).getVisibility());
		assertFalse(play.isClickable());
		assertTrue(App.until(10000, () -> playing(2)));
		assertEquals(View.INVISIBLE, ra.findViewById(R.id.progress_bar_buffer).getVisibility());
		String stream = null;
		for (String r : Server.requests())
			if (r.contains("radio2.aac"))
				stream = r;
		// The stream request must carry amsparams=playerid and a listenerid parameter.
		assertTrue(stream, stream.contains("amsparams=playerid") && stream.contains("listenerid="));

		// Pausing takes effect at once, so isPlaying is checked without running the looper.
		play.performClick();
		assertFalse(player().isPlaying());
		assertEquals(View.VISIBLE, ra.findViewById(R.id.imageview_radio_launch).getVisibility());
		play.performClick();
		assertTrue("play button restarts the radio", App.until(10000, () -> playing(2)));
	}

	@Test
	public void playsMp3RadioAndWatchdogStopsAStreamThatDoesNotStart() throws Exception
	{
		// In Robolectric's MediaInfo(duration, preparationDelay), 600000 ms of audio and a delay
		// of 0 let the MP3 prepare at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3), new ShadowMediaPlayer.MediaInfo(600000, 0));
		RadiosActivity ra = startPlaying();
		choose(ra, 4);
		assertTrue(App.until(10000, () -> playing(4)));
		assertTrue(player().getMediaPlayer().isPlaying());

		// the stream never gets ready: after timeout_player (20 s) the load error shows
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3), new ShadowMediaPlayer.MediaInfo(600000, -1));
		// Switching to radio 1 and back makes the MP3 open again with the new MediaInfo.
		choose(ra, 1);
		App.run(500);
		choose(ra, 4);
		App.run(2500);
		assertFalse(player().isPlaying());
		// Cleared so that getLatestAlertDialog can only return a dialog shown after this point.
		ShadowAlertDialog.reset();
		// Moves the main looper 21 s ahead, one second past the 20 s timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertNotNull("load error", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ra.getString(R.string.erreur_de_chargement), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(player().isBuffering());
		assertEquals(View.VISIBLE, ra.findViewById(R.id.imageview_radio_launch).getVisibility());
	}

	@Test
	public void notificationButtonsStopAndRestartRadio() throws Exception
	{
		startPlaying();
		PlaybackService ps = player();

		// App.click taps the view with this id in the foreground notification.
		App.click(shadowOf(ps).getLastForegroundNotification(), R.id.image_view_play_pause);
		App.run(300);
		assertFalse("pause stops", ps.isPlaying());

		// Once paused, the notification is read back from NotificationManager by its id.
		Notification stopped = shadowOf(ps.getSystemService(android.app.NotificationManager.class)).getNotification(R.id.player_ongoing_notification);
		App.click(stopped, R.id.image_view_play_pause);
		assertTrue("play restarts", App.until(10000, () -> playing(1)));

		// The close button must end foreground mode and remove the ongoing notification.
		App.click(shadowOf(ps).getLastForegroundNotification(), R.id.image_view_close);
		App.run(300);
		assertTrue(shadowOf(ps).isForegroundStopped());
		assertNull(shadowOf(ps.getSystemService(android.app.NotificationManager.class)).getNotification(R.id.player_ongoing_notification));
	}

	@Test
	public void showsNowPlayingOfTheChosenRadio() throws Exception
	{
		RadiosActivity ra = startPlaying();
		assertTrue(App.until(5000, () -> metadata(ra).equals("Artiste Un - Premier titre")));
		choose(ra, 2);
		assertTrue(App.until(10000, () -> playing(2)));
		assertTrue(metadata(ra), App.until(5000, () -> metadata(ra).startsWith("Artiste Deux")));
		// The label on screen and CommonData's label must agree once both are trimmed.
		assertEquals(metadata(ra), CommonData.getCurrentMetadataLabel().trim());
	}

	/** Runs first: VolumeControl starts its one monitor once per process (JVM), as on a device. */
	@Test
	public void aVolumeBarFollowsAndMovesMusicVolume() throws Exception
	{
		RadiosActivity ra = startPlaying();
		// the music volume as the system holds it (the app context's AudioManager)
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) ra.findViewById(R.id.seekbar_volbar);
		// The bar is in percent; the stream volume is in steps from 0 to max.
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// With integer division, a max of 15 gives 3 steps, which the bar should show as 100 * 3 /
		// 15 = 20.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 5, 0);
		// Gives the bar 700 ms to follow the change.
		App.run(700);
		assertEquals(100 * (max / 5) / max, bar.getProgress());

		// Acts as a user drag to 60 %; with a max of 15 the volume should become Math.round(9.0) =
		// 9.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60, true);
		assertEquals(Math.round(0.6f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
