/*
 * Tells the Nokia push broadcast receiver which intent service handles push events, naming
 * NokiaPushIntentService so registration, message and error events reach its shared common
 * implementation.
 */
package fr.zenrevan.nrjcore.receiver;

import android.content.Context;

import com.nokia.push.PushBroadcastReceiver;

import fr.zenrevan.nrjcore.push.nokiapush.NokiaPushIntentService;
import fr.zenrevan.nrjcore.util.RSLog;

/**
 * @see fr.zenrevan.nrjcore.receiver.MyGCMBroadcastReceiver
 */
public class MyNokiaBroadcastReceiver extends PushBroadcastReceiver {
	
	/**
	 * @see fr.zenrevan.nrjcore.receiver.MyGCMBroadcastReceiver#TAG
	 */
	private final String TAG = MyNokiaBroadcastReceiver.class.getName();

	/**
	 * @see fr.zenrevan.nrjcore.receiver.MyGCMBroadcastReceiver#getGCMIntentServiceClassName(Context)
	 */
	@Override
	protected String getPushIntentServiceClassName(Context context) {

		// Returns the fully qualified name of the Nokia service class, logged at verbose level on
		// every call.
		String className = NokiaPushIntentService.class.getName();
		RSLog.v(TAG, "PUSH NOTIFICATION : getGCMIntentServiceClassName() -> return : " + className);
		return className;
	}
}
