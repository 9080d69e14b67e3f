// Stand-in for the Facebook Audience Network ad library, written for this project from its callers; not the vendor's code.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

	private static final Set<String> testDevices = new HashSet<String>();

	public static synchronized void addTestDevice(String deviceIdHash) {
		testDevices.add(deviceIdHash);
	}

	public static synchronized void clearTestDevices() {
		testDevices.clear();
	}
}
