// Stand-in for the Google Cloud Messaging client library (gcm.jar), written for this project from its callers; not the vendor's code.
// Dispatches the intents GCMBroadcastReceiver hands on: REGISTRATION to onRegistered,
// onUnregistered or onError, RECEIVE to onMessage or onDeletedMessages. Runs on the
// IntentService worker thread. The Nokia push stand-in's service extends it (same intents under
// Nokia's action names).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected String[] getSenderIds(Context context) {
		throw new IllegalStateException("sender ids not given");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (action.endsWith(".intent.REGISTRATION")) {
			if (intent.hasExtra(GCMRegistrar.EXTRA_REGISTRATION_ID))
				onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
			else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
				onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
			else
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
		} else if (action.endsWith(".intent.RECEIVE")) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			else
				onMessage(context, intent);
		}
	}
}
