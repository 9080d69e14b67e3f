/*
 * When the process starts, stores the application context statically, copies tab names, text
 * colours, an icon id and a tablet flag into CommonData, then starts CallServiceReceiver through
 * startService. Static methods expose that context and an activity-visibility flag.
 */
package fr.zenrevan.nrjcore;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.receiver.CallServiceReceiver;

public class NRJCoreApplication extends Application {
    private static final String TAG = NRJCoreApplication.class.getName();

    private static Context mContext;
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, so getContext returns null only before onCreate has run.
        NRJCoreApplication.mContext = this;

        Resources res = getResources();
        // Resources are found by name in the running package; getIdentifier returns 0 for a
        // missing name, and getString(0) then throws Resources.NotFoundException.
        String packageName = getApplicationInfo().packageName;

        CommonData.newsTabNameFirst  = getString(res.getIdentifier("first_news_tab_name", "string", packageName));
        CommonData.newsTabNameSecond = getString(res.getIdentifier("second_news_tab_name", "string", packageName));

        // Colours are read as text rather than as int colour values.
        CommonData.colorTextRadioSpecific = getString(res.getIdentifier("text_radio_specific", "color", packageName));
        CommonData.colorTextPrimary       = getString(res.getIdentifier("text_primary", "color", packageName));
        CommonData.colorTextSecondary     = getString(res.getIdentifier("text_secondary", "color", packageName));

        CommonData.iconResourceId = res.getIdentifier("icon", "drawable", packageName);

        CommonData.runOnTablet = res.getBoolean(R.bool.is_tablet);

        Intent intent = new Intent(this, CallServiceReceiver.class);
        startService(intent);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Nothing here calls activityResumed or activityPaused, so the flag changes only when
     * activities call them.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
