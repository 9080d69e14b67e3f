// Stand-in for the Facebook Audience Network ad library, written for this project from its callers; not the vendor's code.
// No ad is ever served: loadAd() answers onError(ad, AdError.NO_FILL) on the main thread, and
// show() has nothing to show.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

	private InterstitialAdListener adListener;
	private boolean destroyed;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null && !destroyed)
					adListener.onError(InterstitialAd.this, AdError.NO_FILL);
			}
		});
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
		destroyed = true;
	}
}
