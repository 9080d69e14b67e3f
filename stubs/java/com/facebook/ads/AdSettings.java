// Stand-in for the Facebook Audience Network ad library, written for this project from its callers; not the vendor's code.
// No ad is ever served, test device or not, so the test devices are not kept.
package com.facebook.ads;

public class AdSettings {

	public static void addTestDevice(String deviceIdHash) {
	}

	public static void clearTestDevices() {
	}
}
