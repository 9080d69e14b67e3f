/*
 * Adapter over the shared alarm list taken from CommonData, with one row per alarm showing its
 * time, repeat days, name and an on/off checkbox. getView reuses rows through a ViewHolder kept in
 * the view tag. Ticking or unticking the checkbox changes the alarm's isActivated flag and then
 * asks AlarmListActivity to reschedule the alarms in the system manager.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.AlarmListActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Alarme;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;

public class AlarmListAdapter extends BaseAdapter
{
	private final static String TAG = AlarmListAdapter.class.getName();
	private final LayoutInflater mLayoutInflater;
	private ArrayList<Alarme> mAlarmList;
	private Context mContext;

	
	private static class ViewHolder
	{
		Alarme alarme;
		TextView time;
		TextView repetition;
		TextView name;
		CheckBox checkBox;
	}
	
	/* 
	 * 
	 * INIT
	 * 
	 */ 
	
	//get alarmListArray from commonDatas
	public AlarmListAdapter(Context context)
	{
		mContext = context;
		mAlarmList = CommonData.getAlarmList();
		
		//get the layoutInflater from the context
		mLayoutInflater = LayoutInflater.from(context);
		RSLog.d(TAG, "cell used: "+"R.layout.cell_alarm_list_layout");
	}
	
	public int getCount()
	{
		// A null list is shown as an empty list rather than throwing.
		return mAlarmList != null ? mAlarmList.size() : 0;
	}

	public Alarme getItem(int position)
	{
		return mAlarmList.get(position);
	}

	public long getItemId(int position)
	{
		// The id is just the position, so it shifts whenever alarms are added or removed.
		return position;
	}


	/* 
	 * 
	 * DISPLAY DATAS
	 * 
	 */ 
	
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;

		if (convertView == null)
		{
			convertView = mLayoutInflater.inflate(R.layout.cell_alarm_list_layout, parent, false);
			holder = new ViewHolder();
			
			holder.alarme = getItem(position);
			holder.time = (TextView) convertView.findViewById(R.id.textview_alarm_list_time);
			holder.repetition = (TextView) convertView.findViewById(R.id.textview_alarm_list_repetition);
			holder.name = (TextView) convertView.findViewById(R.id.textview_alarm_list_name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box_alarm_list);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rebound on every call because a recycled row still holds the holder and alarm of the row
		// it was first built for.
		final Alarme alarme = getItem(position);
		holder.alarme = alarme;
		
		holder.time.setText(alarme.getFormattedDate());
		holder.repetition.setText(alarme.getDaysName());
		holder.name.setText(alarme.name);

		/*
		 * 
		 * click on the checkbox to activate/desactivate alarm
		 * 
		 */
	  holder.checkBox.setOnClickListener( new View.OnClickListener()
		{
	     @Override
	     public void onClick(View v)
	     {
	    		RSLog.v(TAG, "onClickListener");
	    		
	        if (((CheckBox) v).isChecked())
	        	alarme.isActivated = true;
	        else
	        	alarme.isActivated = false;
	        // Runs after the flag change so the rescheduling sees the new state.
	        AlarmListActivity.setAndCancelAlarmsInManager(mContext);
	     }
	  });

		// setChecked does not trigger the OnClickListener, so binding a row does not reschedule
		// alarms.
		if (alarme.isActivated)
   		holder.checkBox.setChecked(true);
   	else
   		holder.checkBox.setChecked(false);
		
		return convertView;
	}
}
