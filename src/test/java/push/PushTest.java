package push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import host.App;
import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class PushTest
{
	@After
	public void stop()
	{
		Server.stop();
	}

	@Test
	public void explore() throws Exception
	{
		LauncherActivity main = App.start(App.data());
		assertTrue(App.until(30000, () -> main.getTabWidget() != null && main.getTabWidget().getTabCount() >= 4));
		App.run(3000);
		android.app.Application app = RuntimeEnvironment.getApplication();
		push(app, "Premier message", "Voir", "41");
		App.run(1000);
		push(app, "Second message", "Super", "42");
		App.run(1000);
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		System.out.println("notifs=" + shadowOf(nm).getAllNotifications().size() + " threads=" + threads());
		android.app.Notification n = shadowOf(nm).getNotification(R.string.push_notif);
		System.out.println("text=" + shadowOf(n).getContentText());
		Intent saved = shadowOf(n.contentIntent).getSavedIntent();
		System.out.println("saved=" + saved + " extras=" + saved.getExtras());
		n.contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("started=" + started);
		new android.app.Instrumentation().callActivityOnNewIntent(main, started);
		App.run(3000);
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("dialog texts=" + App.texts(d.getWindow().getDecorView()));
	}

	private static String threads()
	{
		StringBuilder b = new StringBuilder();
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("IntentService")) b.append(t.getName()).append(' ');
		return b.toString();
	}

	private static void push(android.content.Context ctx, String message, String button, String id)
	{
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.setPackage(ctx.getPackageName());
		i.putExtra("message", message);
		i.putExtra("button", button);
		i.putExtra("push", id);
		ctx.sendBroadcast(i);
	}
}
