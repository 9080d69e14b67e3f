// Stand-in for the Google Cloud Messaging client library (gcm.jar), written for this project from its callers; not the vendor's code.
// No GCM server is reached: register() makes the registration id on the device, keeps it in the
// app's preferences and broadcasts it to the app as GCM would (REGISTRATION with
// "registration_id"); unregister() forgets it and broadcasts REGISTRATION with "unregistered"
// holding the old id. The app's GCMBroadcastReceiver hands these to its intent service.
// The Nokia push stand-in (com.nokia.push.PushRegistrar, the same API) does the same through the
// Registrar below, with its own action and preferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PROPERTY_REG_ID = "regId";
	private static final Registrar GCM = new Registrar("com.google.android.c2dm.intent.REGISTRATION", "com.google.android.gcm");

	private GCMRegistrar() {
	}

	/** Succeeds: the stand-in needs no Google services on the device. */
	public static void checkDevice(Context context) {
	}

	/** Succeeds: the receiver and service entries are the app's business. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		GCM.register(context);
	}

	public static void unregister(Context context) {
		GCM.unregister(context);
	}

	/** The registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return GCM.getRegistrationId(context);
	}

	/** A push service's registrations: the id kept in the named preferences, delivered with the named action. */
	public static final class Registrar {

		private final String action;
		private final String preferences;

		public Registrar(String action, String preferences) {
			this.action = action;
			this.preferences = preferences;
		}

		public void register(Context context) {
			String regId = UUID.randomUUID().toString();
			setRegistrationId(context, regId);
			deliver(context, EXTRA_REGISTRATION_ID, regId);
		}

		public void unregister(Context context) {
			String oldRegId = getRegistrationId(context);
			setRegistrationId(context, "");
			deliver(context, EXTRA_UNREGISTERED, oldRegId);
		}

		public String getRegistrationId(Context context) {
			return getPreferences(context).getString(PROPERTY_REG_ID, "");
		}

		private void setRegistrationId(Context context, String regId) {
			getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		}

		private SharedPreferences getPreferences(Context context) {
			return context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
		}

		private void deliver(Context context, String extra, String value) {
			Intent intent = new Intent(action);
			intent.setPackage(context.getPackageName());
			intent.putExtra(extra, value);
			context.sendBroadcast(intent);
		}
	}
}
