// Stand-in for the Nokia X Notifications client library (com.nokia.push), written for this project from its callers; not the vendor's code.
// Hands every push intent on to the app's intent service, named by getPushIntentServiceClassName().
package com.nokia.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PushBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected final String getGCMIntentServiceClassName(Context context) {
		return getPushIntentServiceClassName(context);
	}

	protected String getPushIntentServiceClassName(Context context) {
		return context.getPackageName() + ".PushIntentService";
	}
}
