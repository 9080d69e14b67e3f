// Stand-in for the Crashlytics crash reporting library, written for this project from its callers; not the vendor's code.
// No crash reports are sent: start() does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
