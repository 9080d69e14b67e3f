/*
 * Walks from the radio tab's podcasts sub-tab into a podcast's episode screen and checks what that
 * screen shows. The test starts the app, taps sub-tab 1, taps a row of the podcast grid, then
 * fetches the child activity "podcast_detail" plus the tapped position from the podcasts group's
 * activity manager. content() tells which child window the group currently shows, and state()
 * reads which drawable resource an episode row's picto came from; PodcastPlayTest reuses state().
 */
package podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.activity.RadioTabActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.PodcastsActivityGroup;
import host.App;
import stubserver.Server;

/** A podcast's episodes (PodcastDetailActivity), opened from the podcast list inside its group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class PodcastEpisodesTest
{
	/**
	 * JUnit runs this after every test, failed ones included, so the stub server never outlives
	 * the test that used it.
	 */
	@After
	public void stop()
	{
		Server.stop();
	}

	@Test
	public void listsTheEpisodesAndTheTabGoesBackToThePodcasts() throws Exception
	{
		RadioTabActivity radioTab = RadioTab.start(App.data());
		RadioTab.tap(radioTab, 1);
		Activity list = RadioTab.podcasts("PodcastsActivity");
		RadioTab.tapRow((GridView) list.findViewById(R.id.gridview_medias), 0);

		// The detail screen's id carries the grid position that was tapped, here 0.
		Activity detail = RadioTab.podcasts("podcast_detail0");
		// Comparing decor views proves the group swapped its content to the detail window, not
		// just that the activity exists.
		assertSame(detail.getWindow().getDecorView(), content());
		ListView episodes = (ListView) detail.findViewById(R.id.listview_podcasts);
		// Episodes arrive asynchronously, so poll up to 5000 ms for both rows.
		assertTrue(App.until(5000, () -> episodes.getChildCount() == 2));
		// Texts come in view order: podcast title, two 00:00 time labels, then the episode titles.
		assertEquals(Arrays.asList("Le Morning", "00:00", "00:00", "Le Morning du mardi", "Le Morning du lundi"), App.texts(detail.getWindow().getDecorView()));
		for (int i = 0; i < 2; i++)
			assertEquals("never played", R.drawable.picto_podcasts_off, state(episodes, i));

		// while the episodes are shown, tapping the podcasts tab again goes back to the list
		RadioTab.tap(radioTab, 1);
		// Tapping the current sub-tab again puts the list's window back in the group's content
		// frame.
		assertSame(list.getWindow().getDecorView(), content());
		// Position 1 opens the second podcast, so its screen is "podcast_detail1".
		RadioTab.tapRow((GridView) list.findViewById(R.id.gridview_medias), 1);
		assertEquals(Arrays.asList("Les Blagues", "00:00", "00:00", "La blague du jour"), App.texts(RadioTab.podcasts("podcast_detail1").getWindow().getDecorView()));
	}

	/** The picto a row of the episode list shows. */
	static int state(ListView episodes, int row)
	{
		// getChildAt returns only laid-out rows, so callers wait for the row before calling this.
		ImageView picto = (ImageView) episodes.getChildAt(row).findViewById(R.id.imageview_podcastdetail_state);
		// Robolectric records the resource each drawable was built from, which is compared with
		// the R.drawable pictos.
		return shadowOf(picto.getDrawable()).getCreatedFromResId();
	}

	private static Object content()
	{
		// The first child of the group's content frame is the decor view of the child window now
		// attached.
		return ((android.view.ViewGroup) PodcastsActivityGroup.group.findViewById(android.R.id.content)).getChildAt(0);
	}
}
