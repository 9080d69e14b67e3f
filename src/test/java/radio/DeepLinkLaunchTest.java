package radio;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import host.App;
import stubserver.Server;

/** A deep link that launches the app (a class of its own: a new process, the radio list not loaded yet). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class DeepLinkLaunchTest
{
	@After
	public void stopServer()
	{
		Server.stop();
	}

	@Test
	public void deepLinkLaunchingTheAppStartsItsRadio() throws Exception
	{
		Server.start(App.data("src/test/resources/radio"));
		Robolectric.buildActivity(LauncherActivity.class, RadioEventsTest.deepLink(2)).setup();
		assertTrue(App.until(30000, () -> RadioPlayerTest.playing(2)));
	}
}
