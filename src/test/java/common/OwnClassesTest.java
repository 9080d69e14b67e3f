/*
 * Checks DatabaseBasedSharedPreferences and StringUtil.cleanString as their callers use them.
 * Values written through one preferences instance are read through a second with no listener, so
 * they must outlive the instance, and the listener hears only keys it supports.
 */
package common;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.zenrevan.nrjcore.preferences.DatabaseBasedSharedPreferences;
import fr.zenrevan.nrjcore.util.StringUtil;

/** The rules of the app's own helper classes that their callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest
{
	@Test
	public void preferencesKeepAndClearValuesAcrossInstances()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		final List<String> told = new ArrayList<String>();
		// Only keys starting with watched are supported, so of seven puts only watched_key=v is
		// recorded.
		DatabaseBasedSharedPreferences first = new DatabaseBasedSharedPreferences(ctx, new DatabaseBasedSharedPreferences.PropertyChangeListener() {
			public void handleNewValue(Context c, String key, String value) {
				told.add(key + "=" + value);
			}

			public boolean supports(String property) {
				return property.startsWith("watched");
			}
		});
		first.putBoolean("opengraph_partageON", true);
		first.putLong("nb_starts_without_fb_reminder", 3);
		// The second put replaces the first: the read gives 4.
		first.putLong("nb_starts_without_fb_reminder", 4);
		first.putString("watched_key", "v");
		first.putString("cleared", "x");
		// After a null put, getString returns null rather than its default, yet getBoolean falls
		// back to its default true.
		first.putString("cleared", null);
		// A non-numeric string read as a long yields the default, 7.
		first.putString("not_a_number", "abc");

		DatabaseBasedSharedPreferences second = new DatabaseBasedSharedPreferences(ctx, null);
		assertTrue(second.getBoolean("opengraph_partageON", false));
		assertEquals(4, second.getLong("nb_starts_without_fb_reminder", 0));
		assertNull(second.getString("cleared", "def"));
		assertTrue(second.getBoolean("cleared", true));
		assertEquals(7, second.getLong("not_a_number", 7));
		assertEquals("def", second.getString("absent", "def"));
		assertEquals("[watched_key=v]", told.toString());
	}

	@Test
	public void cleanStringGivesXitiPageNames()
	{
		// as ReplayActivity builds "replay" + category + "::" + collection + "::" + video
		String page = "Replay::" + StringUtil.cleanString("Tout public") + "::" + StringUtil.cleanString("Les Anges de la télé")
				+ "::" + StringUtil.cleanString("Épisode 3 : l'île &amp; la mer");
		// Spaces become underscores, accents lose their marks, the apostrophe and &amp; go and
		// colons stay: " &amp; " leaves two underscores, as in lile__la.
		assertEquals("Replay::Tout_public::Les_Anges_de_la_tele::Episode_3_:_lile__la_mer", page);
		// The HTML entity &eacute; ends as a plain e.
		assertEquals("Top_40_ete", StringUtil.cleanString("Top 40 &eacute;t&eacute;"));
		// A second pass changes nothing, giving the same result as one.
		assertEquals("Top_40_ete", StringUtil.cleanString(StringUtil.cleanString("Top 40 été")));
	}
}
