/*
 * Handles push-service callbacks: registration, unregistration, incoming messages and errors, all
 * logged under the tag given at construction. On registration and unregistration it identifies the
 * device by its telephony device id, or by the Wi-Fi MAC when that id is missing. It then reports
 * to the CAM server through Cam.registerForNotifications. The registration id is stored in the
 * preferences that PushHelper.isRegistered reads only after the server accepts it. Incoming pushes
 * that carry both a message and a button become a status-bar notification, which opens the app's
 * launch activity with the push data as extras.
 */
package fr.zenrevan.nrjcore.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.AutreActivity;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.push.NotificationsManager.SupportedNotificationServices;
import fr.zenrevan.nrjcore.util.RSLog;

import redshift.tools.Cam;

public class PushIntentServiceCommon
{
	private final String mTag;
	private final static String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
	/**
	 * Must equal PushHelper's key of the same name, because PushHelper.isRegistered reads what
	 * onRegistered and onUnregistered write here.
	 */
	private final static String EXTRA_REGISTRATIONID = "registrationId";

	public PushIntentServiceCommon(String tag)
	{
		mTag = tag;
		RSLog.i(mTag, PUSH_NOTIFICATION + " Service created.");
	}

	/**
	 * Wraps PushHelper's single sender id in a one-element array; the element may be "ERROR" when
	 * no station matches.
	 */
	public String[] getSenderIds(Context context)
	{
		String[] ret = new String[1];
		ret[0] = PushHelper.getSenderId(context);
		return ret;
	}

	private void sendNotifications(Bundle data, Context context, boolean needSon, boolean needAlert, boolean needNotification)
	{
		final String msg = data.getString("message");
		final String button = data.getString("button");
		// Names a raw resource in the app package to play as the notification sound.
		final String alarmeName = data.getString("alarme");

		RSLog.v(mTag, PUSH_NOTIFICATION + " sendNotification(" + msg + ", " + button + ")");

		// On prépare la notification
		NotificationCompat.Builder m_notif_builder = new NotificationCompat.Builder(context);

		int icon = CommonData.iconResourceId;
		m_notif_builder.setSmallIcon(icon);
		m_notif_builder.setTicker(msg);
		m_notif_builder.setWhen(System.currentTimeMillis());

		// Vibration et LED par défaut
		int paramsNotif = 6;
		// Worked case: a valid alarme name resolves to a non-zero raw id, which is played through
		// an android.resource URI built from the package and that id, and the defaults stay 6.
		// When the name is absent or getIdentifier returns 0, bit 1 is OR-ed in instead, so the
		// defaults become 6 | 1 = 7.
		if (alarmeName != null)
		{
			// Notification sonore avec une alarme donnée
			int alarmeId = context.getResources().getIdentifier(alarmeName, "raw", context.getPackageName());
			if (alarmeId != 0)
			{
				// L'id de la ressource correspond donc on l'utilise
				m_notif_builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + alarmeId));
			}
			else
			{
				// la ressource ne correspond pas, donc on joue le son par
				// défaut
				paramsNotif |= 1;
			}
		}
		else
		{
			// tant pis, aucune alarme donné, donc on joue le son par défaut
			paramsNotif |= 1;
		}
		m_notif_builder.setDefaults(paramsNotif);

		// The notification is removed from the bar once the user taps it.
		m_notif_builder.setAutoCancel(true);

		m_notif_builder.setContentTitle(context.getString(R.string.app_name));

		m_notif_builder.setContentText(msg);

		// ouvre l'activité par défaut quand on clique sur la notification
		final String packageName = context.getPackageName();
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// The launched activity receives message and button under PushHelper's extra keys, plus
		// every key of the push bundle, including unrelated ones.
		notificationIntent.putExtra(PushHelper.EXTRA_NOTIFICATION_MESSAGE, msg);
		notificationIntent.putExtra(PushHelper.EXTRA_NOTIFICATION_BUTTON, button);
		notificationIntent.putExtras(data);

		// With FLAG_ONE_SHOT, the PendingIntent can be sent only once; FLAG_UPDATE_CURRENT gives an
		// untapped earlier one the extras of this push.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		m_notif_builder.setContentIntent(contentIntent);

		// Ajout de la notification dans la barre de notification
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notification id is fixed, so a new push replaces the notification still shown
		// instead of adding a second one.
		nm.notify(R.string.push_notif, m_notif_builder.build());
	}

	/**
	 * Envoie l'identifiant push à la CAM.
	 * 
	 * @return true si l'appel a réussi
	 */
	private boolean CamRegisterForNotifications(Context context, String registrationId, Cam.REGISTERING_TYPE regType, String idPhone)
	{
		boolean result;
		
		final SupportedNotificationServices service = NotificationsManager.getInstance(context).getSupportedService();
		
		if (service == SupportedNotificationServices.GCM) {
			String mid = context.getPackageName();
			// The app must define an integer cam_application_id and a string cam_application_key.
			// Both are looked up by name in the app's own package, and the package name itself is
			// sent as mid.
			int idApp = context.getResources().getInteger(context.getResources().getIdentifier("cam_application_id", "integer", context.getPackageName()));
			String keyApp = context.getResources().getString(context.getResources().getIdentifier("cam_application_key", "string", context.getPackageName()));
	
			RSLog.d(mTag, PUSH_NOTIFICATION + " - CamRegisterForNotification() - GCM");
			RSLog.d(mTag, PUSH_NOTIFICATION + "   - registrationId: " + registrationId);
			RSLog.d(mTag, PUSH_NOTIFICATION + "   - type: " + regType);
			RSLog.d(mTag, PUSH_NOTIFICATION + "   - idPhone: " + idPhone);
			RSLog.d(mTag, PUSH_NOTIFICATION + "   - idApp: " + idApp);
	
			result = Cam.registerForNotifications(Cam.PUSHPROVIDER.GCM, registrationId, regType, idPhone, idApp, mid, keyApp);
	
			RSLog.d(mTag, PUSH_NOTIFICATION + "   -> result : " + result);
		} else if (service == SupportedNotificationServices.NokiaPushNotifications) {
			String mid = context.getPackageName();
			int idApp = context.getResources().getInteger(context.getResources().getIdentifier("cam_application_id", "integer", context.getPackageName()));
			String keyApp = context.getResources().getString(context.getResources().getIdentifier("cam_application_key", "string", context.getPackageName()));
	
			RSLog.d(mTag, PUSH_NOTIFICATION + " - CamRegisterForNotification() - NokiaPush");
			RSLog.d(mTag, PUSH_NOTIFICATION + "   - registrationId: " + registrationId);
			RSLog.d(mTag, PUSH_NOTIFICATION + "   - type: " + regType);
			RSLog.d(mTag, PUSH_NOTIFICATION + "   - idPhone: " + idPhone);
			RSLog.d(mTag, PUSH_NOTIFICATION + "   - idApp: " + idApp);
	
			result = Cam.registerForNotifications(Cam.PUSHPROVIDER.NokiaPushNotifications, 
					registrationId, regType, idPhone, idApp, mid, keyApp);
	
			RSLog.d(mTag, PUSH_NOTIFICATION + "   -> result : " + result);
		
			
		} else
		{
			// Any other service yields false, so onRegistered takes its failure path and
			// onUnregistered keeps the old push token.
			RSLog.e(mTag, PUSH_NOTIFICATION + " Error !");
			result = false;
		}
		
		return result;
	}

	public void onRegistered(Context context, String registrationId)
	{
		RSLog.i(mTag, PUSH_NOTIFICATION + " onRegistered(Context, registrationId: " + registrationId + ")");
		

		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei;
		// A null device id is replaced by the "0x00000" marker, which triggers the Wi-Fi MAC
		// lookup. The marker is sent as the device id when the MAC is also null or the lookup
		// throws.
		if (mTelephonyMgr.getDeviceId() != null) 
		{
			imei = mTelephonyMgr.getDeviceId();
		} 
		else {
			imei = "0x00000";
		}
		 
		if (imei.equals("0x00000"))
		{
			// Exceptions from the Wi-Fi lookup are only printed, so registration still goes on
			// with the marker.
			try {
				// Recuperer MAC
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				if (wifiInf.getMacAddress() != null) 
				{
					imei = wifiInf.getMacAddress();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		// On envoi le registrationId à la cam
		if (CamRegisterForNotifications(context, registrationId, Cam.REGISTERING_TYPE.REGISTER, imei))
		{
			// Envoi réussi donc on enregistre cette information
			CommonData.getPreferences(context).putString(EXTRA_REGISTRATIONID, registrationId);
			RSLog.v("Registration", "success " + registrationId);
			        
	        // The same id is also kept under the push-token key; onUnregistered resets that key to
	        // an empty string only when the CAM call succeeds.
	        CommonData.getPreferences(context).putString(PushHelper.EXTRA_PUSHTOKEN, registrationId);
	        RSLog.v(mTag, PUSH_NOTIFICATION + " Registration success with token : " + registrationId);
		} else
		{
			// en cas d'erreur, on annule ce qui a déjà été réalisé
			RSLog.v(mTag, PUSH_NOTIFICATION + " Registration fail");
			// The failure is signalled to the tab activity's handler and to AutreActivity before
			// the push-service registration is undone.
			MainTabActivity.messageHandler.sendEmptyMessage(2);
			MainTabActivity.messageHandler.sendEmptyMessage(1);
			AutreActivity.onPushRegistrationFailed();
			
			try
			{
				// Nothing is stored on this path. If unregistering throws, the error is only
				// logged and the callback returns normally.
				NotificationsManager.getInstance(context).unregister();
			}
			catch (Exception e)
			{
				RSLog.w(mTag, PUSH_NOTIFICATION + " onRegistered() - unable to unregister : " + e.getMessage());
			}
		}
	}

	public void onUnregistered(Context context, String registrationId)
	{
		RSLog.i(mTag, PUSH_NOTIFICATION + " onUnregistered(Context, registrationId: " + registrationId + ")");
		
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei;
		if (mTelephonyMgr.getDeviceId() != null) 
		{
			imei = mTelephonyMgr.getDeviceId();
		} 
		else {
			imei = "0x00000";
		}
		 
		// Same device-id resolution as in onRegistered, so both calls report the same identifier
		// to the CAM server.
		if (imei.equals("0x00000"))
		{
			try {
				// Recuperer MAC
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				if (wifiInf.getMacAddress() != null) 
				{
					imei = wifiInf.getMacAddress();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		// regardless of success, we remove the registration id
		boolean result = CamRegisterForNotifications(context, "", Cam.REGISTERING_TYPE.UNREGISTER, imei);

		// The registration-id key is written before the CAM result is checked.
		CommonData.getPreferences(context).putString(EXTRA_REGISTRATIONID, null);
		if (result)
		{
			RSLog.v(mTag, PUSH_NOTIFICATION + " Unregistration of cam with success");
			// Cleared only when the CAM server confirms; after a failed call the push token still
			// holds the old id.
			CommonData.getPreferences(context).putString(PushHelper.EXTRA_PUSHTOKEN, "");
	        
		}
		else RSLog.v(mTag, PUSH_NOTIFICATION + " Unregistration of cam failed");
	}

	public void onMessage(Context context, Intent extra)
	{
		RSLog.i(mTag, PUSH_NOTIFICATION + " onMessage()");
		final Bundle bundle = extra.getExtras();
		// A push without extras is only logged and produces no notification.
		if (bundle != null)
		{
			RSLog.i(mTag, PUSH_NOTIFICATION + "   -> bundle: " + bundle);

			// Any exception while reading the two fields drops the push after its stack trace is
			// printed.
			try
			{
				// Récupération depuis CAM des paramètres de la notification
				String message = bundle.getString("message");
				String button = bundle.getString("button");
				// Seuls les messages avec des valeurs seront affichées, les
				// autres ne sont pas des messages de type notification
				if (message == null || button == null)
				{
					return;
				}				
			} catch (Exception e)
			{
				e.printStackTrace();
				return;
			}

			// envoi de la notification
			sendNotifications(bundle, context, true, true, true);

		}
	}

	/**
	 * Only logs; the count of deleted messages is not used.
	 */
	public void onDeletedMessages(Context context, int total)
	{
		RSLog.i(mTag, PUSH_NOTIFICATION + " Received deleted messages notification");
	}

	/**
	 * Recoverable errors are logged at info level and fatal ones at error level; neither triggers
	 * a retry or an unregister here.
	 */
	public void onRecoverableError(Context context, String errorId)
	{
		RSLog.i(mTag, PUSH_NOTIFICATION + " Received recoverable error: " + errorId);
	}

	public void onError(Context context, String errorId)
	{
		RSLog.e(mTag, PUSH_NOTIFICATION + " Received error: " + errorId);
	}
}
