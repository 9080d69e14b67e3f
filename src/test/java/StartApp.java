/*
 * Starts the launcher activity on the sample data in stubs/data, with Robolectric's native
 * graphics. It waits until there are at least four tabs, a non-empty radio list and playback, then
 * prints the tab count and current tab, the radio names, the current radio with its metadata
 * label, and the window's texts. Last, it saves the decor view as a PNG. The stub server is
 * stopped in finally, so a failed wait still shuts it down.
 */
import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Radio;
import host.App;
import stubserver.Server;

/**
 * The start: the app on the stub server's sample data (stubs/data), run until its tabs and radio
 * list are up and a radio plays (at most a minute); prints what the screen shows and writes
 * target/startapp.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		try {
			final LauncherActivity activity = App.start(new File("stubs/data"));
			// The radio list is tested for null before isEmpty because it can be null while
			// polling. The extra 2 s afterwards lets the screen settle before it is read.
			App.until(60000, () -> tabs(activity) >= 4 && CommonData.getRadios() != null && !CommonData.getRadios().isEmpty() && App.playing());
			App.run(2000);

			System.out.println("Tabs: " + tabs(activity) + " (their images carry the words), current: " + activity.getTabHost().getCurrentTabTag());
			List<String> radios = new ArrayList<String>();
			if (CommonData.getRadios() != null)
				for (Radio r : CommonData.getRadios())
					radios.add(r.name);
			System.out.println("Radios: " + radios);
			Radio current = CommonData.getCurrentRadio();
			System.out.println("Playing: " + (current == null ? "nothing" : current.name + " - " + CommonData.getCurrentMetadataLabel())
					+ (App.playing() ? " (playing)" : " (not playing)"));
			System.out.println("Screen: " + App.texts(activity.getWindow().getDecorView()));
			png(activity, new File("target/startapp.png"));
		} finally {
			Server.stop();
		}
	}


	private static int tabs(TabActivity activity)
	{
		TabWidget widget = activity.getTabHost().getTabWidget();
		// A tab host without its widget counts as zero tabs, so the wait condition can be polled
		// before the layout exists.
		return widget == null ? 0 : widget.getTabCount();
	}


	private static void png(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// A window that has not been laid out has zero size, and Bitmap.createBitmap rejects that,
		// so no PNG is written then.
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// mkdirs creates target/ when it is absent. The quality of 100 has no effect for PNG,
		// which is lossless.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Window: " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}
}
