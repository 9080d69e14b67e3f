/*
 * Sends every link followed in the WebView to an external activity through an ACTION_VIEW intent
 * instead of loading it in place. It hides the supplied progress bar once a page finishes loading.
 * Both the bar and the Context are fixed at construction.
 */
package fr.zenrevan.nrjcore.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fr.zenrevan.nrjcore.util.RSLog;

public class MyWebViewClient extends WebViewClient {

	private final String LOG_WEBVIEWCLIENT = getClass().getName();
	private final ProgressBar mLoading;
	private final Context mContext;

	public MyWebViewClient(ProgressBar p, Context c) {
		mLoading = p;
		mContext = c;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		RSLog.v(LOG_WEBVIEWCLIENT, ".MyWebViewClient"
				+ ".shouldOverrideUrlLoading" + "(" + url + ")");
		if (Uri.parse(url).getScheme() == null)
			url = "http://" + url;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		try {
			mContext.startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// Returning true tells the WebView not to load the URL itself.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		RSLog.v(LOG_WEBVIEWCLIENT, ".MyWebViewClient"
				+ ".onPageFinished(" + view.toString() + ", " + url);
		// Hidden after every finished page, not only the first.
		mLoading.setVisibility(View.GONE);
	}
}
