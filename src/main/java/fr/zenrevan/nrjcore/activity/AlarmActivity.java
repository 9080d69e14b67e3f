/*
 * Shows a clock screen and a sleep timer. While the activity is resumed, a background thread reads
 * the time every 200 ms and posts work to the main-thread handler: it swaps the digit and weekday
 * images, and it blinks the separators whenever the last seconds digit changes. Launched with an
 * alarmId extra, the screen shows stop and relaunch buttons, and relaunch schedules a snooze
 * through AlarmManager. The sleep timer runs on a static thread that outlives activity instances
 * and counts a class-locked minute counter down to zero, then broadcasts a local stop-playing
 * intent. Each new instance hands its own handler to that thread in onCreate and withdraws it in
 * onDestroy.
 */
package fr.zenrevan.nrjcore.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import fr.zenrevan.nrjcore.NRJCoreApplication;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Alarme;
import fr.zenrevan.nrjcore.receiver.AlarmReceiver;
import fr.zenrevan.nrjcore.util.RSLog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.annotation.concurrent.GuardedBy;

public class AlarmActivity extends FragmentActivity {
    private static final String LOG_TAG = AlarmActivity.class.getName();

    /**
     * Message codes handled by MyHandler; the clock thread sends the first one and TimerRunnable
     * sends the other two.
     */
    private static final int TOGGLE_SEPARATORS = 0;
    private static final int SET_TIMER_TEXT_VIEW = 1;
    private static final int RESET_TIMER_UI = 2;

    /**
     * Preference key for the last chosen timer length in minutes; the picker falls back to 30 when
     * nothing is stored.
     */
    private static final String TIMER_MINUTES_KEY = "timer_minutes_key";
    private static final int DEFAULT_TIMER_MINUTES = 30;
    /**
     * Read and written only through the three static synchronized accessors below, which all lock
     * AlarmActivity.class.
     */
    @GuardedBy("AlarmActivity.class")
    private static int sTimerMinutesRemaining;

    /**
     * Static so a running timer survives activity recreation; initUI checks isAlive() to restore
     * the timer label and toggle.
     */
    private static Thread sTimerThread;

    /**
     * Volatile so that clearing it from the main thread is seen by the timer loop.
     */
    private static volatile boolean sTimerOn;

    private static TimerRunnable sTimerRunnable;


    /**
     * Id taken from the launching intent, with 0 meaning the activity was not opened by an alarm;
     * the relaunch button reads it to find the alarm to snooze.
     */
    private static int alarmId = 0;
    /**
     * Cleared by both the stop and relaunch buttons.
     */
    public static boolean alarmOn = false;

    private ImageView mNum0, mNum1, mNum2, mNum3, mNum4, mNum5, mDay0, mDay1, mDay2, mDay3, mDay4, mDay5, mDay6;
    private ToggleButton mToggleButtonTimer;
    private TextView mTimerTextView;
    private Handler mHandler;
    /**
     * Index i matches character i of the "HHmmss" string: positions 0-3 are the hours and minutes
     * digits, positions 4-5 the seconds digits.
     */
    ImageView[] numbers;
    /**
     * Index 0 pairs with the first entries of daysOn/daysOff; UpdateUI maps Monday to 0 and Sunday
     * to 6.
     */
    ImageView[] days;
    /**
     * The clock loop runs only while the current thread equals this field, so setting it to null
     * ends the loop.
     */
    private volatile Thread updateUIThread;

    /**
     * Digit drawables indexed by the digit value 0..9: big ones for hours and minutes, small ones
     * for seconds, vertical ones in portrait.
     */
    final int[] smallVerticalNums = {R.drawable.num_small_v_0, R.drawable.num_small_v_1, R.drawable.num_small_v_2, R.drawable.num_small_v_3, R.drawable.num_small_v_4, R.drawable.num_small_v_5, R.drawable.num_small_v_6, R.drawable.num_small_v_7, R.drawable.num_small_v_8, R.drawable.num_small_v_9};
    final int[] bigVerticalNums = {R.drawable.num_big_v_0, R.drawable.num_big_v_1, R.drawable.num_big_v_2, R.drawable.num_big_v_3, R.drawable.num_big_v_4, R.drawable.num_big_v_5, R.drawable.num_big_v_6, R.drawable.num_big_v_7, R.drawable.num_big_v_8, R.drawable.num_big_v_9};
    final int[] smallHorizontalNums = {R.drawable.num_small_h_0, R.drawable.num_small_h_1, R.drawable.num_small_h_2, R.drawable.num_small_h_3, R.drawable.num_small_h_4, R.drawable.num_small_h_5, R.drawable.num_small_h_6, R.drawable.num_small_h_7, R.drawable.num_small_h_8, R.drawable.num_small_h_9};
    final int[] bigHorizontalNums = {R.drawable.num_big_h_0, R.drawable.num_big_h_1, R.drawable.num_big_h_2, R.drawable.num_big_h_3, R.drawable.num_big_h_4, R.drawable.num_big_h_5, R.drawable.num_big_h_6, R.drawable.num_big_h_7, R.drawable.num_big_h_8, R.drawable.num_big_h_9};
    final int[] daysOn = {R.drawable.days_lun_on, R.drawable.days_mar_on, R.drawable.days_mer_on, R.drawable.days_jeu_on, R.drawable.days_ven_on, R.drawable.days_sam_on, R.drawable.days_dim_on};
    final int[] daysOff = {R.drawable.days_lun_off, R.drawable.days_mar_off, R.drawable.days_mer_off, R.drawable.days_jeu_off, R.drawable.days_ven_off, R.drawable.days_sam_off, R.drawable.days_dim_off};


    /**
     * Tracks whether the two separators are visible; it is flipped only on the main thread inside
     * MyHandler.
     */
    private boolean separatorOn = true;

    /**
     * Static, holding a weak reference, so queued messages and the static timer thread do not keep
     * a destroyed activity alive; messages are dropped once the activity is finishing or
     * collected.
     */
    private static final class MyHandler extends Handler {
        private final WeakReference<AlarmActivity> mAlarmActivityRef;

        MyHandler(final AlarmActivity alarmActivity) {
            mAlarmActivityRef = new WeakReference<>(alarmActivity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final AlarmActivity activity = mAlarmActivityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case TOGGLE_SEPARATORS:
                        // This runs each time the last seconds digit changes, so the separators
                        // are shown for one second and hidden for the next.
                        if (activity.separatorOn) {
                            activity.findViewById(R.id.imageview_alarm_sep_1).setVisibility(View.INVISIBLE);
                            activity.findViewById(R.id.imageview_alarm_sep_0).setVisibility(View.INVISIBLE);
                            activity.separatorOn = false;
                        } else {
                            activity.findViewById(R.id.imageview_alarm_sep_1).setVisibility(View.VISIBLE);
                            activity.findViewById(R.id.imageview_alarm_sep_0).setVisibility(View.VISIBLE);
                            activity.separatorOn = true;
                        }
                        break;
                    case SET_TIMER_TEXT_VIEW:
                        // arg1 carries the minutes remaining, as sent by TimerRunnable.
                        activity.setTimerTextView(msg.arg1);
                        break;
                    // Sent once when the countdown reaches zero, returning the label and toggle to
                    // the off state.
                    case RESET_TIMER_UI:
                        activity.mTimerTextView.setText(R.string.timer_off);
                        activity.mTimerTextView.setTextColor(Color.WHITE);
                        activity.mToggleButtonTimer.setChecked(false);
                        break;
                }
            }
        }
    }

    /**
     * initUI must fill the view fields before the arrays below copy them; the clock thread itself
     * starts later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RSLog.v(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm);

        initUI();
        numbers = new ImageView[6];
        numbers[0] = mNum0;
        numbers[1] = mNum1;
        numbers[2] = mNum2;
        numbers[3] = mNum3;
        numbers[4] = mNum4;
        numbers[5] = mNum5;

        days = new ImageView[7];
        days[0] = mDay0;
        days[1] = mDay1;
        days[2] = mDay2;
        days[3] = mDay3;
        days[4] = mDay4;
        days[5] = mDay5;
        days[6] = mDay6;

        // The handler must exist before onResume starts the clock thread. If a timer survives from
        // an earlier instance, its updates are redirected to this one.
        mHandler = new MyHandler(this);
        if (sTimerRunnable != null) {
            sTimerRunnable.setHandler(mHandler);
        }

        //if we come from the alarm receiver we have a extra
        alarmId = getIntent().getIntExtra("alarmId", 0);
        try {
            // Alarm launch: the stop/relaunch pair replaces the settings button.
            if (alarmId != 0) {

                RSLog.v(LOG_TAG, "alarmId = " + alarmId);
                Alarme alarme = CommonData.getAlarmById(alarmId);
                RSLog.v(LOG_TAG, "repetition = " + alarme.repetition);
                // A one-shot alarm with no repeat days is switched off and the alarm list is
                // saved.
                if (alarme.days.size() == 0) { //no repeat days: deactivate alarm
                    alarme.isActivated = false;
                    AlarmListActivity.saveAlarmFile(this);
                }
                findViewById(R.id.linear_layout_alarm_stop_relaunch).setVisibility(View.VISIBLE);
                findViewById(R.id.button_alarm_settings).setVisibility(View.INVISIBLE);
                // repetition is the snooze length in minutes, added to the current time on
                // relaunch; a value of 0 hides the relaunch button.
                if (alarme.repetition == 0)
                    findViewById(R.id.button_alarm_relaunch).setVisibility(View.GONE);
                else {
                    findViewById(R.id.button_alarm_relaunch).setVisibility(View.VISIBLE);
                }
            }
        } catch (NullPointerException e) {
            //the extra may be here but have no corresponding alarm
        }
    }

    private void initUI() {
        RSLog.v(LOG_TAG, "initUI");
        // On tablets the screen is locked to landscape, so the horizontal digit drawables are
        // used.
        if (CommonData.runOnTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mNum0 = (ImageView) findViewById(R.id.imageview_alarm_num_0);
        mNum1 = (ImageView) findViewById(R.id.imageview_alarm_num_1);
        mNum2 = (ImageView) findViewById(R.id.imageview_alarm_num_2);
        mNum3 = (ImageView) findViewById(R.id.imageview_alarm_num_3);
        mNum4 = (ImageView) findViewById(R.id.imageview_alarm_num_4);
        mNum5 = (ImageView) findViewById(R.id.imageview_alarm_num_5);
        mDay0 = (ImageView) findViewById(R.id.imageview_alarm_day_0);
        mDay1 = (ImageView) findViewById(R.id.imageview_alarm_day_1);
        mDay2 = (ImageView) findViewById(R.id.imageview_alarm_day_2);
        mDay3 = (ImageView) findViewById(R.id.imageview_alarm_day_3);
        mDay4 = (ImageView) findViewById(R.id.imageview_alarm_day_4);
        mDay5 = (ImageView) findViewById(R.id.imageview_alarm_day_5);
        mDay6 = (ImageView) findViewById(R.id.imageview_alarm_day_6);
        mToggleButtonTimer = (ToggleButton) findViewById(R.id.toggle_button_timer);
        mTimerTextView = (TextView) findViewById(R.id.text_view_timer);

        // Restores the running-timer look after recreation; the toggle and label otherwise start
        // in the off state.
        if (sTimerThread != null && sTimerThread.isAlive() && sTimerOn) {
            setTimerTextView(getTimerMinutesRemaining());
            mTimerTextView.setTextColor(Color.GRAY);
            mToggleButtonTimer.setChecked(true);
        } else {
            mTimerTextView.setText(R.string.timer_off);
            mTimerTextView.setTextColor(Color.WHITE);
            mToggleButtonTimer.setChecked(false);
        }
    }

    /**
     * Synchronized with stopUpdateUIThread and only creates a thread when none is set, so repeated
     * onResume calls do not start duplicates.
     */
    public synchronized void startUpdateUIThread() {
        if (updateUIThread == null) {
            updateUIThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives six digits, for example 14:07:39 becomes "140739", each of which
                    // drives numbers[i].
                    SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
                    int num = 0;
                    int sec = 0;
                    int day = 0;
                    int oldSec = 0;
                    Date currentDate = null;
                    String currentDateString = "";
                    while (Thread.currentThread() == updateUIThread) {
                        currentDate = new Date();
                        currentDateString = formatter.format(currentDate);

                        // last digit of the seconds
                        sec = Integer.valueOf(currentDateString.substring(5, 6));

                        // With polling every 200 ms each change is caught once, so the separators
                        // toggle about once a second; because oldSec starts at 0, no toggle is
                        // sent on a first pass whose seconds end in 0.
                        if (oldSec != sec) {
                            mHandler.sendEmptyMessage(TOGGLE_SEPARATORS);
                            oldSec = sec;
                            //we don't care, we just toggle
                        }

                        //day of week

                        Calendar cal = Calendar.getInstance();
                        // Calendar returns 1 for Sunday through 7 for Saturday; UpdateUI converts
                        // this to the array index.
                        day = cal.get(Calendar.DAY_OF_WEEK);

                        for (int i = 0; i < currentDateString.length(); i++) {

                            num = Integer.valueOf(currentDateString.substring(i, i + 1));

                            // Six runnables are posted on every pass, so the views are only ever
                            // touched on the main thread.
                            mHandler.post(new UpdateUI(i, num, day));

                        }
                        try {
                            // The interrupt from stopUpdateUIThread cuts this sleep short; the
                            // loop then exits because the field no longer holds this thread.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
            updateUIThread.start();
        }
    }

    /**
     * Carries one digit position (0-5), its value (0-9) and the Calendar weekday to the main
     * thread.
     */
    private class UpdateUI implements Runnable {
        private final int i;
        private final int num;
        private final int day;

        public UpdateUI(int i, int num, int day) {
            this.i = i;
            this.num = num;
            this.day = day;
        }

        public void run() {
            // This loop variable shadows the field i. Every run redraws all seven weekday images.
            for (int i = 0; i < days.length; i++) {
                // For example, Sunday 1 gives (1+5)%7 = 6, Monday 2 gives 0 and Saturday 7 gives
                // 5.
                if (i == ((day + 5) % 7)) { //day of week is 1..7 (sunday..saturday)
                    days[i].setImageResource(daysOn[i]);
                } else {

                    days[i].setImageResource(daysOff[i]);
                }
            }
            // The orientation is read on each run, so digits switch between vertical and
            // horizontal images as soon as the configuration changes.
            if (i < 4) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    numbers[i].setImageResource(bigVerticalNums[num]);
                else
                    numbers[i].setImageResource(bigHorizontalNums[num]);
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    numbers[i].setImageResource(smallVerticalNums[num]);
                else
                    numbers[i].setImageResource(smallHorizontalNums[num]);
            }
        }
    }

    /**
     * Nulls the field before interrupting, so the loop condition fails even when the interrupt
     * arrives outside the sleep; the local copy keeps a reference to the thread being stopped.
     */
    public synchronized void stopUpdateUIThread() {
        if (updateUIThread != null) {
            Thread moribund = updateUIThread;
            updateUIThread = null;
            moribund.interrupt();
        }
    }

    /**
     * Tracking calls are wrapped so that any exception is only printed and the clock still starts.
     */
    @Override
    protected void onResume() {

        RSLog.v(LOG_TAG, "onResume");
        super.onResume();
        NRJCoreApplication.activityResumed();
        try {
            AppService.performNav(AlarmActivity.this, "Réveil");
            Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("reveil");
            AppService.performXiti(tags.get("reveil") + tags.get("reveil_home"), tags.get("xtn2"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        startUpdateUIThread();
        // nextAlarmeId is read right after this call; a value of 0 shows the off indicator and an
        // empty name.
        AlarmListActivity.setAndCancelAlarmsInManager(AlarmActivity.this);
        int nextAlarmId = AlarmListActivity.nextAlarmeId;

        Resources res = getResources();

        if (nextAlarmId != 0) {
            ((ImageView) findViewById(R.id.imageview_alarm_indicator)).setImageDrawable(res.getDrawable(R.drawable.picto_alarm_on));
            Alarme nextAlarme = CommonData.getAlarmById(nextAlarmId);
            ((TextView) findViewById(R.id.textview_alarm_name)).setText(nextAlarme.getFormattedDate() + " " + nextAlarme.name);

        } else {
            ((ImageView) findViewById(R.id.imageview_alarm_indicator)).setImageDrawable(res.getDrawable(R.drawable.picto_alarm_off));
            ((TextView) findViewById(R.id.textview_alarm_name)).setText("");
        }
    }

    /**
     * Withdrawing the handler means a surviving timer posts nothing to this dead instance; the
     * next onCreate registers its own handler.
     */
    @Override
    protected void onDestroy() {
        RSLog.v(LOG_TAG, "onDestroy");
        super.onDestroy();
        stopUpdateUIThread();
        if (sTimerRunnable != null) {
            sTimerRunnable.unregisterHandler();
        }
    }

    /**
     * The clock thread stops while the screen is hidden and is restarted by onResume.
     */
    @Override
    protected void onPause() {

        RSLog.v(LOG_TAG, "onPause");
        super.onPause();
        NRJCoreApplication.activityPaused();
        stopUpdateUIThread();
    }

    public void onClickAlarmSettings(View view) {
        RSLog.v(LOG_TAG, "onClickAlarmSettings");
        Intent i = new Intent(this, AlarmListActivity.class);
        i.putExtra("activityType", "alarmList");
        startActivity(i);
    }

    /**
     * Stops playback, hides the alarm buttons and sets the intent extra to 0, so a recreated
     * activity reading the same intent does not show them again.
     */
    public void onClickButtonAlarmRelaunch(View view) {
        RSLog.v(LOG_TAG, "onClickButtonAlarmRelaunch");

        CommonData.getPlayer().stop();
        RadiosActivity.testIfPlaying = false;
        alarmOn = false;
        findViewById(R.id.linear_layout_alarm_stop_relaunch).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_alarm_settings).setVisibility(View.VISIBLE);
        getIntent().putExtra("alarmId", 0);

        Alarme alarme = CommonData.getAlarmById(alarmId);
        // The snooze time is now plus repetition minutes, for example 7:00 with repetition 10
        // gives 7:10.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MINUTE, alarme.repetition);
        Intent intent = new Intent(AlarmActivity.this, AlarmReceiver.class);
        intent.putExtra("alarmId", alarme.id);
        // The alarm id is used as the request code and FLAG_UPDATE_CURRENT is set, so a later
        // snooze for the same alarm reuses and updates the same pending broadcast.
        PendingIntent sender = PendingIntent.getBroadcast(AlarmActivity.this, alarme.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    /**
     * Same as relaunch but without scheduling a snooze.
     */
    public void onClickButtonAlarmStop(View view) {
        RSLog.v(LOG_TAG, "onClickButtonAlarmStop");
        CommonData.getPlayer().stop();
        RadiosActivity.testIfPlaying = false;
        alarmOn = false;
        findViewById(R.id.linear_layout_alarm_stop_relaunch).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_alarm_settings).setVisibility(View.VISIBLE);
        getIntent().putExtra("alarmId", 0);

    }

    /**
     * Each loop reports the remaining minutes, sleeps one minute, then decrements. For example, 2
     * minutes shows 2, then 1, and then reaches 0, broadcasts the stop, and resets the UI about
     * two minutes after the start.
     */
    private static final class TimerRunnable implements Runnable {
        /**
         * Volatile because activity instances swap it from the main thread while this thread reads
         * it.
         */
        private volatile Handler mHandler;

        public void run() {
            sTimerOn = true;
            while (sTimerOn) {
                if (getTimerMinutesRemaining() == 0) {
                    LocalBroadcastManager.getInstance(NRJCoreApplication.getContext()).sendBroadcast(new Intent("fr.zenrevan.nrjcore.activity.RadiosActivity.STOP_PLAYING"));
                    // The handler is copied to a local first, so an unregisterHandler call between
                    // the null check and the send cannot cause a null dereference.
                    final Handler resetHandler = mHandler;
                    if (resetHandler != null) {
                        resetHandler.sendEmptyMessage(RESET_TIMER_UI);
                    }
                    sTimerOn = false;
                    break;
                }
                final Handler handler = mHandler;
                if (handler != null) {
                    final Message msg = handler.obtainMessage(SET_TIMER_TEXT_VIEW, getTimerMinutesRemaining(), 0);
                    handler.sendMessage(msg);
                }
                try {
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // keep the interrupt flag so the check below ends this thread
                    Thread.currentThread().interrupt();
                }
                // This break ends the thread when the toggle is switched off or startTimerThread
                // replaces it, before the counter is decremented.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                decrementTimerMinutesRemaining();
            }
        }

        void setHandler(final Handler handler) {
            mHandler = handler;
        }

        void unregisterHandler() {
            mHandler = null;
        }
    }

    private static synchronized int getTimerMinutesRemaining() {
        return sTimerMinutesRemaining;
    }

    private static synchronized void setTimerMinutesRemaining(final int minutesRemaining) {
        sTimerMinutesRemaining = minutesRemaining;
    }

    private static synchronized void decrementTimerMinutesRemaining() {
        --sTimerMinutesRemaining;
    }

    /**
     * The button is unchecked right away below and only rechecked by the picker's OK button, so
     * cancelling the picker leaves the timer shown as off.
     */
    public void onClickToggleButtonTimer(final View view) {
        if (((ToggleButton) view).isChecked()) {
            new TimePickerFragment().show(getSupportFragmentManager(), "timePicker");
        } else {
            if (sTimerThread != null && sTimerThread.isAlive()) {
                // The flag is cleared before the interrupt so the loop stops whether the thread is
                // sleeping or not.
                sTimerOn = false;
                sTimerThread.interrupt();
            }
            mTimerTextView.setText(R.string.timer_off);
            mTimerTextView.setTextColor(Color.WHITE);
        }
        mToggleButtonTimer.setChecked(false);
    }

    public static class TimePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlarmActivity activity = (AlarmActivity) getActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final TimePicker timePicker = new TimePicker(getActivity());
            timePicker.setIs24HourView(true);
            // Stored as a long and cast back to int; for example 90 opens the picker at 1:30.
            final int timerMinutes = (int) CommonData.getPreferences(activity).getLong(TIMER_MINUTES_KEY, DEFAULT_TIMER_MINUTES);
            timePicker.setCurrentHour(timerMinutes / 60);
            timePicker.setCurrentMinute(timerMinutes % 60);
            builder.setView(timePicker)
                    .setTitle(R.string.timer_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // For example, 1:30 gives 90 minutes, which is saved as the new
                            // default before the thread starts. Picking 0:00 makes the thread stop
                            // and broadcast on its first check.
                            final int minutes = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
                            CommonData.getPreferences(activity).putLong(TIMER_MINUTES_KEY, minutes);
                            activity.startTimerThread(minutes);
                            activity.mToggleButtonTimer.setChecked(true);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
            return builder.create();
        }
    }

    /**
     * Fills the "%@" placeholder of the timer_on string: 90 gives "1 h 30 mn", 60 gives "1 h ", 45
     * gives "45 mn" and 0 gives an empty time.
     */
    private void setTimerTextView(final int timerMinutes) {
        final int hours = timerMinutes / 60;
        final int minutes = timerMinutes % 60;
        String text = getString(R.string.timer_on);
        String time = "";
        if (minutes != 0) {
            time = minutes + " mn";
        }
        if (hours != 0) {
            time = hours + " h " + time;
        }
        text = text.replaceFirst("%@", time);
        mTimerTextView.setText(text);
        mTimerTextView.setTextColor(Color.GRAY);
    }

    /**
     * The old thread is interrupted so it exits at its interrupt check. The counter is set before
     * the new thread starts, so that thread's first report already shows the new value.
     */
    private void startTimerThread(final int minutes) {
        if (sTimerThread != null && sTimerThread.isAlive()) {
            sTimerThread.interrupt();
        }
        setTimerMinutesRemaining(minutes);
        sTimerRunnable = new TimerRunnable();
        sTimerRunnable.setHandler(mHandler);
        sTimerThread = new Thread(sTimerRunnable);
        sTimerThread.start();
    }
}
