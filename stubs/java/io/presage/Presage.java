// Stand-in for the Presage (Ogury) ad library, written for this project from its callers; not the vendor's code.
// No ad is ever found: adToServe() answers onAdNotFound() on the main thread.
package io.presage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.utils.IADHanlder;

public class Presage {

	private static Presage instance;

	public static synchronized Presage getInstance() {
		if (instance == null)
			instance = new Presage();
		return instance;
	}

	/** No ad is looked for, so the context is not needed. */
	public void setContext(Context context) {
	}

	public void start() {
	}

	public void adToServe(String type, final IADHanlder handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				handler.onAdNotFound();
			}
		});
	}
}
