/*
 * Decides whether push notifications can be used on this device and picks the sender id that push
 * registration needs. Each public entry point asks NotificationsManager for the supported service.
 * GCM or Nokia push count as available. Any other service makes register and unregister throw
 * NotificationsNotAvailable. register skips the service call only when the manager already holds a
 * registration id and the app preferences also hold one under the registrationId key, which
 * PushIntentServiceCommon writes after the CAM server accepts the id.
 */
package fr.zenrevan.nrjcore.push;

import android.content.Context;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.push.NotificationsManager.SupportedNotificationServices;
import fr.zenrevan.nrjcore.util.RSLog;

public class PushHelper {
	private final static String TAG = PushHelper.class.getName();

	/**
	 * Sender ids per station and per push service; getSenderId picks one by matching the
	 * lowercased package name.
	 */
	private static final String GCM_SENDERID_NRJ = "YOUR_GCM_SENDER_ID_NRJ";
	private static final String GCM_SENDERID_CHERIEFM = "YOUR_GCM_SENDER_ID_CHERIEFM";
	private static final String GCM_SENDERID_NOSTALGIE = "YOUR_GCM_SENDER_ID_NOSTALGIE";
	private static final String GCM_SENDERID_RIREETCHANSONS = "YOUR_GCM_SENDER_ID_RIREETCHANSONS";

	private static final String NOKIA_SENDERID_NRJ = "YOUR_NOKIA_SENDER_ID_NRJ";
	private static final String NOKIA_SENDERID_CHERIEFM = "YOUR_NOKIA_SENDER_ID_CHERIEFM";
	private static final String NOKIA_SENDERID_NOSTALGIE = "YOUR_NOKIA_SENDER_ID_NOSTALGIE";
	private static final String NOKIA_SENDERID_RIREETCHANSONS = "YOUR_NOKIA_SENDER_ID_RIREETCHANSONS";

	private final static String PUSH_NOTIFICATION = "PUSH_HELPER";

	/**
	 * Nom de la preférence si le token cam est enregistré.
	 */
	private final static String EXTRA_REGISTRATIONID = "registrationId";
	/**
	 * Nom de la préférence pour le token push.
	 */
	public final static String EXTRA_PUSHTOKEN = "pushToken";
	/**
	 * Nom de l'extra pour le message envoyé par notification
	 */
	public final static String EXTRA_NOTIFICATION_MESSAGE = "notificationMessage";
	/**
	 * Nom de l'extra pour le boutton envoyé par notification
	 */
	public final static String EXTRA_NOTIFICATION_BUTTON = "notificationButton";
	
	/**
	 * The check runs before the manager is touched, so an unsupported device never reaches
	 * NotificationsManager.unregister. The stored registration id is left untouched here.
	 */
	public static void unregister(Context myContext) throws NotificationsNotAvailable {
		RSLog.v(TAG, PUSH_NOTIFICATION + " unregister()");

		if (!isNotificationsAvailable(myContext)) {
			throw new NotificationsNotAvailable("Current phone doesn't allow notifications");
		}

		NotificationsManager.getInstance(myContext).unregister();

	}

	/**
	 * Indique si les notifications sont supportées ou pas.
	 * 
	 * @param myContext
	 * @return True si les notifications sont disponibles.
	 */
	public static boolean isNotificationsAvailable(Context myContext) {
		// Starts true and stays true only for GCM or Nokia push; every other service value,
		// including null, turns it false.
		boolean blnCanRegister = true;
		final SupportedNotificationServices service = 
				NotificationsManager.getInstance(myContext).getSupportedService();
		if (service == SupportedNotificationServices.GCM) {
			RSLog.d(TAG, PUSH_NOTIFICATION + " Notifications available - CGM");
		} else if (service == SupportedNotificationServices.NokiaPushNotifications) {
			RSLog.d(TAG, PUSH_NOTIFICATION + " Notifications available - Nokia");
		} else {
			RSLog.v(TAG, PUSH_NOTIFICATION + " Notifications are unavailable");
			blnCanRegister = false;
		}
		return blnCanRegister;
	}

	/**
	 * Démarre l'enregistrement aux notifications s'il n'a pas déjà été fait.
	 * 
	 * @param myContext
	 * @throws NotificationsNotAvailable si les notifications ne sont pas supportées
	 */
	public static void register(Context myContext) throws NotificationsNotAvailable {
		RSLog.v(TAG, PUSH_NOTIFICATION + " register()");
		
		if (!isNotificationsAvailable(myContext)) {
			throw new NotificationsNotAvailable("Current phone doesn't allow notifications");
		}
		
		// Registration runs again when either the manager holds an empty id or no id was stored
		// after a successful CAM call. So an id that the CAM server never accepted gets registered
		// once more.
		if (NotificationsManager.getInstance(myContext).getRegistrationId().equals("") || !isRegistered(myContext)) {
			// May be "ERROR" when no station matches; the value is passed to the manager as it is.
			final String strSenderId = getSenderId(myContext);
			
			NotificationsManager.getInstance(myContext).register(strSenderId);
		} else {
			RSLog.v(TAG, PUSH_NOTIFICATION + " register() -> Already registered");
		}
		

	}

	/**
	 * Récupère si l'application est utilisé pour la première fois.
	 * 
	 * @param context
	 */
	public static boolean isFirstUsed(Context context) {
		// Only tests whether the key is absent. Nothing in this class writes the key, so the
		// result stays true until other code stores a value under it.
		final String strKeyFirstTime = "isFirstUsed";
		String strFirstTime = CommonData.getPreferences(context).getString(strKeyFirstTime, null);
		boolean blnFirstTime = strFirstTime == null;

		return blnFirstTime;
	}

	/**
	 * Retourne si un enregistrement Id push a déjà été fait.
	 */
	public static boolean isRegistered(Context context) {
		// Reads the key that PushIntentServiceCommon.onRegistered writes after the CAM server
		// accepts the id. Any non-null value, even an empty string, counts as registered.
		String registrationId = CommonData.getPreferences(context).getString(EXTRA_REGISTRATIONID, null);
		
		boolean blnIsRegistered = registrationId != null;
		
    	RSLog.v(TAG, PUSH_NOTIFICATION + " isRegistered() : " + blnIsRegistered);

		return blnIsRegistered;
	}

	/**
	 * Retourne l'identifiant expéditeur qui est propre à l'application et au
	 * type de push.
	 * 
	 * @param context
	 * @return L'identifiant expéditeur.
	 */
	public static String getSenderId(final Context context) {
		// Stays "ERROR" when the service is unsupported, when the device is a Nokia tablet, or
		// when no station name appears in the package.
		String senderId = "ERROR";
		// Lowercasing lets a package such as "fr.x.NRJ" still match "nrj".
		String defPackagelowerCase = context.getApplicationInfo().packageName.toLowerCase();
		
		final SupportedNotificationServices service = 
				NotificationsManager.getInstance(context).getSupportedService();
		if (service == SupportedNotificationServices.GCM) {
			// Checks run in order and the first hit wins: a package containing both "nrj" and
			// "nostalgie" gets the NRJ id.
			if (defPackagelowerCase.contains("nrj")) {
				senderId = GCM_SENDERID_NRJ;
			} else if (defPackagelowerCase.contains("cheriefm")) {
				senderId = GCM_SENDERID_CHERIEFM;
			} else if (defPackagelowerCase.contains("nostalgie")) {
				senderId = GCM_SENDERID_NOSTALGIE;
			} else if (defPackagelowerCase.contains("rireetchansons")) {
				senderId = GCM_SENDERID_RIREETCHANSONS;
			} 
		} else if (service == SupportedNotificationServices.NokiaPushNotifications) {
			// Nokia ids are handed out only when the is_smartphone boolean resource is true.
			boolean isSmartphone = context.getResources().getBoolean(R.bool.is_smartphone);
			if (isSmartphone)
			{
				if (defPackagelowerCase.contains("nrj")) {
					senderId = NOKIA_SENDERID_NRJ;
				} else if (defPackagelowerCase.contains("cheriefm")) {
					senderId = NOKIA_SENDERID_CHERIEFM;
				} else if (defPackagelowerCase.contains("nostalgie")) {
					senderId = NOKIA_SENDERID_NOSTALGIE;
				} else if (defPackagelowerCase.contains("rireetchansons")) {
					senderId = NOKIA_SENDERID_RIREETCHANSONS;
				} 
			}
			else RSLog.v(TAG, PUSH_NOTIFICATION + " getSenderId() : nokia push not implemented for tablet");
		}

		RSLog.v(TAG, PUSH_NOTIFICATION + " getSenderId() : " + senderId + ", defPackage(lowerCase): " + defPackagelowerCase);

		return senderId;
	}

	public static class NotificationsNotAvailable extends Exception {
		private static final long serialVersionUID = 6786988808642753205L;
		/**
		 * Only the int constructor sets this field. Register and unregister use the String
		 * constructor, so it stays 0 and toString prints "NotificationsNotAvailable[0]" without
		 * the message.
		 */
		private int intError;

		NotificationsNotAvailable(int intErrNo) {
			intError = intErrNo;
		}

		NotificationsNotAvailable(String strMessage) {
			super(strMessage);
		}

		@Override
		public String toString() {
			return "NotificationsNotAvailable[" + intError + "]";
		}
	}

}
