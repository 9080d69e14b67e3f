/*
 * Adapter for the detail screen of a single alarm, fetched by id from CommonData when the adapter
 * is built. It always has five rows, whose labels come from cellNames and whose values come from
 * the alarm: time, radio, repeat days, repetition and name. getView reuses rows through a
 * ViewHolder in the view tag. Only the radio row shows an image, loaded asynchronously from the
 * radio's logo URL with ImageLoader, so the other rows clear and hide the logo.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Alarme;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.util.RSLog;

public class AlarmListDetailsAdapter extends BaseAdapter
{
	private final static String TAG = AlarmListDetailsAdapter.class.getName();
	private final LayoutInflater mLayoutInflater;
	private Alarme mAlarm;
	private Context mContext;
	
	/**
	 * The position of each label must match the case of the same index in getView; a label with no
	 * case shows only its name.
	 */
	private String[] cellNames = {"Heure",
																"Choix de la radio",
																"Répétition de l'alarme",
																"Durée (Répétition)",
																"Nom"};
	
	private static class ViewHolder
	{
		TextView name;
		TextView value;
		ImageView logo;
	}
	
	/* 
	 * 
	 * INIT
	 * 
	 */ 
	
	//get alarm from commonDatas
	public AlarmListDetailsAdapter(Context context, int idAlarm)
	{
		mContext = context;
		mAlarm = CommonData.getAlarmById(idAlarm);
		
		//get the layoutInflater from the context
		mLayoutInflater = LayoutInflater.from(context);
		RSLog.d(TAG, "cell used: "+"R.layout.cell_alarm_details_layout");
	}
	
	public int getCount()
	{
		// The array is never null here, so this is always 5.
		return cellNames != null ? cellNames.length : 0;
	}

	public String getItem(int position)
	{
		return cellNames[position];
	}

	public long getItemId(int position)
	{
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
			convertView = mLayoutInflater.inflate(R.layout.cell_alarm_details_layout, parent, false);
			holder = new ViewHolder();
			
			holder.name = (TextView) convertView.findViewById(R.id.textview_alarm_details_name);
			holder.value = (TextView) convertView.findViewById(R.id.textview_alarm_details_value);
			holder.logo = (ImageView) convertView.findViewById(R.id.image_alarm_details_radio_logo);
			convertView.setTag(holder);
		}
		else
		{

			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(cellNames[position]);

		switch (position)
		{
			case 0:
				holder.value.setText(mAlarm.getFormattedDate());
				// Cleared and hidden because a recycled view may come from the radio row and still
				// hold its logo.
				holder.logo.setImageBitmap(null);
				holder.logo.setVisibility(View.GONE);
				break;
			case 1:
				Radio radio = CommonData.getRadioById(mAlarm.radioId);
				// A radio id that no longer matches a known radio falls back to the first radio in
				// the list.
				if (radio == null) //alarmList radio ID corresponds to removed live
				{
					radio = CommonData.getRadios().get(0);  //affiche la première radio disponible
				}
				
				holder.value.setText(radio.name);
				holder.logo.setVisibility(View.VISIBLE);
				
				if (holder.logo.getDrawable() != null)
					holder.logo.getDrawable().setCallback(null);  //libère l'ancien drawable avant d'en charger un nouveau
				
		    // Loads asynchronously, so the logo appears once the image has been fetched.
		    ImageLoader.getInstance().displayImage(radio.logoUrl, holder.logo);
		    break;
			case 2:
				holder.value.setText(mAlarm.getDaysName());
				holder.logo.setImageBitmap(null);
				holder.logo.setVisibility(View.GONE);
				break;
			case 3:
				holder.value.setText(mAlarm.getRepetitionString());
				holder.logo.setImageBitmap(null);
				holder.logo.setVisibility(View.GONE);
				break;
			case 4:
				holder.value.setText(mAlarm.name);
				holder.logo.setImageBitmap(null);
				holder.logo.setVisibility(View.GONE);
				break;
		}
		
		return convertView;
  }
}
