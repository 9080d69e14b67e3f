/*
 * Registers the saved alarms again when its broadcast arrives, holding a CPU-only wake lock so the
 * device cannot sleep while the alarm file is read and the alarm manager is updated.
 */
package fr.zenrevan.nrjcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import fr.zenrevan.nrjcore.activity.AlarmListActivity;
import fr.zenrevan.nrjcore.util.RSLog;

/**
 * Register alarms again if the device is rebooted
 * 
 */
public class SetAlarmOnBootReceiver extends BroadcastReceiver {
	
	/**
	 * The TAG to be used in Android logcat message
	 */
	private static final String LOG_TAG = SetAlarmOnBootReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			RSLog.v(LOG_TAG, "SetAlarmOnBootReceiver event received");
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alarm");
			wl.acquire();
			try {
				// The alarm file is loaded before alarms are set or cancelled in the manager, and
				// both calls get the application context rather than the receiver's short-lived
				// one.
				AlarmListActivity.loadAlarmFile(context.getApplicationContext());
				AlarmListActivity.setAndCancelAlarmsInManager(context.getApplicationContext());
			} finally {
				wl.release();
			}
		} catch (Exception e) {
			// Any exception from the reload is printed and otherwise swallowed, so the receiver
			// never rethrows.
			e.printStackTrace();
		}
	}
}
