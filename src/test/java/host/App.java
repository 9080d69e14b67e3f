package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import stubserver.Server;

/**
 * What the tests and the start share: the stub server on a data folder, the app launched from its
 * start, the main looper run in step with the app's threads, and the texts a screen shows.
 */
public final class App
{
	private App()
	{
	}

	/**
	 * A data folder for the stub server: stubs/data, with the files of each overlay folder (paths
	 * relative to the project) laid over it.
	 */
	public static File data(String... overlays) throws IOException
	{
		Path dir = Files.createTempDirectory("data");
		copy(new File("stubs/data").toPath(), dir);
		for (String overlay : overlays)
			copy(new File(overlay).toPath(), dir);
		return dir.toFile();
	}

	private static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Starts the stub server on the data folder and launches the app from its start. */
	public static LauncherActivity start(File data) throws IOException
	{
		Server.start(data);
		return Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	/** The app started on stubs/data, run until its four tabs show (at most 30 s). */
	public static LauncherActivity startWithTabs() throws IOException
	{
		LauncherActivity main = start(data());
		if (!until(30000, () -> main.getTabWidget() != null && main.getTabWidget().getTabCount() >= 4))
			throw new AssertionError("the four tabs show");
		return main;
	}

	/** Whether the app's player plays. */
	public static boolean playing()
	{
		return CommonData.getPlayer() != null && CommonData.getPlayer().isPlaying();
	}

	/** Runs the main looper for about ms, in step with the app's threads. */
	public static void run(long ms)
	{
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most ms; tells whether it holds. */
	public static boolean until(long ms, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			run(100);
		return condition.getAsBoolean();
	}

	/** The first view under view (itself included) that matches; with shown, only among the shown views. */
	public static View first(View view, Predicate<View> p, boolean shown)
	{
		if (shown && !view.isShown())
			return null;
		if (p.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = first(((ViewGroup) view).getChildAt(i), p, shown);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the view of that id in the notification's content view. */
	public static void click(Notification n, int id)
	{
		View v = n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		v.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the TextView of that id. */
	public static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the shown TextViews under view, in layout order. */
	public static List<String> texts(View view)
	{
		List<String> out = new ArrayList<String>();
		texts(view, out);
		return out;
	}

	private static void texts(View view, List<String> out)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
