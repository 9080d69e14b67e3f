/*
 * Starts the shared core tab activity, then starts Crashlytics crash reporting once that base
 * setup has run.
 */
package fr.zenrevan.NRJTab;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import fr.zenrevan.nrjcore.activity.MainTabActivity;

public class LauncherActivity extends MainTabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crashlytics.start(this);

	}
}
