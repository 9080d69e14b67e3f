/*
 * Forwards each resume and pause of subclassing activities to NRJCoreApplication's static
 * activityResumed and activityPaused hooks.
 */
package fr.zenrevan.nrjcore.activity;

import android.app.Activity;

import fr.zenrevan.nrjcore.NRJCoreApplication;

public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		NRJCoreApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NRJCoreApplication.activityPaused();
	}
}
