package push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
import host.App;
import stubserver.Server;

/**
 * A push received while the app does not run: its notification starts the app, which shows the
 * message and reports the push opened to CAM. A class of its own: a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class PushOpenedTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop()
	{
		Server.stop();
	}

	@Test
	public void pushOpenedStartsTheAppWithItsMessageAndIsReportedToCam() throws Exception
	{
		Server.start(App.data());
		// as the GCM service hands a message to the app (payload: message, button, push id)
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(app.getPackageName());
		push.putExtra("message", "Nouveau podcast");
		push.putExtra("button", "Merci");
		push.putExtra("push", "77");
		app.sendBroadcast(push);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(App.until(5000, () -> shadowOf(nm).getNotification(R.string.push_notif) != null));
		Notification n = shadowOf(nm).getNotification(R.string.push_notif);
		n.contentIntent.send();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());

		Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		assertTrue(App.until(30000, () -> shown("Nouveau podcast", "Merci")));
		boolean[] reported = new boolean[1];
		assertTrue(App.until(15000, () -> {
			for (String r : Server.requests())
				reported[0] |= r.contains("<action name=\"OPEN\"") && r.contains("<action name=\"PUSHNOTIFICATIONOPEN\"><param name=\"push\">77</param></action>");
			return reported[0];
		}));
	}


	private static boolean shown(String text, String button)
	{
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && App.texts(d.getWindow().getDecorView()).contains(text) && App.texts(d.getWindow().getDecorView()).contains(button))
				return true;
		return false;
	}
}
