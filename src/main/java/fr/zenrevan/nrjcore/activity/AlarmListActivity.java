/*
 * Lists the user's radio alarms and edits a single alarm, saves the shared alarm list to
 * alarmes.json and schedules it with AlarmManager. The activityType extra picks one of two modes.
 * "alarmList" shows every alarm, adds new ones, and opens another instance of this activity in
 * "details" mode when a row is tapped; "details" edits the alarm whose id arrives in idAlarm.
 * Dialogs change the shared Alarme in CommonData directly, so leaving the editor must either save
 * and reschedule, or undo by removing a new alarm or restoring the copy taken on entry. Scheduling
 * walks the whole list: an alarm with no days gets one PendingIntent under its id, otherwise one
 * weekly repeating PendingIntent per chosen day under the id plus the Calendar weekday.
 */
package fr.zenrevan.nrjcore.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.adapter.AlarmListAdapter;
import fr.zenrevan.nrjcore.adapter.AlarmListDetailsAdapter;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Alarme;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.receiver.AlarmReceiver;
import fr.zenrevan.nrjcore.util.RSLog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import redshift.tools.xmltools;

public class AlarmListActivity extends BaseActivity {

	private static final String LOG_TAG = AlarmListActivity.class.getName();

	/**
	 * Holds the most recently created or resumed instance, cleared when it is destroyed; the
	 * dialog builders in the listeners use it as their context.
	 */
	private static Context mContext;
	/**
	 * Set once in onCreate; onItemClick tests it again, so one listener serves both modes.
	 */
	private String mActivityType = "";
	/**
	 * True when the editor was opened for an alarm just appended by onClickButtonAddAlarm;
	 * cancelling then removes it instead of restoring mAlarmOld.
	 */
	private boolean mNewAlarm;

	/**
	 * Rewritten by each setAndCancelAlarmsInManager run: the id of the activated alarm with the
	 * earliest scheduled time, or 0 when no alarm is activated.
	 */
	public static int nextAlarmeId = 0;

	private ListView mListview;

	/**
	 * mAlarm is the live list entry that every dialog edits in place; mAlarmOld is a snapshot
	 * taken at creation and used to restore on cancel and to detect a one-shot alarm gaining days.
	 */
	private Alarme mAlarm, mAlarmOld;
	private int mHour, mMinute;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RSLog.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mContext = this;

		// Callers must supply this extra; any value other than "alarmList" takes the details
		// branch.
		mActivityType = getIntent().getStringExtra("activityType");

		if(mActivityType.equalsIgnoreCase("alarmList")){
			AppService.performNav(this, "Alarmes");
			RSLog.v(LOG_TAG, "alarmList");
			setContentView(R.layout.activity_alarm_list);
			this.mListview = (ListView) findViewById(R.id.listview_alarm_list);
			AlarmListAdapter adapter = new AlarmListAdapter(this);
			this.mListview.setAdapter(adapter);
			this.mListview.setOnItemLongClickListener(alarmListOnItemLongClickListener);
		}else{
			RSLog.v(LOG_TAG, "details");
			setContentView(R.layout.activity_alarm_details);

			this.mListview = (ListView) findViewById(R.id.listview_alarm_details);

			try {
				AppService.performNav(this, "Alarme");

				// Analytics failures are caught and only printed, so the editor still opens when
				// the "reveil" tags are absent.
				Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("reveil");

				AppService.performXiti(tags.get("reveil") + tags.get("reveil_param"), tags.get("xtn2"), false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Calendar c = Calendar.getInstance();
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			int idAlarm = this.getIntent().getIntExtra("idAlarm", 0);
			mNewAlarm = this.getIntent().getBooleanExtra("newAlarm", true);
			RSLog.v(LOG_TAG, "mNewAlarm = "+mNewAlarm);
			// Both launch paths pass the id of an alarm already in CommonData's list, which the
			// snapshot and the adapter below rely on.
			this.mAlarm = CommonData.getAlarmById(idAlarm);

			// The days list is copied into a new ArrayList, so ticking days in the dialog cannot
			// change the snapshot.
			this.mAlarmOld = new Alarme(mAlarm.id, mAlarm.name, mAlarm.date, mAlarm.isActivated, new ArrayList<Integer>(mAlarm.days), mAlarm.repetition, mAlarm.radioId);

			AlarmListDetailsAdapter adapter = new AlarmListDetailsAdapter(this, idAlarm);
			this.mListview.setAdapter(adapter);

		}
		this.mListview.setOnItemClickListener(onItemClickListener);

	}

	private AdapterView.OnItemLongClickListener alarmListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			RSLog.v(LOG_TAG, "onLongClick -> DeleteAlarm");

			final Alarme theAlarm = (Alarme)mListview.getAdapter().getItem(position);

			String message = getResources().getString(R.string.delete_alarm).replace("@name", theAlarm.name);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(AlarmListActivity.this);
					builder.setMessage(message);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							theAlarm.isActivated = false;
							// The alarm is deactivated and its AlarmManager entries cancelled
							// while it is still in the list; removing it first would leave its
							// pending alarms set, because the scheduler only visits listed alarms.
							setAndCancelAlarmsInManager(AlarmListActivity.this);
							CommonData.getAlarmList().remove(theAlarm);
							saveAlarmFile(AlarmListActivity.this);
							((BaseAdapter)mListview.getAdapter()).notifyDataSetChanged();
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			// Returns true, so the long press is reported as consumed.
			return true;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the rows because a details screen may have changed the shared Alarme objects
		// this list shows.
		mContext = this;
		try{
			((BaseAdapter) mListview.getAdapter()).notifyDataSetChanged();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Only clears the shared reference if it still points to this instance, so a newer
		// instance that replaced it keeps it.
		if(mContext == this){
			mContext = null;
		}
		super.onDestroy();
	}

	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			RSLog.v(LOG_TAG, "onItemClick");

			if(mActivityType.equalsIgnoreCase("details")){

				// Rows of the details screen, by the action each opens: 0 time, 1 radio, 2 repeat
				// days, 3 snooze length, 4 name.
				switch (position) {
				case 0:
					RSLog.v(LOG_TAG, "item0");
					showDialog(TIME_DIALOG_ID);
					break;
				case 1:
					RSLog.v(LOG_TAG, "item1");

					List<Radio> radios = CommonData.getRadios();
					List<CharSequence> items = new ArrayList<CharSequence>();
					for(int i=0; i<radios.size(); i++){
						// Only radios without an HLS url are offered.
						if(radios.get(i).url_hls == null || radios.get(i).url_hls.equals("")){
							items.add(radios.get(i).name);
						}
					}
					final CharSequence[] itemsFinal = (CharSequence[]) items.toArray(new CharSequence[0]);

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("Choix de la radio");
					builder.setItems(itemsFinal, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int position) {
							// The chosen label is mapped back to a Radio by its name, and its
							// idProgLive is stored.
							mAlarm.radioId = CommonData.getRadioByName((String) itemsFinal[position]).idProgLive;
							((BaseAdapter) mListview.getAdapter()).notifyDataSetChanged();
						}
					});
					AlertDialog alertDialog1 = builder.create();
					alertDialog1.show();
					break;
				case 2:
					RSLog.v(LOG_TAG, "item2");
					// A position in this array is the day index stored in days: Monday is 0,
					// Sunday is 6.
					final CharSequence[] jours = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};

					AlertDialog.Builder builderDays =  new AlertDialog.Builder(mContext);
					builderDays.setTitle("Répétition de l'alarme");
					builderDays.setPositiveButton("OK", null);

					boolean[] chosenDays = new boolean[jours.length];
					for(int i=0; i<chosenDays.length; i++){
						if(mAlarm.days.contains(i)){
							chosenDays[i] = true;
						}else{
							chosenDays[i] = false;
						}
					}
					builderDays.setMultiChoiceItems(((CharSequence[]) jours), chosenDays, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if(isChecked){
								mAlarm.days.add(which);
							}else{
								// which is boxed, so indexOf looks up the value and remove(int)
								// drops that position; with days [0,4], unchecking Friday (4)
								// removes index 1.
								mAlarm.days.remove(mAlarm.days.indexOf(which));
							}
							((BaseAdapter) mListview.getAdapter()).notifyDataSetChanged();
						}
					});

					AlertDialog alert = builderDays.create();
					alert.show();
					break;
				case 3:
					RSLog.v(LOG_TAG, "item3");

					final CharSequence[] duree = {"Aucune", "2 minutes", "5 minutes", "10 minutes", "15 minutes", "30 minutes"};
					// Parallel to duree; picking "10 minutes" at position 3 stores 10.
					final int[] dureeInt = {0, 2, 5, 10, 15, 30};
					AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
					builder1.setTitle("Durée (Répétition)");
					builder1.setItems(duree, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int position) {
							mAlarm.repetition = dureeInt[position];
							((BaseAdapter) mListview.getAdapter()).notifyDataSetChanged();
						}
					});
					AlertDialog alertDialog2 = builder1.create();
					alertDialog2.show();
					break;
				case 4:
					RSLog.v(LOG_TAG, "item4");

					AlertDialog.Builder alert1 = new AlertDialog.Builder(mContext);
					alert1.setTitle("Nom de l'alarme");

					final EditText input = new EditText(mContext);
					input.setText(mAlarm.name);
					alert1.setView(input);

					alert1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							mAlarm.name = value;
							((BaseAdapter) mListview.getAdapter()).notifyDataSetChanged();
						}
					});

					alert1.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

					final AlertDialog dialog = alert1.create();
					// Shows the soft keyboard as soon as the name field gets focus.
					input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus){
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});

					dialog.show();
					break;
				}
			}

			if(mActivityType.equalsIgnoreCase("alarmList")){
				Alarme alarm = (Alarme)mListview.getAdapter().getItem(position);
				Intent i = new Intent(mContext, AlarmListActivity.class);
				i.putExtra("activityType", "details");
				i.putExtra("idAlarm", alarm.id);
				i.putExtra("newAlarm", false);
				startActivity(i);
			}

		}
	};

	/**
	 * showDialog builds this dialog through onCreateDialog only the first time; later calls reuse
	 * it, so onPrepareDialog resets its time.
	 */
	static final int TIME_DIALOG_ID = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener, mAlarm.getIntHours(), mAlarm.getIntMinutes(), true);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mAlarm.getIntHours(), mAlarm.getIntMinutes());
			break;
		}
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			// Builds the Date from the chosen hour and minute only; the year, month and day
			// arguments are zero.
			mAlarm.date = new Date(0, 0, 0, mHour, mMinute, 0);
			((BaseAdapter) mListview.getAdapter()).notifyDataSetChanged();
		}
	};

	public void onClickButtonAlarmInfo(View v){
		RSLog.v(LOG_TAG, "onClickButtonAlarmInfo");

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		String title = this.getString(R.string.app_name) + " - Radio Réveil";
		alertbox.setTitle(title);
		alertbox.setMessage(this.getString(R.string.infos_reveil));
		String buttonText = "OK";
		alertbox.setNeutralButton(buttonText, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertbox.show();
	}

	public void onClickButtonCancelAlarm(View v){
		RSLog.v(LOG_TAG, "onClickButtonCancelAlarm");
		// A new alarm is dropped; an existing one is replaced by the snapshot at the same index,
		// which keeps the list order.
		if(mNewAlarm){
			CommonData.getAlarmList().remove(mAlarm);
		}else{
			int index = CommonData.getAlarmList().indexOf(mAlarm);
			CommonData.getAlarmList().remove(index);
			CommonData.getAlarmList().add(index, mAlarmOld);
		}
		saveAlarmFile(mContext);
		finish();
	}

	/**
	 * A one-shot alarm that now repeats on weekdays must not also ring once under its own id.
	 */
	private void cancelOneShotGivenDays(){
		// The one-shot entry uses request code mAlarm.id, which the scheduler's cancel loop (id+1
		// to id+7) never reaches, so it is cancelled here when the old copy had no days and the
		// edited alarm has some.
		if(mAlarmOld != null && mAlarmOld.days.isEmpty() && !mAlarm.days.isEmpty())
			((AlarmManager)getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this, mAlarm.id, new Intent(this, AlarmReceiver.class), 0));
	}

	public void onClickButtonSaveAlarm(View v){
		RSLog.v(LOG_TAG, "onClickButtonSaveAlarm");
		// The list is saved first, then the one-shot entry is dropped, then every alarm is
		// rescheduled from the edited list.
		saveAlarmFile(mContext);
		cancelOneShotGivenDays();
		setAndCancelAlarmsInManager(this);
		finish();
	}

	public static void loadAlarmFile(Context ctx){
		// After these two steps the list is a fresh empty one, so repeated loads never pile up
		// entries.
		if(CommonData.getAlarmList() != null){
			CommonData.getAlarmList().clear();
			CommonData.setAlarmList(null);
		}
		if(CommonData.getAlarmList() == null){
			CommonData.setAlarmList(new ArrayList<Alarme>());
		}

		String alarmesFileName = "alarmes.json";

		File alarmesFile = new File(ctx.getFilesDir(), alarmesFileName );
		if(alarmesFile.exists()){

			RSLog.v(LOG_TAG, "Loading alarmes...");

			try{
				String alarmesList = xmltools.ReadFile(alarmesFileName, ctx);

				// Expected shape:
				// {"alarmes":[{"name":"Alarme","id":"12","isActivated":"true","days":"04",...}]};
				// org.json's getInt and getBoolean convert the quoted strings saveAlarmFile
				// writes.
				JSONObject json = new JSONObject(alarmesList);

				JSONArray alarmesListJSONArray = json.getJSONArray("alarmes");

				for(int i=0; i<alarmesListJSONArray.length(); i++){
					Alarme anAlarme = new Alarme();
					JSONObject anAlarmeJSON = alarmesListJSONArray.getJSONObject(i);
					anAlarme.id = anAlarmeJSON.getInt("id");
					anAlarme.name = anAlarmeJSON.getString("name");
					anAlarme.isActivated = anAlarmeJSON.getBoolean("isActivated");
					DateFormat formatter ;
					formatter = new SimpleDateFormat("HH:mm");
					// Only hours and minutes are parsed from the "HH:mm" text.
					anAlarme.date = (Date) formatter.parse(anAlarmeJSON.getString("date"));
					String dayListString = anAlarmeJSON.getString("days");
					ArrayList<Integer> daysList = new ArrayList<Integer>();
					// Each character is one day digit, so "035" becomes [0, 3, 5]; an empty string
					// gives no days.
					if(dayListString.length() > 0){
						for(int j=0; j<dayListString.length(); j++){
							int num = Integer.valueOf(dayListString.substring(j, j+1)).intValue();
							daysList.add(num);
						}
					}
					anAlarme.days = daysList;

					anAlarme.repetition = anAlarmeJSON.getInt("repetition");
					anAlarme.radioId = anAlarmeJSON.getInt("radioId");

					CommonData.getAlarmList().add(anAlarme);
				}
			} catch (Exception e) {
				RSLog.v(LOG_TAG, "Exception !");
				e.printStackTrace();
			}

		}else{
			RSLog.v(LOG_TAG, "Alarm file doesn't exist...");
		}

	}

	public static void saveAlarmFile(Context ctx){
		RSLog.v(LOG_TAG, "writeAlarmFile");

		// The JSON text is built by hand in the form loadAlarmFile reads back.
		StringBuffer data = new StringBuffer();

		data.append("{\"alarmes\":[");

		ArrayList<Alarme> alarmesList = CommonData.getAlarmList();

		for(int i=0; i<alarmesList.size(); i++){
			Alarme alarme = alarmesList.get(i);
			data.append("{");
			data.append("\"name\":");
			// quote escapes quotes and backslashes in the name; the other values are written as
			// quoted strings.
			data.append(JSONObject.quote(alarme.name)+",");
			data.append("\"id\":");
			data.append("\""+alarme.id+"\",");
			data.append("\"isActivated\":");
			data.append("\""+alarme.isActivated+"\",");
			data.append("\"days\":");
			data.append("\""+alarme.getDaysToString()+"\",");
			data.append("\"radioId\":");
			data.append("\""+alarme.radioId+"\",");
			data.append("\"date\":");
			data.append("\""+alarme.getFormattedDate()+"\",");
			data.append("\"repetition\":");
			data.append("\""+alarme.repetition+"\"");
			data.append("}");
			// A comma follows every entry but the last; an empty list writes {"alarmes":[]}.
			if(alarmesList.size() > 1 && i!=alarmesList.size()-1){
				data.append(",");
			}
		}

		data.append("]}");

		xmltools.WriteFile("alarmes.json", data.toString(), ctx);
		RSLog.v(LOG_TAG, "data : "+data);
	}

	public static void setAndCancelAlarmsInManager(Context ctx){
		RSLog.v(LOG_TAG, "setAndCancelAlarmsInManager");

		// Zero means no activated alarm has been seen yet in this pass.
		long nextAlarmTime = 0;
		nextAlarmeId = 0;

		for(Alarme alarme : CommonData.getAlarmList()){
			// Weekday entries (alarm id plus 1 to 7) are cancelled first, so a removed day does not ring.
			for(int code=alarme.id+1; code<=alarme.id+7; code++)
				((AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(ctx, code, new Intent(ctx, AlarmReceiver.class), 0));

			if(alarme.days.size() == 0){	// Si aucun jour n'est sélectionné, alarme unique à la prochaine occurrence de l'heure
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				int nowHour = cal.get(Calendar.HOUR_OF_DAY);
				int nowMinute = cal.get(Calendar.MINUTE);

				// The current minute counts as passed: at 08:30, an alarm set for 08:30 moves to
				// tomorrow, while one for 08:45 stays today.
				if(alarme.getIntHours() < nowHour || (alarme.getIntHours() == nowHour && alarme.getIntMinutes() <= nowMinute)){
					RSLog.v(LOG_TAG, "add one day");
					cal.add(Calendar.DAY_OF_YEAR, 1);
				}
				cal.set(Calendar.HOUR_OF_DAY, alarme.getIntHours());
				cal.set(Calendar.MINUTE, alarme.getIntMinutes());
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				Intent intent = new Intent(ctx, AlarmReceiver.class);
				intent.putExtra("alarmId", alarme.id);
				// FLAG_UPDATE_CURRENT replaces the extras of an existing entry under the same
				// request code, and the cancel below uses that same code and receiver class.
				PendingIntent sender = PendingIntent.getBroadcast(ctx, alarme.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

				if(alarme.isActivated){
					RSLog.v(LOG_TAG, "set alarm : "+alarme.id);
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

					// Keeps the smallest trigger time across all alarms and days; the weekly
					// branch applies the same test.
					if(cal.getTimeInMillis() < nextAlarmTime || nextAlarmTime == 0){
						nextAlarmTime = cal.getTimeInMillis();
						nextAlarmeId = alarme.id;
					}
				}else{
					RSLog.v(LOG_TAG, "cancel alarm : "+alarme.id);
					am.cancel(sender);
				}

			}else{		// Sinon, pour chaque jour
				for(int i=0; i<alarme.days.size(); i++){

					int day = alarme.days.get(i);
					// Converts the Monday-based index to a Calendar weekday: 0 gives 2 (MONDAY), 5
					// gives 7 (SATURDAY), 6 gives 1 (SUNDAY).
					int calendarDay = ((day+1)%7)+1;

					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());

					int nowHour = cal.get(Calendar.HOUR_OF_DAY);
					int nowMinute = cal.get(Calendar.MINUTE);
					int today = cal.get(Calendar.DAY_OF_WEEK);
					RSLog.v(LOG_TAG, "today is : "+today);

					// Counts days ahead when the target weekday is not today, or is today with the
					// time still ahead; otherwise the same weekday a week later is used.
					if(today != calendarDay || (alarme.getIntHours() > nowHour || (alarme.getIntHours() == nowHour && alarme.getIntMinutes() > nowMinute))){
						// Both weekdays are shifted to a Monday-based 0 to 6 (SUNDAY 1 becomes 6,
						// MONDAY 2 becomes 0). From Wednesday (2) to Monday (0) this gives
						// 7-(2-0)=5 days; the same day with a later time gives (7-0)%7=0.
						int todayBase0 = (today+5)%7;
						int nextDayBase0 = (calendarDay+5)%7;
						int nbDaysFromTodayBase0 = 0;

						if(todayBase0 < nextDayBase0){
							nbDaysFromTodayBase0 = nextDayBase0 - todayBase0;
						}else{
							nbDaysFromTodayBase0 = (7 - (todayBase0 - nextDayBase0))%7;
						}

						cal.add(Calendar.DAY_OF_YEAR, nbDaysFromTodayBase0);
						RSLog.v(LOG_TAG, "nbDays between "+today+" and "+calendarDay+" : "+nbDaysFromTodayBase0);
					}else{
						RSLog.v(LOG_TAG, "add a week");
						cal.add(Calendar.DAY_OF_YEAR, 7);
					}

					cal.set(Calendar.DAY_OF_WEEK, calendarDay);
					RSLog.v(LOG_TAG, "day : "+calendarDay);
					cal.set(Calendar.HOUR_OF_DAY, alarme.getIntHours());
					cal.set(Calendar.MINUTE, alarme.getIntMinutes());
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);

					Intent intent = new Intent(ctx, AlarmReceiver.class);
					intent.putExtra("alarmId", alarme.id);
					// The request code id+calendarDay always falls in id+1 to id+7, the range
					// cancelled at the start of each alarm's pass.
					PendingIntent sender = PendingIntent.getBroadcast(ctx, alarme.id+calendarDay, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

					if(alarme.isActivated){
						RSLog.v(LOG_TAG, "set alarm : "+(alarme.id+calendarDay));
						// Repeats every week: 7*24*60*60*1000 = 604,800,000 ms, which fits in an
						// int.
						am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 7 * 24 * 60 * 60 * 1000, sender);

						if(cal.getTimeInMillis() < nextAlarmTime || nextAlarmTime == 0){
							nextAlarmTime = cal.getTimeInMillis();
							nextAlarmeId = alarme.id;
						}
					}else{
						RSLog.v(LOG_TAG, "cancel alarm : "+alarme.id);
						am.cancel(sender);
					}

				}
			}

		}

	}


	public void onClickButtonDeleteAlarm(View v){
		RSLog.v(LOG_TAG, "onClickButtonDeleteAlarm");
		// Same order as the long-press delete: deactivate and cancel while the alarm is still
		// listed, then remove and save.
		mAlarm.isActivated = false;
		setAndCancelAlarmsInManager(this);
		CommonData.getAlarmList().remove(mAlarm);
		saveAlarmFile(this);
		finish();
	}

	public void onClickButtonAlarmEnd(View v){
		RSLog.v(LOG_TAG, "onClickButtonAlarmEnd");
		// Saves and reschedules but, unlike the save button, does not cancel a one-shot entry that
		// has gained days.
		saveAlarmFile(this);
		setAndCancelAlarmsInManager(this);
		finish();
	}

	public void onClickButtonAddAlarm(View v){
		RSLog.v(LOG_TAG, "onClickButtonAddAlarm");

		// The id is the hash of the current time; the new alarm is activated, has no days, a null
		// date, no snooze and the first radio, so the radio list must not be empty.
		int idAlarm = new Date().hashCode();
		Alarme newAlarm = new Alarme(idAlarm, "Alarme", null, true, new ArrayList<Integer>(), 0, CommonData.getRadios().get(0).idProgLive);
		CommonData.getAlarmList().add(newAlarm);

		Intent i = new Intent(this, AlarmListActivity.class);
		i.putExtra("activityType", "details");
		i.putExtra("idAlarm", idAlarm);
		i.putExtra("newAlarm", true);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		RSLog.v(LOG_TAG, "onKeyDown");
		boolean result = false;

		// Back acts like the save button, and returning true stops the default back handling from
		// running as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			RSLog.v(LOG_TAG, "onKeyDown - BACK");
			AlarmListActivity.saveAlarmFile(this);
			cancelOneShotGivenDays();
			AlarmListActivity.setAndCancelAlarmsInManager(this);
			finish();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

}
