/*
 * Tests the TV live screen that the Medias tab opens on. The app starts with a radio playing, and
 * the test takes the "tvlive" activity from the Medias tab's LocalActivityManager. It waits for
 * the channel grid to show two cells and a first logo, then checks the labels, the exact API
 * request and the cached JSON file. Tapping the second channel must stop the radio and start a
 * video intent for that channel's stream, with the preroll container gone.
 */
package medias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.activity.TVActivity;
import host.App;
import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class TVLiveTest
{
	@AfterClass
	public static void stop()
	{
		// @AfterClass stops the stub server once, after the class's only test.
		Server.stop();
	}

	/**
	 * The Medias tab opens on TV live: the channels of url_api (cached in tv_listv2.json) with
	 * their logos; a tap stops the radio, goes through the preroll and opens the channel's stream.
	 */
	@Test
	public void channelListAndStream() throws Exception
	{
		LauncherActivity main = Medias.start();
		assertTrue("a radio plays", App.playing());
		// Medias.medias taps the Medias tab. The TV screen is then the local activity registered
		// there under the tag "tvlive".
		final TVActivity tv = (TVActivity) Medias.medias(main).getLocalActivityManager().getActivity("tvlive");
		final GridView grid = (GridView) tv.findViewById(R.id.gridview_medias);
		// The result of App.until is not asserted here; the assertions that follow check the
		// channels and the logo instead.
		App.until(20000, () -> grid.getChildCount() == 2
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.image_logo_tv)).getDrawable() != null);

		assertTrue(Medias.texts(tv).containsAll(Arrays.asList("Chaîne Un", "TNT", "Chaîne Deux", "Câble")));
		assertNotNull("logo shown", ((ImageView) grid.getChildAt(0).findViewById(R.id.image_logo_tv)).getDrawable());
		// The channel list request must match exactly, including the order of its four parameters.
		assertTrue(Server.requests().contains("POST http://api.radios.example/Api.ashx order=idx&idcl=620&cmd=list&idcd=271"));
		// The cache is read from the activity's files directory and decoded as UTF-8, so the "î"
		// in "Chaîne Deux" compares correctly.
		assertTrue(new String(Files.readAllBytes(Medias.file(tv, "tv_listv2.json").toPath()), "UTF-8").contains("Chaîne Deux"));

		// Position 1 with id 1 is the second channel, whose stream URL is asserted below.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		App.run(1000);
		assertFalse("radio stopped", App.playing());
		// Medias.started looks for the started intent from tv up through its parent activities and
		// takes the first one found.
		Intent intent = Medias.started(tv);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("video/mp4", intent.getType());
		assertEquals("http://api.radios.example/live/tv2.m3u8", intent.getDataString());
		assertEquals("preroll container closed", View.GONE, tv.findViewById(R.id.container_adswizz_preroll).getVisibility());
	}
}
