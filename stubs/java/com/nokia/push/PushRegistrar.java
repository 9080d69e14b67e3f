// Stand-in for the Nokia X Notifications client library (com.nokia.push), written for this project from its callers; not the vendor's code.
// No Nokia push server is reached: registrations are made on the device as the GCM stand-in makes
// them (com.google.android.gcm.GCMRegistrar), with the Nokia REGISTRATION action and preferences.
// The app's PushBroadcastReceiver hands these to its intent service.
package com.nokia.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public final class PushRegistrar {

	private static final GCMRegistrar.Registrar NOKIA = new GCMRegistrar.Registrar("com.nokia.pushnotifications.intent.REGISTRATION", "com.nokia.push");

	private PushRegistrar() {
	}

	/** Succeeds: the stand-in needs no Nokia services on the device. */
	public static void checkDevice(Context context) {
	}

	/** Succeeds: the receiver and service entries are the app's business. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		NOKIA.register(context);
	}

	public static void unregister(Context context) {
		NOKIA.unregister(context);
	}

	/** The registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return NOKIA.getRegistrationId(context);
	}
}
