package redshift.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import redshift.tools.Cam;
import redshift.tools.objects.PushRequestId;

/**
 * Holds the one Cam of the app. Activities bind to it; when the last one unbinds the Cam session
 * is closed and the instance dropped, so the next getCamInstance opens a new session.
 */
public class CamHandlerService extends Service
{
	private static final String TAG = "CamHandlerService";

	/**
	 * Extra of a launch intent holding the id of the push notification that opened the app (the
	 * same name as the param of the PUSHNOTIFICATIONOPEN action). PushIntentServiceCommon copies
	 * the whole push payload into the launch intent, so this is the payload's key for the id.
	 */
	private static final String EXTRA_PUSH_ID = "push";

	private static Cam camInstance = null;
	private static Cam.CamListener camListener = null;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		public CamHandlerService getService()
		{
			return CamHandlerService.this;
		}
	}

	/**
	 * Builds the Cam on first call from the resources cam_application_id and cam_application_key.
	 * @return the Cam, or null when it cannot be built
	 */
	public static synchronized Cam getCamInstance(Context ctx)
	{
		if (camInstance == null) {
			try {
				Context app = ctx.getApplicationContext();
				Resources res = app.getResources();
				String pkg = app.getPackageName();
				int idApp = res.getInteger(res.getIdentifier("cam_application_id", "integer", pkg));
				String key = res.getString(res.getIdentifier("cam_application_key", "string", pkg));
				camInstance = new Cam(idApp, key, app);
			} catch (Exception e) {
				Log.w(TAG, "Cam not built: " + e);
			}
		}
		return camInstance;
	}

	public static void setCamListener(Cam.CamListener listener)
	{
		camListener = listener;
	}

	public static Cam.CamListener getCamListener()
	{
		return camListener;
	}

	/**
	 * Records the push id of an intent that opened the app, to be sent with the next CAM call.
	 */
	public static void onNewIntent(Context ctx, Intent intent)
	{
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || extras.get(EXTRA_PUSH_ID) == null) return;
		try {
			long id = Long.parseLong(String.valueOf(extras.get(EXTRA_PUSH_ID)).trim());
			Cam cam = getCamInstance(ctx);
			if (cam != null) cam.addPushRequestId(new PushRequestId(id), ctx);
		} catch (NumberFormatException e) {
			Log.w(TAG, "push id is not a number: " + extras.get(EXTRA_PUSH_ID));
		}
	}

	private static synchronized void releaseCam()
	{
		if (camInstance != null) {
			camInstance.release();
			camInstance = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The bind intent carries the extras of the activity's launch intent.
		onNewIntent(this, intent);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		releaseCam();
		return false;
	}

	@Override
	public void onDestroy()
	{
		releaseCam();
		super.onDestroy();
	}
}
