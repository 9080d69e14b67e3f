package push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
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
		PushTest.receive("Nouveau podcast", "Merci", "77");
		PushTest.notification().contentIntent.send();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());

		Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		assertTrue(App.until(30000, () -> PushTest.shown("Nouveau podcast", "Merci") != null));
		boolean[] reported = new boolean[1];
		assertTrue(App.until(15000, () -> {
			for (String r : Server.requests())
				reported[0] |= r.contains("<action name=\"OPEN\"") && r.contains("<action name=\"PUSHNOTIFICATIONOPEN\"><param name=\"push\">77</param></action>");
			return reported[0];
		}));
	}
}
