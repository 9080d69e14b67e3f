// Stand-in for the StickyAds (arnage) video ad library, written for this project from its callers; not the vendor's code.
// No ad is ever served: init() reports onReady() then onError(NO_AD, "no ad") on the main thread,
// so the caller goes on at once. startAd() and stopAd() complete at once.
package com.stickyadstv.arnage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.stickyadstv.arnage.common.IAdView;

public class AdView extends View implements IAdView {

	public static final int NO_AD = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnReadyListener onReadyListener;
	private OnLoadedListener onLoadedListener;
	private OnCompleteListener onCompleteListener;
	private OnErrorListener onErrorListener;

	public AdView(Context context) {
		super(context);
	}

	public void setOnReadyListener(OnReadyListener l) {
		onReadyListener = l;
	}

	public void setOnLoadedListener(OnLoadedListener l) {
		onLoadedListener = l;
	}

	public void setOnCompleteListener(OnCompleteListener l) {
		onCompleteListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		onErrorListener = l;
	}

	public void init(Activity activity, Bundle config) {
		handler.post(new Runnable() {
			public void run() {
				if (onReadyListener != null)
					onReadyListener.onReady();
				if (onErrorListener != null)
					onErrorListener.onError(NO_AD, "no ad");
			}
		});
	}

	public void startAd() {
		complete();
	}

	public void stopAd() {
		complete();
	}

	private void complete() {
		handler.post(new Runnable() {
			public void run() {
				if (onCompleteListener != null)
					onCompleteListener.onComplete();
			}
		});
	}
}
