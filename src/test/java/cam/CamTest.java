/*
 * Drives the app through Robolectric from its launcher against the stub server, then checks the
 * XML requests its CAM client sent, as Server.requests() returns them. A test builds a data folder
 * with App.data, starts with App.start, mostly waits for a session with session(), acts, and quits
 * through close(), whose CLOSE request carries the pages, events and crashes the assertions look
 * for. The launcher field is shared with quit(), which closes only an app a test left alive and
 * then stops the server. The last test only calls Cam.formater from many threads.
 */
package cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.widget.ImageButton;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.AppService;
import host.App;
import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.xmltools;
import stubserver.Server;

/** The CAM client from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class CamTest
{
	private LauncherActivity launcher;

	/** Quits the app, so that the next test's start builds a new Cam. */
	@After
	public void quit()
	{
		// A test that already called close() leaves a destroyed launcher, and one that failed
		// before its start leaves null; neither is closed again.
		if (launcher != null && !launcher.isDestroyed())
			close();
		Server.stop();
	}

	/** The first decoded CAM request holding text, or null. */
	private static String sent(String text)
	{
		// Scans in the server's order, so with several matches the earliest wins.
		for (String r : Server.requests())
			if (r.contains(text))
				return r;
		return null;
	}

	/** Quits the app: its last screen gone, the Cam session is closed. The CLOSE request. */
	private String close()
	{
		launcher.finish();
		// Running onDestroy by hand drives the destroy step that finish() alone does not reach
		// here, and that step sends CLOSE.
		new Instrumentation().callActivityOnDestroy(launcher);
		// The wait's result is dropped: with no CLOSE after 15 s this returns null, which callers
		// catch with assertNotNull.
		App.until(15000, () -> sent("<action name=\"CLOSE\"/>") != null);
		return sent("<action name=\"CLOSE\"/>");
	}

	/** Runs the app until its Cam has opened a session. */
	private void session()
	{
		// The session id is the empty string until OPEN succeeds, so this holds only once a Cam
		// exists and its id is non-empty, within 40 s.
		assertTrue(App.until(40000, () -> CamHandlerService.getCamInstance(launcher) != null
				&& !CamHandlerService.getCamInstance(launcher).get_sessionId().equals("")));
	}

	private Activity tab(String tag)
	{
		// Idling after the switch lets the tab's child activity be created before it is fetched by
		// the same tag.
		launcher.getTabHost().setCurrentTabByTag(tag);
		App.run(500);
		return launcher.getLocalActivityManager().getActivity(tag);
	}

	@Test
	public void opensSessionAndTakesServerConfig() throws Exception
	{
		File data = App.data();
		File config = new File(data, "config.xml");
		String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		// The stub server serves this edited config, so the value checked below differs from the
		// stock PUB,JINGLE.
		Files.write(config.toPath(), text.replace("PUB,JINGLE]]>", "PUB,JINGLE,FLASH]]>").getBytes(StandardCharsets.UTF_8));

		launcher = App.start(data);
		session();
		assertNotNull(sent("<action name=\"OPEN\""));
		assertEquals(4, launcher.getTabWidget().getTabCount());
		assertEquals("PUB,JINGLE,FLASH", CamHandlerService.getCamInstance(launcher).get("metaFilterTitle", null));

		// the server's config is kept where the next Cam reads it before its own OPEN
		assertNotNull(close());
		// Read after close(), with the default locale's language, so this checks the copy left for
		// the next start.
		String kept = xmltools.ReadFile("config.xml", Locale.getDefault().getLanguage(), launcher);
		assertEquals("PUB,JINGLE,FLASH", xmltools.parseConfig(kept).get("metaFilterTitle"));
	}

	@Test
	public void likeReachesServer() throws Exception
	{
		launcher = App.start(App.data());
		assertTrue(App.until(30000, App::playing));
		session();
		// The radio tab is itself a TabActivity holding the radios screen under the tag radios.
		RadiosActivity radios = (RadiosActivity) ((TabActivity) tab("radio")).getLocalActivityManager().getActivity("radios");
		ImageButton like = (ImageButton) radios.findViewById(R.id.button_like);
		assertTrue(App.until(10000, () -> like.isEnabled()));
		like.performClick();
		App.run(500);

		String close = close();
		assertNotNull(close);
		// (?s) lets .* span line breaks; event 1 must carry the playing title in its cle CDATA.
		assertTrue(close, close.matches("(?s).*<event id=\"1\"[^>]*>\\s*<cle><!\\[CDATA\\[Artiste Un - Premier titre\\]\\]></cle>.*"));
	}

	@Test
	public void visitedScreensSentAsPages() throws Exception
	{
		launcher = App.start(App.data());
		session();
		// the infos tab opens its dialog
		launcher.getTabWidget().getChildAt(3).performClick();
		App.run(500);

		String close = close();
		assertNotNull(close);
		assertTrue(close, close.contains("<page name=\"Radio\" parent=\"\""));
		assertTrue(close, close.contains("<page name=\"Autre\" parent=\"Radio\""));
	}

	/** Past 15 pages they are sent at once, and each page once only. */
	@Test
	public void manyPagesSentOnce() throws Exception
	{
		launcher = App.start(App.data());
		session();
		// Sixteen pages pass 15, so a batch leaves before close; P1 showing up proves it was sent.
		for (int i = 1; i <= 16; i++)
			AppService.performNav(launcher, "P" + i);
		assertTrue(App.until(10000, () -> sent("<page name=\"P1\"") != null));
		AppService.performNav(launcher, "P17");

		String close = close();
		assertNotNull(close);
		assertTrue(close, close.contains("<page name=\"P17\""));
		// Exactly one request holds P1, so the CLOSE carrying P17 did not resend the batch.
		assertEquals(1, Server.requests().stream().filter(r -> r.contains("<page name=\"P1\"")).count());
	}

	@Test
	public void crashIsStoredAndSent() throws Exception
	{
		launcher = App.start(App.data());
		session();
		// The crash is a wrapper whose cause is the parse failure; the id checked below is the
		// cause's text, while the wrapper's message is how the request is found.
		Thread worker = new Thread(() -> {
			try {
				Integer.parseInt("x");
			} catch (NumberFormatException e) {
				throw new IllegalStateException("crash in a worker", e);
			}
		});
		worker.start();
		// join() makes sure the thread's uncaught exception has been thrown before polling starts.
		worker.join();
		assertTrue(App.until(10000, () -> sent("crash in a worker") != null));
		Element exception = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(sent("crash in a worker")))).getElementsByTagName("exception").item(0);
		assertEquals("java.lang.NumberFormatException: For input string: \"x\"", exception.getAttribute("id"));
	}

	/** A crash while the CAM server is unreachable is kept, and goes with a request once it is back. */
	@Test
	public void crashWhileTheServerIsDownIsSentLater() throws Exception
	{
		File data = App.data();
		launcher = App.start(data);
		session();
		Server.stop();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("crash while offline");
		});
		worker.start();
		worker.join();
		// The crash happens and two seconds pass with the server down; restarting on the same
		// folder lets the kept crash travel with a later request.
		App.run(2000);
		Server.start(data);
		assertNotNull(close());
		assertNotNull(sent("crash while offline"));
	}

	@Test
	public void notificationInOpenShowsPopup() throws Exception
	{
		// The overlay folder lays extra files over stubs/data so the server's answer yields this
		// popup.
		launcher = App.start(App.data("src/test/resources/cam/notification"));
		assertTrue(App.until(40000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nouveau", shadowOf(popup).getTitle().toString());
		assertEquals("Une nouvelle radio est en ligne", shadowOf(popup).getMessage().toString());
	}

	/** Web requests read the server's dates on several threads at once (Replay starts three). */
	@Test
	public void datesReadOnSeveralThreadsAtOnce() throws Exception
	{
		Date date = Cam.formater.parse("2015-05-08 12:30:00");
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Date>> parsed = new ArrayList<Future<Date>>();
		for (int i = 0; i < 2000; i++)
			parsed.add(pool.submit(() -> Cam.formater.parse(Cam.formater.format(date))));
		for (Future<Date> f : parsed)
			assertEquals(date, f.get());
		pool.shutdown();
	}
}
