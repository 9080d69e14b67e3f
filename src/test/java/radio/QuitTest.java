package radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.player.PlaybackService;
import host.App;
import stubserver.Server;

/** Quit from the radio screen, then the app opened again (a class of its own: one app in the process). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class QuitTest
{
	@After
	public void stopServer()
	{
		Server.stop();
	}

	/** Quitting stops the player and the services; nothing throws after it, and the app opens again in the same process. */
	@Test
	public void quittingAfterBackAskedStopsPlayerAndServices() throws Exception
	{
		RadiosActivity ra = RadioPlayerTest.startPlaying();
		PlaybackService ps = RadioPlayerTest.player();
		assertTrue(ra.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = RadioEventsTest.dialogWith("quitter");
		assertNotNull("asks before quitting", ask);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.run(500);
		assertTrue(ra.isFinishing());
		assertEquals(fr.zenrevan.nrjcore.player.MediaPlayerAAC.PlayerState.STOPPED, ps.getMediaPlayerAAC().playerState);
		assertNull(shadowOf(ps.getSystemService(android.app.NotificationManager.class)).getNotification(R.id.player_ongoing_notification));
		// past the player's delayed stop (2.5 s); the finished screens go, as on a device, and the app's icon is tapped again
		App.run(3500);
		ra.getParent().getParent().finish();
		new android.app.Instrumentation().callActivityOnDestroy(ra.getParent().getParent());
		Robolectric.buildActivity(LauncherActivity.class).setup();
		assertTrue("a radio plays again", App.until(30000, () -> App.playing() && CommonData.getPlayer() != ps));
		App.run(3000);
		assertTrue("and goes on playing", App.playing());
	}
}
