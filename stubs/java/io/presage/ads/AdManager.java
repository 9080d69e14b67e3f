// Stand-in for the Presage (Ogury) ad library, written for this project from its callers; not the vendor's code.
// Holds no ads: getAd() answers null for every id.
package io.presage.ads;

public class AdManager {

	private static final AdManager instance = new AdManager();

	public static AdManager getInstance() {
		return instance;
	}

	public Ad2 getAd(String advertId) {
		return null;
	}
}
