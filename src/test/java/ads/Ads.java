package ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import org.robolectric.RuntimeEnvironment;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import host.App;

/** What the ad tests share: a data folder with the ad settings of the config, the shown views. */
final class Ads
{
	private Ads()
	{
	}

	/**
	 * stubs/data with the overlays laid over it, the config drawing from repartition and giving the
	 * AdShift key "demo" with sub keys "interstitiel" and "bandeau".
	 */
	static File data(String repartition, String... overlays) throws IOException
	{
		File dir = App.data(overlays);
		Path config = new File(dir, "config.xml").toPath();
		String xml = new String(Files.readAllBytes(config), "UTF-8");
		xml = set(xml, "ad_param_repartition", repartition);
		xml = set(xml, "ad_adshift_key", "demo");
		xml = set(xml, "ad_adshift_interstitiel_sub_key", "interstitiel");
		xml = set(xml, "ad_adshift_bandeau_sub_key", "bandeau");
		xml = set(xml, "ad_fb_inter_tabl_key", "fb-inter");
		xml = set(xml, "ad_fb_bandeau_tabl_key", "fb-bandeau");
		Files.write(config, xml.getBytes("UTF-8"));
		return dir;
	}

	/**
	 * The app started on that data as in a new process, its config already saved by an earlier run
	 * (the CAM config of an OPEN is used from the next start on).
	 */
	static LauncherActivity start(String repartition, String... overlays) throws IOException
	{
		RadiosActivity.isDisplayingSplashScreen = true;
		RadiosActivity.isDisplayingInterstitiel = false;
		CommonData.setRadios(null);
		File dir = data(repartition, overlays);
		Files.copy(new File(dir, "config.xml").toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return App.start(dir);
	}

	private static String set(String xml, String name, String value)
	{
		return xml.replaceFirst("(<param name=\"" + name + "\"><!\\[CDATA\\[).*?(\\]\\]>)", "$1" + Matcher.quoteReplacement(value) + "$2");
	}

	/** The first shown view under the activity's window that matches. */
	static View find(Activity activity, Predicate<View> p)
	{
		return find(activity.getWindow().getDecorView(), p);
	}

	/**
	 * Runs the main looper until the condition holds, for at most ms, drawing the window every 100 ms
	 * as a device's frames do (Robolectric's window has no surface, so nothing draws it and layout
	 * animations never end); tells whether it holds.
	 */
	static boolean until(Activity activity, long ms, BooleanSupplier condition)
	{
		return App.until(ms, () -> {
			draw(activity.getWindow().getDecorView());
			return condition.getAsBoolean();
		});
	}

	private static Bitmap frame;

	private static void draw(View root)
	{
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		try {
			Field info = View.class.getDeclaredField("mAttachInfo");
			info.setAccessible(true);
			Object attachInfo = info.get(root);
			if (attachInfo != null) {
				Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
				time.setAccessible(true);
				time.setLong(attachInfo, SystemClock.uptimeMillis());
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
	}

	/** The shown button with that text, or null. */
	static Button button(Activity activity, String text)
	{
		return (Button) find(activity, v -> v instanceof Button && text.equals(((Button) v).getText().toString()));
	}

	/** The first view under view that matches, shown or not. */
	static View any(View view, Predicate<View> p)
	{
		return App.first(view, p, false);
	}

	/** The first shown view under view that matches. */
	static View find(View view, Predicate<View> p)
	{
		return App.first(view, p, true);
	}

	/** The radio tab's banner drawer, shown or not. */
	static AdSlidingDrawer drawer(LauncherActivity main)
	{
		return (AdSlidingDrawer) any(main.getWindow().getDecorView(), v -> v instanceof AdSlidingDrawer);
	}
}
