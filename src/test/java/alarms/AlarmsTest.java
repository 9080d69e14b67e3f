/*
 * Drives the alarm screens through Robolectric activity controllers. After a click starts an
 * activity, open reads the recorded intent, checks its class and builds that activity. back
 * finishes a screen and resumes the one beneath it. State is read from the list rows' texts and
 * from alarms(), which turns every alarm on the shadow AlarmManager into a sorted "day HH:mm[
 * weekly]" string. fire fires the shadow alarms of an id and returns the activity start they
 * cause. alarmFile seeds alarmes.json before a start, and boot sends BOOT_COMPLETED.
 */
package alarms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import fr.zenrevan.NRJTab.LauncherActivity;
import fr.zenrevan.nrjcore.NRJCoreApplication;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.AlarmActivity;
import fr.zenrevan.nrjcore.activity.AlarmListActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import host.App;
import stubserver.Server;

/**
 * Alarms from the app's start: set, list, edit, switch off, delete; firing (AlarmReceiver, the
 * alarm screen, radio or jingle, Stop); re-armed at boot; the sleep timer. The AlarmManager is
 * Robolectric's, whose scheduled alarms the tests read and fire.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AlarmsTest
{
	@After
	public void stop()
	{
		Server.stop();
	}

	/**
	 * Alarm button, list, add (time, radio), days added to it, edit with Cancel, edit with Save, switch off and
	 * on, delete: the list and the AlarmManager entries follow each step.
	 */
	@Test
	public void createEditSwitchOffDelete() throws Exception
	{
		// The alarm screen is reached from the launcher's reveil button, and its settings button
		// opens the list. Each open takes the next started intent, so the calls must follow the
		// clicks in this order.
		AlarmActivity alarm = openAlarmScreen(App.start(App.data())).get();
		alarm.findViewById(R.id.button_alarm_settings).performClick();
		ActivityController<AlarmListActivity> list = open(AlarmListActivity.class);

		list.get().findViewById(R.id.button_alarm_add).performClick();
		ActivityController<AlarmListActivity> details = open(AlarmListActivity.class);
		// In the details list, position 0 opens the time dialog and 2 opens the days. Position 1
		// opens a choice list, and clickOnItem(1) there is what later makes Radio Deux show on the
		// edit screen.
		setTime(details, 7, 30);
		item(details, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		back(details, R.id.button_alarm_save, list);
		// With no days chosen there is exactly one scheduled entry and it has no repeat interval,
		// so it lacks the weekly suffix.
		assertEquals("one-shot", 1, alarms().size());
		assertFalse(alarms().get(0).endsWith("weekly"));

		ListView rows = (ListView) list.get().findViewById(R.id.listview_alarm_list);
		shadowOf(rows).performItemClick(0);
		details = open(AlarmListActivity.class);
		// Day indices 0 and 2 give one weekly entry each, Mon and Wed. The row summarises them as
		// Lun., Mer.
		toggleDays(details, 0, 2);
		back(details, R.id.button_alarm_save, list);
		assertEquals(Arrays.asList("07:30", "Alarme", "Lun., Mer."), rows(list));
		assertEquals(Arrays.asList("Mon 07:30 weekly", "Wed 07:30 weekly"), alarms());

		shadowOf(rows).performItemClick(0);
		details = open(AlarmListActivity.class);
		assertTrue(App.texts(details.get().getWindow().getDecorView()).contains("Radio Deux"));
		setTime(details, 8, 0);
		toggleDays(details, 4);
		// Cancel discards both the new 08:00 time and the added day: the row still reads 07:30
		// with Lun., Mer.
		back(details, R.id.button_alarm_cancel, list);
		assertEquals(Arrays.asList("07:30", "Alarme", "Lun., Mer."), rows(list));

		shadowOf(rows).performItemClick(0);
		details = open(AlarmListActivity.class);
		// Clicking index 2 again unchecks Wednesday, leaving one weekly entry.
		toggleDays(details, 2);
		back(details, R.id.button_alarm_save, list);
		assertEquals(Arrays.asList("07:30", "Alarme", "Lun."), rows(list));
		assertEquals(Arrays.asList("Mon 07:30 weekly"), alarms());

		// The row's check box removes every scheduled entry of the alarm when switched off and
		// schedules them again when switched on.
		View onOff = rows.getChildAt(0).findViewById(R.id.check_box_alarm_list);
		onOff.performClick();
		assertEquals(Arrays.asList(), alarms());
		onOff.performClick();
		assertEquals(Arrays.asList("Mon 07:30 weekly"), alarms());

		// The long-click listener is called directly. The positive button of the confirmation
		// dialog then deletes both the row and its schedule.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		App.run(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.run(100);
		assertEquals(Arrays.asList(), rows(list));
		assertEquals(Arrays.asList(), alarms());
	}

	/**
	 * A one-shot alarm on Radio Deux fires while the app runs: AlarmReceiver hands the alarm id to
	 * the app, which opens the alarm screen and plays the radio without the preroll ad; Stop ends it.
	 */
	@Test
	public void alarmFiresPlaysRadioAndStops() throws Exception
	{
		// An empty days field makes this a one-shot alarm. radioId 2 matches the idProgLive
		// checked once it fires.
		alarmFile("{\"name\":\"Debout\",\"id\":\"1000\",\"isActivated\":\"true\",\"days\":\"\",\"radioId\":\"2\",\"date\":\"07:30\",\"repetition\":\"5\"}");
		Server.start(App.data());
		// The controller is kept so the alarm's intent can be delivered with newIntent, as to an
		// app that is already running.
		ActivityController<LauncherActivity> main = Robolectric.buildActivity(LauncherActivity.class).setup();
		assertTrue(App.until(30000, App::playing));
		assertTrue(alarms().toString(), alarms().size() == 1 && alarms().get(0).endsWith(" 07:30"));
		assertTrue("the start plays after the preroll", prerollLogged());
		// The normal start is expected to log launchPreroll. Clearing the log here lets the later
		// check show that the alarm start did not log it.
		ShadowLog.clear();

		Intent launch = fire(1000);
		// The started intent carries the id as the alarmId extra. The default of 0 would mean the
		// extra is missing.
		assertEquals(1000, launch.getIntExtra("alarmId", 0));
		main.newIntent(launch);
		AlarmActivity alarm = open(AlarmActivity.class).get();
		assertTrue(App.until(20000, () -> CommonData.getCurrentRadio().idProgLive == 2 && CommonData.getPlayer().isPlaying()));
		assertFalse(prerollLogged());
		assertTrue(alarm.findViewById(R.id.button_alarm_stop).isShown() && alarm.findViewById(R.id.button_alarm_relaunch).isShown());
		// While ringing, stop and relaunch are shown and settings is hidden. After Stop the
		// reverse must hold.
		assertFalse(alarm.findViewById(R.id.button_alarm_settings).isShown());

		alarm.findViewById(R.id.button_alarm_stop).performClick();
		App.run(500);
		assertFalse(CommonData.getPlayer().isPlaying());
		assertFalse(alarm.findViewById(R.id.button_alarm_stop).isShown());
		assertTrue(alarm.findViewById(R.id.button_alarm_settings).isShown());
	}

	/**
	 * Looks only at log entries captured since the last ShadowLog.clear, so it reports preroll
	 * calls of the current phase only.
	 */
	private static boolean prerollLogged()
	{
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			if (l.msg != null && l.msg.contains("launchPreroll"))
				return true;
		return false;
	}

	/** An alarm on a radio whose stream does not answer rings the alarm jingle instead. */
	@Test
	public void alarmOnRadioThatCannotPlayRingsJingle() throws Exception
	{
		alarmFile("{\"name\":\"Debout\",\"id\":\"1000\",\"isActivated\":\"true\",\"days\":\"\",\"radioId\":\"3\",\"date\":\"07:30\",\"repetition\":\"0\"}");
		Context app = RuntimeEnvironment.getApplication();
		// The shadow media player needs MediaInfo for a data source before it can prepare it.
		// Registering the raw jingle with a 10 s duration and no preparation delay lets the
		// fallback play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_jingle)),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		Server.start(App.data("src/test/resources/alarms"));
		ActivityController<LauncherActivity> main = Robolectric.buildActivity(LauncherActivity.class).setup();
		assertTrue(App.until(30000, App::playing));
		main.newIntent(fire(1000));
		AlarmActivity alarm = open(AlarmActivity.class).get();
		// The player's current entry has currentMedia equal to "jingle" only when the jingle,
		// rather than a radio stream, is playing.
		assertTrue(App.until(20000, () -> "jingle".equals(CommonData.getPlayer().getCurrentEntry().currentMedia) && CommonData.getPlayer().isPlaying()));
		assertTrue(alarm.findViewById(R.id.button_alarm_stop).isShown());
	}

	/**
	 * BOOT_COMPLETED arms the active alarms from the alarm file; the one-shot fires and starts the
	 * app, which plays its radio without an ad; after the next reboot only the weekly alarm is armed.
	 */
	@Test
	public void bootArmsActiveAlarmsAndFiredOneShotStaysOff() throws Exception
	{
		// Three alarms: an active one-shot, an active weekly one with days 6, and an inactive one.
		// Only the first two are expected to be armed after boot.
		alarmFile("{\"name\":\"Une fois\",\"id\":\"1000\",\"isActivated\":\"true\",\"days\":\"\",\"radioId\":\"2\",\"date\":\"07:30\",\"repetition\":\"0\"}",
				"{\"name\":\"Dimanche\",\"id\":\"2000\",\"isActivated\":\"true\",\"days\":\"6\",\"radioId\":\"1\",\"date\":\"09:00\",\"repetition\":\"0\"}",
				"{\"name\":\"Eteinte\",\"id\":\"3000\",\"isActivated\":\"false\",\"days\":\"\",\"radioId\":\"1\",\"date\":\"06:00\",\"repetition\":\"0\"}");
		boot();
		List<String> armed = alarms();
		assertEquals(armed.toString(), 2, armed.size());
		// The one-shot's weekday depends on today's date, so only its time is checked, at
		// whichever index the Sunday entry is not at. For [Sun 09:00 weekly, Tue 07:30], indexOf
		// gives 0, so index 1 is checked.
		assertTrue(armed.toString(), armed.contains("Sun 09:00 weekly") && armed.get(armed.indexOf("Sun 09:00 weekly") == 0 ? 1 : 0).endsWith(" 07:30"));

		Intent launch = fire(1000);
		Server.start(App.data());
		// Building LauncherActivity with the fired intent, and no earlier controller, acts as the
		// app being started by the alarm.
		Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		// peekNextStartedActivity leaves the intent in place for open to take.
		assertTrue(App.until(30000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		AlarmActivity alarm = open(AlarmActivity.class).get();
		assertTrue(alarm.findViewById(R.id.button_alarm_stop).isShown());
		App.run(5000);
		assertEquals(2, CommonData.getCurrentRadio().idProgLive);
		assertTrue(CommonData.getPlayer().isPlaying());
		assertFalse(prerollLogged());
		alarm.findViewById(R.id.button_alarm_stop).performClick();

		// cancelAll empties the schedule, so the next boot shows only what the app arms again. The
		// one-shot that already fired must not be among them.
		alarmManager().cancelAll();
		boot();
		assertEquals(Arrays.asList("Sun 09:00 weekly"), alarms());
	}

	/**
	 * The sleep timer: the chosen minutes are shown and kept for the next time, the radio stops when
	 * they run out; leaving the alarm screen leaves the app not visible.
	 */
	@Test
	public void sleepTimerKeepsMinutesAndStopsRadio() throws Exception
	{
		LauncherActivity main = App.start(App.data());
		assertTrue(App.until(30000, App::playing));
		ActivityController<AlarmActivity> screen = openAlarmScreen(main);
		ToggleButton toggle = (ToggleButton) screen.get().findViewById(R.id.toggle_button_timer);
		TextView text = (TextView) screen.get().findViewById(R.id.text_view_timer);

		TimePicker picker = timerPicker(toggle);
		// The picker holds hours and minutes, so the total in minutes is hours*60+minutes. The
		// default is 30, for example 0 h 30.
		assertEquals(30, picker.getCurrentHour() * 60 + picker.getCurrentMinute());
		picker.setCurrentMinute(1);
		ok();
		assertEquals("Arrêt de la radio dans 1 mn", text.getText().toString());
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals("Minuterie désactivée", text.getText().toString());

		picker = timerPicker(toggle);
		assertEquals(1, picker.getCurrentHour() * 60 + picker.getCurrentMinute());
		ok();
		// After 30 s of the 1-minute timer the radio still plays. The further wait of up to 40 s
		// covers the remaining 30 s plus some margin.
		App.run(30000);
		assertTrue(CommonData.getPlayer().isPlaying());
		assertTrue(App.until(40000, () -> !CommonData.getPlayer().isPlaying()));
		assertEquals("Minuterie désactivée", text.getText().toString());
		assertFalse(toggle.isChecked());

		timerPicker(toggle);
		// The picker is left open while the screen is recreated, to check that the dialog comes
		// back with it. ok then clicks the latest dialog.
		screen.recreate();
		ok();
		// The toggle is looked up again because recreate builds a new activity with new views.
		toggle = (ToggleButton) screen.get().findViewById(R.id.toggle_button_timer);
		assertTrue("the picker comes back with the screen", toggle.isChecked());
		toggle.performClick();

		screen.pause().stop();
		// Pausing and stopping the alarm screen, the last visible activity here, must leave the
		// application's visibility flag false.
		assertFalse(NRJCoreApplication.isActivityVisible());
	}

	private static TimePicker timerPicker(ToggleButton toggle)
	{
		toggle.performClick();
		App.run(200);
		// Passing false to App.first searches every view under the dialog, shown or not, the same
		// choice Ads.any makes.
		return (TimePicker) App.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TimePicker, false);
	}

	private static void ok()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.run(500);
	}

	private static void boot()
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		App.run(100);
	}

	/** Fires the armed alarm of this alarm id; returns the activity start it leads to. */
	private static Intent fire(int alarmId)
	{
		// Every scheduled alarm whose saved intent carries this id is fired, for example both
		// entries of a two-day alarm. An id of 0 would also match alarms that lack the extra.
		for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("alarmId", 0) == alarmId)
				shadowOf(alarmManager()).fireAlarm(a);
		App.run(100);
		// getNextStartedActivity removes the intent it returns, and returns null when no activity
		// was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static AlarmManager alarmManager()
	{
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** Writes the app's alarm file with these alarms. */
	private static void alarmFile(String... alarms) throws Exception
	{
		// Written into the app's files dir in the {"alarmes":[...]} shape. The tests call this
		// before the app starts or boot is sent.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "alarmes.json").toPath(),
				("{\"alarmes\":[" + String.join(",", alarms) + "]}").getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> rows(ActivityController<AlarmListActivity> list)
	{
		return App.texts(list.get().findViewById(R.id.listview_alarm_list));
	}

	private static ActivityController<AlarmActivity> openAlarmScreen(LauncherActivity main)
	{
		View button = main.findViewById(R.id.button_reveil);
		assertTrue(App.until(30000, () -> button.isShown() && button.isEnabled()));
		button.performClick();
		return open(AlarmActivity.class);
	}

	/** Starts the activity the app last asked for. */
	private static <T extends Activity> ActivityController<T> open(Class<T> type)
	{
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails at once when the app started a different activity, so a wrong step shows where it
		// happened.
		assertEquals(type.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
		App.run(200);
		return c;
	}

	/** Clicks a button that finishes the screen and shows the one under it again. */
	private static void back(ActivityController<?> top, int button, ActivityController<?> under)
	{
		top.get().findViewById(button).performClick();
		// isFinishing is checked first. The lifecycle is then run by hand, because the controllers
		// do not destroy the finished screen or resume the one below it themselves.
		assertTrue(top.get().isFinishing());
		top.pause().stop().destroy();
		under.resume();
		App.run(200);
	}

	private static void item(ActivityController<AlarmListActivity> c, int position)
	{
		ListView lv = (ListView) c.get().findViewById(R.id.listview_alarm_details);
		shadowOf(lv).performItemClick(position);
		App.run(100);
	}

	private static void setTime(ActivityController<AlarmListActivity> c, int h, int m)
	{
		item(c, 0);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(h, m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.run(100);
	}

	private static void toggleDays(ActivityController<AlarmListActivity> c, int... days)
	{
		item(c, 2);
		// clickOnItem toggles a multi-choice item, so a day that is already checked becomes
		// unchecked.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int day : days)
			shadowOf(d).clickOnItem(day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.run(100);
	}

	/** The armed alarms as "day HH:mm[ weekly]", sorted; each carries its alarm's id. */
	private static List<String> alarms()
	{
		AlarmManager am = alarmManager();
		List<String> out = new ArrayList<String>();
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Each scheduled alarm must map to a stored alarm through its alarmId, so a leftover
			// schedule fails the test.
			assertNotNull(CommonData.getAlarmById(shadowOf(a.operation).getSavedIntent().getIntExtra("alarmId", 0)));
			// %ta gives the short weekday and %<tR the 24-hour HH:mm of the trigger time, in the
			// default time zone, for example Mon 07:30. A positive interval adds " weekly".
			out.add(String.format(Locale.US, "%ta %<tR", a.getTriggerAtMs()) + (a.getIntervalMs() > 0 ? " weekly" : ""));
		}
		Collections.sort(out);
		return out;
	}
}
