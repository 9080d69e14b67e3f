/*
 * Pins an activity to its current orientation. On API 8 and later it uses the display rotation to
 * choose between the normal and reversed variant.
 */
package com.zenrevan.adshift.sdk.models;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.Surface;

@TargetApi(8)
public class LockerScreen {
	/**
	 * Lock the screen orientation of a given activity. 
	 * @param mActivity The activity to lock
	 * @param res Resources of the application
	 */
	public static void lockscreen(Activity mActivity, Resources res) {
		// Only landscape and portrait request an orientation; any other configuration value leaves
		// the activity unchanged.
		switch (res.getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// Display.getRotation is only available from API 8, so older devices get plain
			// landscape.
			if (Build.VERSION.SDK_INT < 8)
				mActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else {
				int rotation = mActivity.getWindowManager().getDefaultDisplay()
						.getRotation();
				// Rotation 0 or 90 maps to LANDSCAPE, and 180 or 270 maps to REVERSE_LANDSCAPE.
				if (rotation == Surface.ROTATION_0
						|| rotation == Surface.ROTATION_90) {
					mActivity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else{
					mActivity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (Build.VERSION.SDK_INT < 8)
				mActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else {
				int rotation = mActivity.getWindowManager().getDefaultDisplay()
						.getRotation();
				// Rotation 90 or 180 maps to REVERSE_PORTRAIT, and 0 or 270 maps to PORTRAIT.
				if (rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_180) {
					mActivity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					mActivity
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			break;
		default:
			break;
		}
	}
}
