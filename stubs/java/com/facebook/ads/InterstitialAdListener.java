// Stand-in for the Facebook Audience Network ad library, written for this project from its callers; not the vendor's code.
package com.facebook.ads;

public interface InterstitialAdListener {

	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);

	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}
