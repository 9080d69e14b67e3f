/*
 * Tests the Top 20 sub-tab: the chart from the stub server, its cache file top20.xml and the
 * covers. Before each test the static chart in NRJData is cleared, so each test starts from the
 * cache file or from nothing. The tests cover the chart being shown and cached with its covers, a
 * fresh chart replacing an older cache, and a failed refresh that keeps the cache and shows an
 * error dialog. open() starts the app and switches to sub-tab 2, while cover() and color() check a
 * cover's middle pixel against a colour taken from the source JPEG.
 */
package podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.activity.RadioTabActivity;
import fr.zenrevan.NRJTab.adapter.Top20Adapter;
import fr.zenrevan.NRJTab.data.NRJData;
import fr.zenrevan.nrjcore.model.ParsableMorceau;
import host.App;
import stubserver.Server;

/** Top 20 sub-tab: the cache file top20.xml, the top_20 web request, covers through url_getcontenu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class Top20Test
{
	/**
	 * A one-song chart, rank 1, with a relative cover path, used as an out-of-date cache.
	 */
	private static final String OLD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><playlistNRJ><morceaux>"
			+ "<morceau classement=\"1\" progression=\"0\"><titre><![CDATA[Ancien titre]]></titre><artiste><![CDATA[Ancien artiste]]></artiste><pochette>/covers/old.jpg</pochette></morceau>"
			+ "</morceaux></playlistNRJ>";

	/**
	 * Without this reset, a chart loaded by an earlier test would be shown instead of one read
	 * from the cache or the server.
	 */
	@Before
	public void newProcess()
	{
		// The chart is kept in a static for the process; each test is a fresh start of the app
		NRJData.setTop20Morceaux(null);
	}

	@After
	public void stop()
	{
		// Runs after every test, failed ones too, so the stub server is always stopped.
		Server.stop();
	}

	/** Each cover is the picture that its song names; a song with none shows the app's default picture. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheTwentySongsWithCovers() throws Exception
	{
		File data = App.data();
		File chart = new File(data, "wr/top_20.xml");
		// Blanking song 2's cover path leaves it naming no picture.
		Files.write(chart.toPath(), new String(Files.readAllBytes(chart.toPath()), StandardCharsets.UTF_8)
				.replace("/covers/top2.jpg", "").getBytes(StandardCharsets.UTF_8));
		// The expected colour is sampled from the source JPEG at a fixed pixel and compared with
		// the middle of the shown bitmap.
		int top1 = ImageIO.read(new File(data, "api.radios.example/covers/top1.jpg")).getRGB(24, 24);
		ListView list = open(data);
		assertTrue(App.until(10000, () -> list.getAdapter() != null && list.getChildCount() > 0));
		List<String> ranks = new ArrayList<String>();
		// Each row holds several songs; the adapter's item for a row is the songs it shows.
		for (int row = 0; row < list.getAdapter().getCount(); row++)
			for (ParsableMorceau m : ((Top20Adapter) list.getAdapter()).getItem(row))
				ranks.add(m.classement + " " + m.titre + " / " + m.artiste);
		// Twenty songs in total, summed over all rows.
		assertEquals(20, ranks.size());
		assertEquals("1 Danse encore / Lina", ranks.get(0));
		assertEquals("20 Ensemble / Les Voix", ranks.get(19));
		// Row 0 shows two songs, each as rank, upper-cased artist and title.
		assertEquals(Arrays.asList("1", "LINA", "Danse encore", "2", "LES ONDES", "Sous la pluie"), App.texts(list.getChildAt(0)));
		assertEquals("song 1's move in the chart", View.VISIBLE, list.getChildAt(0).findViewById(R.id.cell_top20_item_1).findViewById(R.id.imageview_top20_progression).getVisibility());
		// Covers load asynchronously, so poll until the middle pixel matches.
		assertTrue("the cover of song 1", App.until(10000, () -> color(cover(list, R.id.cell_top20_item_1), top1)));
		// A blank cover path still leads to a getcontenu request, with an empty url parameter.
		assertTrue("song 2's picture asked", App.until(10000, () -> Server.requests().stream()
				.anyMatch(r -> r.startsWith("GET http://api.radios.example/getcontenu.ashx?fmt=jpg&url=&"))));
		// Gives that request's answer time to arrive before checking that song 2 got no bitmap.
		App.run(1000);
		// Anything other than a BitmapDrawable means the default picture is shown.
		assertFalse("song 2 has none", cover(list, R.id.cell_top20_item_2).getDrawable() instanceof BitmapDrawable);
		assertTrue("cached", new String(Files.readAllBytes(cache().toPath()), StandardCharsets.UTF_8).contains("Danse encore"));
	}

	@Test
	public void aRefreshReplacesTheCachedChart() throws Exception
	{
		Files.write(cache().toPath(), OLD.getBytes(StandardCharsets.UTF_8));
		ListView list = open(App.data());
		assertTrue("new chart shown", App.until(10000, () -> App.texts(list).contains("Danse encore")));
		assertFalse(App.texts(list).contains("Ancien titre"));
	}

	@Test
	public void aFailedRefreshKeepsTheCachedChartAndTellsTheError() throws Exception
	{
		Files.write(cache().toPath(), OLD.getBytes(StandardCharsets.UTF_8));
		File data = App.data();
		// Without the chart file, the refresh request fails.
		new File(data, "wr/top_20.xml").delete();
		ListView list = open(data);
		assertTrue(App.until(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("Une erreur est survenue lors du chargement.",
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The cached chart stays on screen after the failed refresh.
		assertEquals(Arrays.asList("1", "ANCIEN ARTISTE", "Ancien titre"), App.texts(list));
	}

	private static ListView open(File data) throws Exception
	{
		RadioTabActivity radioTab = RadioTab.start(data);
		RadioTab.tap(radioTab, 2);
		Activity top20 = radioTab.getLocalActivityManager().getActivity("top20");
		return (ListView) top20.findViewById(R.id.listview_medias);
	}

	/** The cover of a song of the first row. */
	private static ImageView cover(ListView list, int item)
	{
		// Each row holds one cell per song, and each cell has its own cover view.
		return (ImageView) list.getChildAt(0).findViewById(item).findViewById(R.id.image_top20_logo_morceau);
	}

	/** Whether the cover shows a picture of that colour (as near as JPEG keeps it) in its middle. */
	private static boolean color(ImageView cover, int rgb)
	{
		// A missing picture or the default one is never a BitmapDrawable, so it never matches.
		if (!(cover.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		int shown = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Shifts 0, 8 and 16 compare blue, green and red and ignore alpha. For example, green 0x20
		// against 0x2a differs by 10, which is over 8, so there is no match.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((shown >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8)
				return false;
		return true;
	}

	private static File cache()
	{
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "top20.xml");
	}
}
