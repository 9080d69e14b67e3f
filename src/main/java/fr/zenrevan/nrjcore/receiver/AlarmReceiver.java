/*
 * Handles a scheduled alarm broadcast by turning the screen on under a wake lock and starting the
 * app's launch activity, passing the alarm's "alarmId" extra along.
 */
package fr.zenrevan.nrjcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import fr.zenrevan.nrjcore.util.RSLog;

/**
 * onReceive will be called when the Alarm received an alarm at schedualed time.
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * The TAG to be used in Android logcat message
	 */
	private static final String LOG_TAG = AlarmReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			RSLog.v(LOG_TAG, "AlarmReceiver event received");
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// These flags light the screen at full brightness when the lock is acquired and keep
			// it on briefly after release.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "alarm");
			wl.acquire();
			try {
			// If the intent has no extras, or the package has no launch intent, an exception is
			// thrown here; finally still releases the lock and the outer catch only prints the
			// trace.
			int alarmId = intent.getExtras().getInt("alarmId");
			String pkgName = context.getPackageName();	
			Intent i = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			i.putExtra("alarmId", alarmId);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			} finally {
				wl.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
