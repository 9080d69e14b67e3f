// Stand-in for the StickyAds (arnage) video ad library, written for this project from its callers; not the vendor's code.
package com.stickyadstv.arnage;

import android.content.Context;

public class LibManager {

	private static final LibManager instance = new LibManager();

	public static LibManager getInstance() {
		return instance;
	}

	public void init(Context context) {
	}
}
