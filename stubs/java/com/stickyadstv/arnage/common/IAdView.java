// Stand-in for the StickyAds (arnage) video ad library, written for this project from its callers; not the vendor's code.
package com.stickyadstv.arnage.common;

public interface IAdView {

	public interface OnReadyListener {
		void onReady();
	}

	public interface OnLoadedListener {
		void onLoaded();
	}

	public interface OnCompleteListener {
		void onComplete();
	}

	public interface OnErrorListener {
		void onError(int code, String message);
	}
}
