// Stand-in for the old Facebook Android SDK (com.facebook.android), written for this project from its callers; not the vendor's code.
// Nobody is signed in: every request fails with FacebookError("not signed in"); logout clears the
// session and completes. Listeners are called on the main thread.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {

		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook fb;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, final RequestListener listener, final Object state) {
		handler.post(new Runnable() {
			public void run() {
				listener.onFacebookError(new FacebookError("not signed in"), state);
			}
		});
	}

	public void logout(Context context, final RequestListener listener) {
		fb.clearSession();
		handler.post(new Runnable() {
			public void run() {
				listener.onComplete("true", null);
			}
		});
	}
}
