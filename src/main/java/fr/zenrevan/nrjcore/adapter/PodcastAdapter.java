/*
 * Builds one list row per podcast from the list that CommonData.getPodcasts() returns, taken once
 * when the adapter is built. getView inflates a new cell or reuses a recycled one through the
 * ViewHolder stored in its tag. It then writes the podcast name in upper case and hands the logo
 * URL to ImageLoader. On tablets it also fills an episode-count label, whose view id is looked up
 * by name at runtime.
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
import fr.zenrevan.nrjcore.model.ParsablePodcast;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.List;

public class PodcastAdapter extends BaseAdapter 
{	
	/** * Control */
    
    private final static String TAG = PodcastAdapter.class.getName();
	
	/** * Var */ 
   
	private Context mContext;
	private final LayoutInflater mLayoutInflater;
	private List<ParsablePodcast> mPodcasts;
	private int mWidth, mHeight;
	
	/** *Constructor */
	public PodcastAdapter(Context context) 
	{
		mContext = context;
		// getCount returns 0 while this list is null, so no row positions are requested in that
		// case.
		mPodcasts = CommonData.getPodcasts();
		mLayoutInflater = LayoutInflater.from(context);
		mWidth = (int) mContext.getResources().getDimension(R.dimen.news_cell_image_width);
		mHeight = (int) mContext.getResources().getDimension(R.dimen.news_cell_image_height);
		RSLog.d(TAG, "cell used: R.layout.cell_podcast_layout");
	}

	/** * Override */
	
	@Override
	public int getCount() 
	{
		return mPodcasts != null ? mPodcasts.size() : 0;
	}
	
	@Override
	public ParsablePodcast getItem(int position)
	{
		return mPodcasts.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if(convertView == null)
		{	
			convertView = mLayoutInflater.inflate(R.layout.cell_podcast_layout, parent, false);

			holder = new ViewHolder();
			holder.podcast = getItem(position);
			holder.logo = (ImageView) convertView.findViewById(R.id.image_logo_podcast);
			holder.name = (TextView) convertView.findViewById(R.id.textview_podcast_name);
			
			if(CommonData.runOnTablet)
			{
				// The id is resolved by name with getIdentifier instead of R.id; getIdentifier
				// returns 0 when the app package has no such id.
				int idNbEpisodes = mContext.getResources().
						getIdentifier("textview_podcast_nb_episodes", "id", mContext.getApplicationInfo().packageName);
				holder.nbEpisode = (TextView) convertView.findViewById(idNbEpisodes);	
			}

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The podcast stored in the holder is reset here on every call, because a recycled cell
		// still carries the holder of the position it last showed.
		ParsablePodcast podcast = getItem(position);
		holder.podcast = podcast;
		holder.name.setText(podcast.name.toUpperCase());
		
		// loading logo img
		ImageLoader.getInstance().displayImage(podcast.logoURL, holder.logo);
		
		if(CommonData.runOnTablet)
		{
			int nbEpisodes = podcast.episodes.size();
			// Plural only above one: 1 episode gives "(1 épisode)", 3 give "(3 épisodes)", 0 gives
			// "(0 épisode)".
			holder.nbEpisode.setText("(" + nbEpisodes + " épisode" + ((nbEpisodes > 1) ? "s" : "" ) + ")");
		}
		
		return convertView;
	}
	
	/** * ViewHolder class */
	
	private static class ViewHolder
	{
		ParsablePodcast podcast;
		ImageView logo;
		TextView name;
		TextView nbEpisode;
	}
}
