package news;

import android.app.Activity;
import android.app.TabActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import host.App;
import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class NewsProbeTest
{
	@Test
	public void probe() throws Exception
	{
		try {
			LauncherActivity a = App.start(App.data());
			App.run(3000);
			MainTabActivity.setCurrentTab(2);
			App.run(3000);
			TabActivity news = (TabActivity) a.getCurrentActivity();
			System.out.println("NEWS: " + news);
			System.out.println("TEXTS: " + App.texts(news.getWindow().getDecorView()));
			Activity child = news.getCurrentActivity();
			System.out.println("CHILD: " + child + " " + App.texts(child.getWindow().getDecorView()));
			news.getTabHost().setCurrentTab(1);
			App.run(3000);
			child = news.getCurrentActivity();
			System.out.println("CHILD: " + child + " " + App.texts(child.getWindow().getDecorView()));
			System.out.println("TABS: " + news.getTabWidget().getTabCount());
			news.getTabHost().setCurrentTab(2);
			App.run(3000);
			child = news.getCurrentActivity();
			System.out.println("CHILD: " + child + " " + App.texts(child.getWindow().getDecorView()));
			System.out.println("PROMO: " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) child.findViewById(fr.zenrevan.nrjcore.R.id.webview_promos)).getLastLoadedUrl());
		} finally {
			Server.stop();
		}
	}
}
