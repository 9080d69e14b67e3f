/*
 * Keeps one process-wide manager whose push service is fixed once, when the manager is built, and
 * sends each registration call to that service's registrar. getInstance must be called first.
 * Every later call works with the service chosen then, so that choice holds for the life of the
 * process. With no service, register and unregister throw NotificationsNotAvailable rather than
 * doing nothing.
 */
package fr.zenrevan.nrjcore.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.nokia.push.PushRegistrar;

import fr.zenrevan.nrjcore.push.PushHelper.NotificationsNotAvailable;
import fr.zenrevan.nrjcore.util.RSLog;

/**
 * Picks the push service of the device once, GCM first, then Nokia push, and hands registration
 * to that service's registrar. The registration result comes back through the service's intent
 * service (GCMPushIntentService or NokiaPushIntentService).
 */
public class NotificationsManager {
	private final static String TAG = NotificationsManager.class.getName();

	public enum SupportedNotificationServices
	{
		/**
		 * None is the result when both registrars fail their checks. It makes register and
		 * unregister throw.
		 */
		GCM, NokiaPushNotifications, None
	}

	/**
	 * Created lazily and shared by every caller; getInstance is synchronized so two threads cannot
	 * build two managers.
	 */
	private static NotificationsManager instance;

	private final Context mContext;
	private final SupportedNotificationServices mService;

	public static synchronized NotificationsManager getInstance(Context context)
	{
		if (instance == null)
		{
			// Only the first caller's context is used, and only its application context is kept.
			// Later calls ignore their argument.
			instance = new NotificationsManager(context.getApplicationContext());
		}
		return instance;
	}

	private NotificationsManager(Context context)
	{
		mContext = context;
		// Detection runs once here and mService is final, so the chosen service cannot change
		// afterwards.
		mService = detectService();
		RSLog.v(TAG, "supported service : " + mService);
	}

	/**
	 * A service counts when both the device and the manifest pass its registrar's checks.
	 */
	private SupportedNotificationServices detectService()
	{
		try
		{
			// Any exception from either check skips to the next service. A device that passes
			// checkDevice but fails checkManifest is therefore not treated as GCM.
			GCMRegistrar.checkDevice(mContext);
			GCMRegistrar.checkManifest(mContext);
			return SupportedNotificationServices.GCM;
		}
		catch (Exception e)
		{
			RSLog.v(TAG, "GCM unavailable : " + e.getMessage());
		}
		try
		{
			// Reached only when GCM failed, so GCM always wins when both services would pass.
			PushRegistrar.checkDevice(mContext);
			PushRegistrar.checkManifest(mContext);
			return SupportedNotificationServices.NokiaPushNotifications;
		}
		catch (Exception e)
		{
			RSLog.v(TAG, "Nokia push unavailable : " + e.getMessage());
		}
		return SupportedNotificationServices.None;
	}

	public SupportedNotificationServices getSupportedService()
	{
		return mService;
	}

	/**
	 * "" while the device is not registered, or when no service is supported.
	 */
	public String getRegistrationId()
	{
		if (mService == SupportedNotificationServices.GCM)
		{
			return GCMRegistrar.getRegistrationId(mContext);
		}
		else if (mService == SupportedNotificationServices.NokiaPushNotifications)
		{
			return PushRegistrar.getRegistrationId(mContext);
		}
		return "";
	}

	public void register(String senderId) throws NotificationsNotAvailable
	{
		RSLog.v(TAG, "register(" + senderId + ") with " + mService);
		if (mService == SupportedNotificationServices.GCM)
		{
			// This only starts registration. Right after it returns, getRegistrationId may still
			// give "" until the intent service receives the id.
			GCMRegistrar.register(mContext, senderId);
		}
		else if (mService == SupportedNotificationServices.NokiaPushNotifications)
		{
			PushRegistrar.register(mContext, senderId);
		}
		else
		{
			// Callers must catch this on devices where detection found no service.
			throw new NotificationsNotAvailable("No push service on this device");
		}
	}

	public void unregister() throws NotificationsNotAvailable
	{
		RSLog.v(TAG, "unregister() with " + mService);
		if (mService == SupportedNotificationServices.GCM)
		{
			// Uses the same registrar as register, because mService cannot change between the two
			// calls.
			GCMRegistrar.unregister(mContext);
		}
		else if (mService == SupportedNotificationServices.NokiaPushNotifications)
		{
			PushRegistrar.unregister(mContext);
		}
		else
		{
			throw new NotificationsNotAvailable("No push service on this device");
		}
	}
}
