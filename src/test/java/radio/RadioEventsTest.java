/*
 * Tests the events around playing, run in name order: the geolocated radio, a phone call, audio
 * focus loss, unplugged headphones and a deep link. Each test starts the app on the DATA
 * directory, either through RadioPlayerTest's helpers or through Server and App directly. It then
 * asserts on which radio plays, the app's preferences, the request strings Server records, or the
 * dialogs shown. dialogWith and deepLink are package-visible so that QuitTest and
 * DeepLinkLaunchTest can reuse them.
 */
package radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import host.App;
import stubserver.Server;

/**
 * What surrounds playing: the geolocated radio, a call, audio focus loss and headphones, the
 * Facebook deep link and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadioEventsTest
{
	/**
	 * Data directory handed to App.data; it is the same directory RadioPlayerTest.startPlaying
	 * uses, so both classes see the same radios.
	 */
	private static final String DATA = "src/test/resources/radio";

	/**
	 * JUnit runs this after every test, including a failed one, so no Server is left running.
	 */
	@After
	public void stopServer()
	{
		Server.stop();
	}

	private static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static boolean playing(int idRadio)
	{
		return RadioPlayerTest.playing(idRadio);
	}

	static AlertDialog dialogWith(String text)
	{
		// Robolectric records every dialog ever shown, so only AlertDialogs still showing are
		// kept; the first match in that order is returned, else null.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()) {
				CharSequence title = shadowOf((AlertDialog) d).getTitle();
				CharSequence message = shadowOf((AlertDialog) d).getMessage();
				// Title and message are joined with a space, so the text can match either part; a
				// null title becomes "null", e.g. "null Voulez-vous quitter", and a match on the
				// message still works.
				if ((title + " " + message).contains(text))
					return (AlertDialog) d;
			}
		return null;
	}

	/** Runs first: the app's preferences (CommonData.getPreferences) are built once per JVM. */
	@Test
	public void aFirstLaunchGeolocReminderTurnsGeolocOn() throws Exception
	{
		RadioPlayerTest.startPlaying();
		AlertDialog reminder = dialogWith(app().getString(R.string.geoloc_title));
		assertNotNull("geoloc reminder", reminder);
		reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the app 100 ms to act on the click before the preference is read.
		App.run(100);
		assertTrue(CommonData.getPreferences(app()).getBoolean("geoloc_enable_key", false));
	}

	@Test
	public void geolocatedRadioReplacesNationalRadio() throws Exception
	{
		// Set before the app starts, so geolocation is already on when the launch runs.
		CommonData.getPreferences(app()).putBoolean("geoloc_enable_key", true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.75);
		here.setLongitude(4.85);
		// These coordinates must come back as lat=45.75 and lon=4.85 in the stream request checked
		// below.
		here.setTime(System.currentTimeMillis());

		// set on the radio screen's own LocationManager before its list loads
		RadiosActivity ra = RadioPlayerTest.radios(App.start(App.data(DATA)));
		shadowOf((LocationManager) ra.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The geolocated radio still counts as radio 1 by idProgLive; only its name and stream
		// differ.
		assertTrue(App.until(30000, () -> playing(1)));
		assertEquals("Radio Un Lyon", CommonData.getCurrentRadio().name);
		String stream = null;
		// Keeps the last request whose text contains "/streams/", so the assertion checks the most
		// recent stream that was opened.
		for (String r : Server.requests())
			if (r.contains("/streams/"))
				stream = r;
		assertTrue(stream, stream.contains("radio2.aac") && stream.contains("lat=45.75") && stream.contains("lon=4.85"));
	}

	@Test
	public void callFocusLossAndUnpluggedHeadphonesStopRadio() throws Exception
	{
		RadiosActivity ra = RadioPlayerTest.startPlaying();

		// A ringing call is set on the shadow first, because the broadcast carries no state of its
		// own.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		App.run(300);
		assertFalse("call stops", RadioPlayerTest.player().isPlaying());
		// Put back to idle before the radio is restarted below.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);

		ra.findViewById(R.id.button_play_pause_radio).performClick();
		assertTrue(App.until(10000, () -> playing(1)));
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Calls the listener of the app's last audio focus request directly, as the system would
		// on a loss.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		App.run(300);
		assertFalse("focus loss stops", RadioPlayerTest.player().isPlaying());

		ra.findViewById(R.id.button_play_pause_radio).performClick();
		assertTrue(App.until(10000, () -> playing(1)));
		// The system sends this broadcast when headphones are unplugged.
		app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		App.run(300);
		assertFalse("headphones unplugged stops", RadioPlayerTest.player().isPlaying());
	}

	static Intent deepLink(int idRadio)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.radios.example/webradio-" + idRadio + "-partage"))
				.setClass(app(), LauncherActivity.class);
	}

	@Test
	public void deepLinkWhileRunningStartsItsRadio() throws Exception
	{
		Server.start(App.data(DATA));
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		assertTrue(App.until(30000, () -> playing(1)));
		// as on a device, the running singleTask activity is paused, given the intent, resumed
		launcher.pause().newIntent(deepLink(2)).resume();
		assertTrue(App.until(10000, () -> playing(2)));
	}
}
