// Stand-in for the Nokia X Notifications client library (com.nokia.push), written for this project from its callers; not the vendor's code.
// Hands every push intent on to the app's intent service, named by getPushIntentServiceClassName().
package com.nokia.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getPushIntentServiceClassName(context));
		context.startService(service);
	}

	protected String getPushIntentServiceClassName(Context context) {
		return context.getPackageName() + ".PushIntentService";
	}
}
