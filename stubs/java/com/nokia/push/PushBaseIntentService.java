// Stand-in for the Nokia X Notifications client library (com.nokia.push), written for this project from its callers; not the vendor's code.
// Dispatches the intents PushBroadcastReceiver hands on as the GCM stand-in's service does.
package com.nokia.push;

import com.google.android.gcm.GCMBaseIntentService;

public abstract class PushBaseIntentService extends GCMBaseIntentService {
}
