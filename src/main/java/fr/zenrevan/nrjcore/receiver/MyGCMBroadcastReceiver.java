package fr.zenrevan.nrjcore.receiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import fr.zenrevan.nrjcore.push.gcm.GCMPushIntentService;
import fr.zenrevan.nrjcore.util.RSLog;

/**
 * <p>
 * GCMIntentService must have a unique class name within your application and
 * that class must extend GCMBaseIntentService.
 * </p>
 * 
 */
public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {
	
	/**
	 * <p>
	 *   The StringTag for this class used by Android logcat
	 * </p>
	 */
	private final String TAG = MyGCMBroadcastReceiver.class.getName();

	/**
	 * <p>
	 *   Return the App-specific class name (such as GCMIntentService ) that is
	 *   used as the Push Intent service name. Thus this Intent must extend
	 *   the GCMBaseIntentService.
	 * </p>
	 * <p>
	 *   Used when extending GCMBroadcastReceiver.
	 * </p>
	 * 
	 * @param context The application context
	 * 
	 * @return The class name of the extending GCMBaseIntentService class
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {

		// The base receiver starts the push service by this name, so it must name the service
		// class declared in the manifest. Using the class literal keeps the name correct after a
		// rename.
		String className = GCMPushIntentService.class.getName();
		RSLog.v(TAG, "PUSH NOTIFICATION : getGCMIntentServiceClassName() -> return : " + className);
		return className;
	}
}
