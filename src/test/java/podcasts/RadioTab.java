package podcasts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;

import java.io.File;
import java.io.IOException;

import fr.zenrevan.NRJTab.activity.RadioTabActivity;
import fr.zenrevan.nrjcore.activity.PodcastsActivityGroup;
import host.App;

/** The radio tab of the app started from its start, and the podcast screens inside it. */
final class RadioTab
{
	private RadioTab()
	{
	}

	/** Starts the app on data and waits for the radio tab's strip (shown once the splash ends). */
	static RadioTabActivity start(File data) throws IOException
	{
		RadioTabActivity radioTab = (RadioTabActivity) App.start(data).getLocalActivityManager().getActivity("radio");
		assertTrue("radio sub-tabs shown", App.until(30000, () -> radioTab.getTabWidget().isShown()));
		return radioTab;
	}

	/** Taps a sub-tab: 0 radios, 1 podcasts, 2 top20. */
	static void tap(RadioTabActivity radioTab, int tab)
	{
		radioTab.getTabWidget().getChildTabViewAt(tab).performClick();
		App.run(300);
	}

	/** A child screen of the podcasts group: "PodcastsActivity" or "podcast_detail" + position. */
	static Activity podcasts(String id)
	{
		return PodcastsActivityGroup.group.getLocalActivityManager().getActivity(id);
	}

	/** Taps the row at position, once the list holds it. */
	static void tapRow(AdapterView<?> list, int position)
	{
		assertTrue("row " + position + " shown", App.until(10000, () -> list.getChildCount() > position));
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		App.run(300);
	}
}
