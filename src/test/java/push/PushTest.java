/*
 * Tests push notifications: GCM registration reported to CAM, a received message posted as a
 * notification, and tapping that notification while the app runs. CommonData's preferences are
 * static and survive between methods. NAME_ASCENDING makes "firstLaunch…" run before "pushShows…",
 * so the first-launch popup is still pending when the first test runs. receive(), notification()
 * and shown() are shared with PushOpenedTest, which sends the same broadcast and reads the same
 * notification id.
 */
package push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;


import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gcm.GCMRegistrar;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import host.App;
import stubserver.Server;

/**
 * Push notifications: registration with the GCM stand-in and CAM, a pushed message shown as a
 * notification and, once tapped, in the running app (PushOpenedTest: the app not running). The app's preferences
 * (CommonData) are static and outlive a test method, so the first-launch test runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class PushTest
{
	/**
	 * The Robolectric application, used to read preferences and started intents.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop()
	{
		Server.stop();
	}

	@Test
	public void firstLaunchPopupTurnsPushOnInfosSettingTurnsItOff() throws Exception
	{
		LauncherActivity main = App.startWithTabs();
		assertTrue(App.until(30000, () -> shown("Activez les notifications pour être tenu informé des dernières nouveautés.") != null));
		((AlertDialog) shown("Activez les notifications pour être tenu informé des dernières nouveautés.")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The token appears in the preferences only after registration has finished.
		assertTrue(App.until(10000, () -> CommonData.getPreferences(app).getString("pushToken", "").length() > 0));
		String token = GCMRegistrar.getRegistrationId(app);
		assertEquals(token, CommonData.getPreferences(app).getString("pushToken", ""));
		// Exactly one REGISTER request to CAM carries this token, so it is not sent twice.
		assertEquals(1, registrations("<param name=\"token\"><![CDATA[" + token + "]]></param>"));

		// Main tab 3 opens the dialog that holds the push setting.
		main.getTabWidget().getChildAt(3).performClick();
		assertTrue(App.until(10000, () -> shown("Activer les notifications") != null));
		// The list id is looked up by name in the app's package.
		ListView list = (ListView) shown("Activer les notifications").findViewById(main.getResources().getIdentifier("listview_dialog_autre", "id", main.getPackageName()));
		CheckBox push = null;
		// Finds the row labelled with the push setting; if none matches, push stays null and the
		// next line throws.
		for (int i = 0; i < list.getChildCount(); i++)
			if (App.texts(list.getChildAt(i)).contains("Activer les notifications"))
				push = (CheckBox) list.getChildAt(i).findViewById(R.id.checkbox_list_autre_push);
		assertTrue(push.isChecked());
		push.performClick();
		// The default "?" keeps a missing key from passing; only a token that was set to empty
		// passes.
		assertTrue(App.until(10000, () -> CommonData.getPreferences(app).getString("pushToken", "?").isEmpty()));
		// Turning push off is reported as a REGISTER request with an empty token.
		assertEquals(1, registrations("<param name=\"token\"><![CDATA[]]></param>"));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void pushShowsNotificationThenItsMessageAndANewerPushItsOwn() throws Exception
	{
		LauncherActivity main = App.startWithTabs();
		// Gives startup 3000 ms to settle before the first push.
		App.run(3000);
		receive("Premier message", "Voir", "41");
		Notification first = notification();
		assertEquals("Premier message", shadowOf(first).getContentText());
		tap(main, first);
		assertTrue(App.until(5000, () -> shown("Premier message", "Voir") != null));
		// Dismissing keeps shown() from finding this dialog again later.
		shown("Premier message").dismiss();

		// two pushes, the first one left untapped: the notification of the newer one opens it
		receive("Deuxième message", "Voir", "42");
		receive("Troisième message", "Écouter", "43");
		Notification third = notification();
		assertEquals("Troisième message", shadowOf(third).getContentText());
		tap(main, third);
		assertTrue(App.until(5000, () -> shown("Troisième message", "Écouter") != null));
	}

	/** A GCM message as the GCM service hands it to the app (payload: message, button, push id), then its notification. */
	static void receive(String message, String button, String pushId)
	{
		Application app = RuntimeEnvironment.getApplication();
		// The GCM receive action, limited by setPackage to this app's receivers.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(app.getPackageName());
		intent.putExtra("message", message);
		intent.putExtra("button", button);
		intent.putExtra("push", pushId);
		app.sendBroadcast(intent);
		// Waits for the notification that carries this message, because an earlier one under the
		// same id may still be posted.
		assertTrue(App.until(5000, () -> notification() != null && message.equals(String.valueOf(shadowOf(notification()).getContentText()))));
	}

	static Notification notification()
	{
		// The notification id is the resource id R.string.push_notif.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.push_notif);
	}

	/** Taps the notification while the app runs (LauncherActivity is singleTask). */
	private void tap(LauncherActivity main, Notification n) throws Exception
	{
		n.contentIntent.send();
		Intent launch = shadowOf(app).getNextStartedActivity();
		// LauncherActivity is already running, so the started intent is handed to onNewIntent by
		// hand.
		new Instrumentation().callActivityOnNewIntent(main, launch);
		App.run(500);
	}

	/** The showing dialog with text and, when given, button, or null. */
	static Dialog shown(String text, String... button)
	{
		// Only the first button argument is used; with none given, the text alone decides the
		// match.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && App.texts(d.getWindow().getDecorView()).contains(text)
					&& (button.length == 0 || App.texts(d.getWindow().getDecorView()).contains(button[0])))
				return d;
		return null;
	}

	private static int registrations(String token)
	{
		// Counts REGISTER requests that carry the given token.
		int n = 0;
		for (String r : Server.requests())
			if (r.contains("<action name=\"PUSHNOTIFICATIONREGISTER\">") && r.contains(token))
				n++;
		return n;
	}
}
