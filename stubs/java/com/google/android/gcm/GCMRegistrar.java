// Stand-in for the Google Cloud Messaging client library (gcm.jar), written for this project from its callers; not the vendor's code.
// No GCM server is reached: register() makes the registration id on the device, keeps it in the
// app's preferences and broadcasts it to the app as GCM would (REGISTRATION with
// "registration_id"); unregister() forgets it and broadcasts REGISTRATION with "unregistered"
// holding the old id. The app's GCMBroadcastReceiver hands these to its intent service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Succeeds: the stand-in needs no Google services on the device. */
	public static void checkDevice(Context context) {
	}

	/** Succeeds: the receiver and service entries are the app's business. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		setRegistrationId(context, regId);
		deliver(context, EXTRA_REGISTRATION_ID, regId);
	}

	public static void unregister(Context context) {
		String oldRegId = getRegistrationId(context);
		setRegistrationId(context, "");
		deliver(context, EXTRA_UNREGISTERED, oldRegId);
	}

	/** The registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	private static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(extra, value);
		context.sendBroadcast(intent);
	}
}
