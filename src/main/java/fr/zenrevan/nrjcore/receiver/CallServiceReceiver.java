package fr.zenrevan.nrjcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.util.RSLog;

/**
 * Listens to the call state and stops the player, if available (!= null), when the phone
 * rings or a call is taken.
 * 
 */
public class CallServiceReceiver extends BroadcastReceiver {

	// Telephony manager
	TelephonyManager telephony;

	// Single listener shared by every receiver instance
	private static MyPhoneStateListener phoneListener;

	@Override
	public void onReceive(Context c, Intent i) {
		// The same listener is reused on every broadcast, so registering again does not add another one.
		if (phoneListener == null) {
			phoneListener = new MyPhoneStateListener();
		}
		telephony = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * BroadcastReceiver has no onDestroy callback, so this runs only when called explicitly. The
	 * telephony field is set only by onReceive.
	 */
	public void onDestroy(){
		telephony.listen(null, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * phoneRinging is static. It is shared by every listener instance and can be read without any
	 * receiver.
	 */
	public static class MyPhoneStateListener extends PhoneStateListener {
		
		/**
		 * <p>
		 *   The StringTag for this class used by Android logcat
		 * </p>
		 */
		private final String TAG = MyPhoneStateListener.class.getName();
		
		/**
		 * <p>
		 *   Indicates if a phone ring has been detected, this according to
		 *   the logic inside the onCallStateChanged method.
		 * </p>
		 */
		public static Boolean phoneRinging = false;

		/**
		 * <p>
		 *   In Android, telephony state events returns three states.
		 * </p>
		 * <ul>
		 *   <li><code>TelephonyManager.CALL_STATE_IDLE</code></li>
		 *   <li><code>TelephonyManager.CALL_STATE_RINGING</code></li>
		 *   <li><code>TelephonyManager.CALL_STATE_OFFHOOK</code></li>
		 * <ul>
		 * <p>
		 *   If CALL_STATE_RINGING, stop the player and set phoneRinging to true,
		 *   if CALL_STATE_OFFHOOK, stop the player and set phoneRinging to false,
		 *   if CALL_STATE_IDLE, set phoneRinging to false.
		 * </p>
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// States other than these three leave phoneRinging unchanged. IDLE only clears the
			// flag and does not restart playback.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				RSLog.d(TAG, "MyPhoneStateListener - IDLE");
				phoneRinging = false;
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				RSLog.d(TAG, "MyPhoneStateListener - RINGING");
				stopAnyPlay();
				phoneRinging = true;
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				RSLog.d(TAG, "MyPhoneStateListener - OFFHOOK");
				stopAnyPlay();
				phoneRinging = false;
				break;

			}
		}

		/**
		 * Stop any player playing
		 */
		private void stopAnyPlay() {
			// Check if player isnt null and stop it
			if (RadiosActivity.mPlayer != null) {
				// mPlayer is a static field of RadiosActivity, so playback is stopped even when
				// that activity is not in front.
				RadiosActivity.mPlayer.stop();
			}
		}

	}
}
