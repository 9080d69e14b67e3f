package fr.zenrevan.nrjcore.push.nokiapush;

import android.content.Context;
import android.content.Intent;

import com.nokia.push.PushBaseIntentService;

import fr.zenrevan.nrjcore.push.PushIntentServiceCommon;

/**
 * <p>
 *   This are the exported methods used by the Nokia servers
 *   to advise the client of the following events:
 * </p>
 * <ul>
 *   <li>
 *     The device has been registered on Nokia server for a given sender id
 *   </li>
 *   <li>
 *     The device has been unregister on Nokia server
 *   </li>
 *   <li>
 *     A message has been received (push notification)
 *   </li>
 *   <li>
 *     Some message(s) was pushed but has not been delivered, because too many
 *     messages was sent to this device
 *   </li>
 *   <li>
 *     A recoverable error occurred while registering or unregistering the device on the server
 *   </li>
 *   <li>
 *     A non-recoverable error occurred while registering or unregistering the device on the server
 *   </li>
 * </ul>
 * <p>
 *   Note that all the implementations are written into a Common class and this class is only used as a wrapper,
 *   thus for every method declared here, we simply call the method declared in the Common class.
 * </p>
 * 
 */
public class NokiaPushIntentService extends PushBaseIntentService {
	
	/**
	 * The TAG used for Android logcat messages
	 */
	private static final String TAG = "NokiaPushIntentService";

	/**
	 * The common implementation for a Push Notification Intent Service using the Android Nokia framework provided
	 * by Nokia.
	 */
	private PushIntentServiceCommon mImplementation;

	/**
	 * The class constructor.
	 */
    public NokiaPushIntentService() {
		// Each instance builds its own common implementation and passes this class's TAG, so log
		// lines from the Nokia path can be told apart from the GCM path.
		mImplementation = new PushIntentServiceCommon(TAG);
    }

	/**
	 * <p>
	 *   The sender id for your push notification, registered online on the
	 *   Nokia website.
	 * </p>
	 * 
	 * @param context The application context
	 * 
	 * @return The sender id for push notification
	 */
	@Override
	protected String[] getSenderIds(Context context) {
		// The sender ids come entirely from the common implementation. The Nokia and GCM services
		// therefore read them from the same place, and a change there affects both.
		return this.mImplementation.getSenderIds(context);
	}

	/**
	 * <p>
	 *   Called when your server sends a message to Nokia, and Nokia delivers it
	 *   to the device, and if it could not be delivered,  the server could
	 *   send a collapsed message. Like too much messages where sent at the same
	 *   time and the Nokia server could not deliver all of them, so only the last
	 *   message was delivered, thus when this method is called, you might wonder
	 *   what happened to the other message you just sent before ...
	 * </p>
	 * 
	 * @param context The application context
	 * @param pCollapsedMessage The number of collapsed messages (push notification)
	 */
	@Override
	protected void onDeletedMessages(Context context, int pCollapsedMessage) {
		// The collapsed-message count is passed through unchanged. The wrapper does no filtering,
		// so a count of zero reaches the common implementation too.
		this.mImplementation.onDeletedMessages(context, pCollapsedMessage);
	}
	
	/**
	 * <p>
	 *   Called when a recoverable error happen upon device registration on the Nokia server. 
	 * </p>
	 * 
	 * @param context The application context
	 * @param pErrorId The error that occured
	 * 
	 * @return The value returned by the default implementation
	 */
	@Override
	protected boolean onRecoverableError(Context context, String pErrorId) {
		
		// First call our custom implementation method
		this.mImplementation.onRecoverableError(context, pErrorId);
		
		// Then return the default implementation result
		return super.onRecoverableError(context, pErrorId);
	}

	/**
	 * <p>
	 *   Called when the device has registered with the Nokia server.
	 * </p>
	 * 
	 * @param context The application context
	 * @param pRegistrationId The given registration id
	 */
	@Override
	protected void onRegistered(Context context, String pRegistrationId) {
		// The registration id is forwarded as received. Whatever is done with it, such as storing
		// it or sending it on, happens in the common implementation.
		this.mImplementation.onRegistered(context, pRegistrationId);
	}
	
	/**
	 * <p>
	 *   Called when this device un-registers with the Nokia server.
	 * </p>
	 * 
	 * @param context The application context
	 * @param pRegistrationId The given registration id
	 */
	@Override
	protected void onUnregistered(Context context, String pRegistrationId) {
		// The id received here is passed on unchanged, so unregistration follows the same path as
		// registration.
		this.mImplementation.onUnregistered(context, pRegistrationId);
	}

	/**
	 * <p>
	 *   Called when your server sends a message to Nokia, and Nokia delivers it
	 *   to the device.
	 * </p>
	 * 
	 * @param pContext The application context
	 * @param pBundle Any additional data sent by the server and pushed to the device
	 */
	@Override
	protected void onMessage(Context pContext, Intent pBundle) {
		// pBundle is the delivered Intent, not a Bundle. The pushed fields are in its extras.
		this.mImplementation.onMessage(pContext, pBundle);
	}

	/**
	 * <p>
	 *   Called with an irrecuperable error.
	 * </p>
	 * 
	 * @param pContext The application context
	 * @param pErrorId The id of the error that occurred
	 */
	@Override
	public void onError(Context pContext, String pErrorId) {
		// This override is public while the other callbacks are protected. Code outside the
		// package can therefore call it directly.
		this.mImplementation.onError(pContext, pErrorId);
	}
}
