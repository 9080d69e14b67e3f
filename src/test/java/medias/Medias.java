package medias;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.activity.MediasTabActivity;
import fr.zenrevan.NRJTab.activity.ReplayActivity;
import host.App;
import stubserver.Server;

/** What the Medias tests share: the app started with a radio playing, the Medias tab, taps. */
final class Medias
{
	private Medias()
	{
	}

	/** The app on stubs/data with the overlays laid over it, run until a radio plays. */
	static LauncherActivity start(String... overlays) throws Exception
	{
		LauncherActivity main = App.start(App.data(overlays));
		App.until(60000, App::playing);
		return main;
	}

	/** Taps the Medias tab of the main tab bar. */
	static MediasTabActivity medias(LauncherActivity main)
	{
		main.getTabWidget().getChildTabViewAt(1).performClick();
		App.run(500);
		return (MediasTabActivity) main.getLocalActivityManager().getActivity("medias");
	}

	/** Taps the Medias tab then its Replay tab, and runs until the first panel is shown. */
	static ReplayActivity replay(LauncherActivity main)
	{
		MediasTabActivity medias = medias(main);
		medias.getTabWidget().getChildTabViewAt(1).performClick();
		final ReplayActivity replay = (ReplayActivity) medias.getLocalActivityManager().getActivity("replay");
		App.until(20000, () -> replay.findViewById(R.id.replay_item0_alaune).isShown());
		App.run(500);
		return replay;
	}

	/** The texts shown by the activity. */
	static List<String> texts(Activity a)
	{
		return App.texts(a.getWindow().getDecorView());
	}

	/** The last activity started from a or its parents, or null. */
	static Intent started(Activity a)
	{
		Intent i = null;
		for (Activity x = a; x != null && i == null; x = x.getParent())
			i = shadowOf(x).getNextStartedActivity();
		return i;
	}

	/** A finger tap at (x, y) of the view, then the looper run past the double-tap delay. */
	static void tap(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		App.run(600);
	}

	/** The ids of the Replay web requests sent so far, in order (5 collections, 6 wall, 7 à la une). */
	static List<String> webRequests()
	{
		List<String> ids = new ArrayList<String>();
		for (String r : Server.requests()) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<action name=\"WEBREQUEST\" id=\"([567])\"").matcher(r);
			while (m.find())
				ids.add(m.group(1));
		}
		return ids;
	}

	static File file(Activity a, String name)
	{
		return new File(a.getFilesDir(), name);
	}
}
