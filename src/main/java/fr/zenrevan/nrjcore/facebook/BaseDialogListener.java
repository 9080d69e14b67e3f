/*
 * Base for Facebook dialog listeners: errors are logged as warnings and cancellation at verbose
 * level with no other effect, so a subclass needs only onComplete unless it must react to
 * failures.
 */
package fr.zenrevan.nrjcore.facebook;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import fr.zenrevan.nrjcore.util.RSLog;

/**
 * Dialog listener that only logs errors and cancellation; subclasses handle onComplete.
 */
public abstract class BaseDialogListener implements DialogListener {

	private static final String TAG = BaseDialogListener.class.getName();

	@Override
	public void onFacebookError(FacebookError e)
	{
		RSLog.w(TAG, "onFacebookError : " + e.getMessage());
	}

	@Override
	public void onError(DialogError e)
	{
		RSLog.w(TAG, "onError : " + e.getMessage());
	}

	@Override
	public void onCancel()
	{
		RSLog.v(TAG, "onCancel");
	}
}
