package ads;

import static org.junit.Assert.assertTrue;


import com.at.ATTag;
import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.facebook.SessionStore;
import host.App;
import stubserver.Server;

/** Sharing the playing song (Facebook, Twitter) and Xiti tracking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ShareTest
{
	@After
	public void stop()
	{
		Server.stop();
	}

	private static LauncherActivity playing() throws Exception
	{
		LauncherActivity main = App.start(App.data());
		assertTrue("a song plays", App.until(60000, () -> App.playing()
				&& CommonData.getCurrentMetadataLabel() != null && CommonData.getCurrentMetadataLabel().contains("Artiste")));
		return main;
	}

	/** With the session saved in the app's preferences, Facebook's publish dialog is asked; the stand-in's cancel shows the code's message. */
	@Test
	public void facebookShareWithASavedSession() throws Exception
	{
		Facebook saved = new Facebook("0");
		saved.setAccessToken("token");
		saved.setAccessExpires(System.currentTimeMillis() + 3600000L);
		SessionStore.save(saved, RuntimeEnvironment.getApplication());
		LauncherActivity main = playing();
		Ads.any(main.getWindow().getDecorView(), v -> v.getId() == R.id.button_facebook).performClick();
		assertTrue(App.until(5000, () -> "Publication annulée".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Twitter: not logged in, the login asks for a request token; Twitter being unreachable, the code's message shows. */
	@Test
	public void twitterShareReachesItsLogin() throws Exception
	{
		LauncherActivity main = playing();
		Ads.any(main.getWindow().getDecorView(), v -> v.getId() == R.id.button_twitter).performClick();
		String failed = "Twitter: " + main.getString(redshift.twitterclient.R.string.authentication_exception);
		assertTrue("api.twitter.com has no TLS here: the login's message", App.until(20000, () -> failed.equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Xiti hits from the radios, Medias and news screens, with the site of the config and the page
	 * names and levels of xiti_json.
	 */
	@Test
	public void xitiHitsFromTheRadiosMediasAndNewsScreens() throws Exception
	{
		LauncherActivity main = playing();
		assertTrue(ATTag.getSentHits().contains("s=100000&s2=2&p=Webradios::radio_un"));
		for (String tab : new String[] { "medias", "news", "infos" }) {
			main.getTabHost().setCurrentTabByTag(tab);
			App.run(3000);
		}
		assertTrue(ATTag.getSentHits().contains("s=100000&s2=1&p=Live::Accueil"));
		assertTrue(ATTag.getSentHits().contains("s=100000&s2=3&p=News::Accueil"));
	}
}
