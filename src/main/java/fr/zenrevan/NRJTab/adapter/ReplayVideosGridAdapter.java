/*
 * Fills a grid with replay videos, each cell showing the summary, the short date and a picture
 * loaded by ImageLoader at the cell size read from resources. setVideos replaces the list and sets
 * a default picture URL used when a video has none. Cells are recycled through a ViewHolder kept
 * in the view's tag.
 */
package fr.zenrevan.NRJTab.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.nrjcore.model.ParsableTVReplayVideo;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;
import java.util.List;

public class ReplayVideosGridAdapter extends BaseAdapter
{
	private final static String LOG_TAG = ReplayVideosGridAdapter.class.getName();
	private final static String LOG_Francois_TAG = "Tester";

	/**
	 * May become null through setVideos; getCount then reports zero.
	 */
	private List<ParsableTVReplayVideo> mVideos;
	
	/**
	 * Default picture path; null until setVideos gives one.
	 */
	private String mUrlPicture;

	private final LayoutInflater mLayoutInflater;
	private int mWidth;
	private int mHeight;

	public ReplayVideosGridAdapter(Context context)
	{
		mVideos = new ArrayList<ParsableTVReplayVideo>();

		mLayoutInflater = LayoutInflater.from(context);

		// retrieve from dimens image size
		mWidth = ImageUtil.getDimensionFromResources(context, R.dimen.replay_alaune_grid_cell_image_width);
		mHeight = ImageUtil.getDimensionFromResources(context, R.dimen.replay_alaune_grid_cell_image_height);
	}

	@Override
	public int getCount()
	{
		return mVideos != null ? mVideos.size() : 0;
	}

	@Override
	public ParsableTVReplayVideo getItem(int position)
	{
		return mVideos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Only IndexOutOfBoundsException from getItem is caught, and the cell is returned as it
		// was.
		try {
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.cell_replay_alaune_video_layout_for_grid, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.picture = (ImageView) convertView.findViewById(R.id.image_replay_logo);
				viewHolder.sumup = (TextView) convertView.findViewById(R.id.textview_replay_sumup);
				viewHolder.date = (TextView) convertView.findViewById(R.id.textview_replay_date);

				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ParsableTVReplayVideo video = getItem(position);
			viewHolder.sumup.setText(video.sumup);

			viewHolder.date.setText(video.getShortDate());
			
			String url;
			
			// Fall back to the default picture when the video has none
			if (mUrlPicture != null && (video.picture.endsWith("/") || video.picture.equals("")) ){
				// No context is stored in this adapter, so the cell's own context is used.
				url =	ImageUtil.getContenuUrl(mUrlPicture, "png", mWidth, mHeight, 0.0f, 0, convertView.getContext());
			}else{
				url = ImageUtil.getContenuUrl(video.picture, "png", mWidth, mHeight, 0.0f, 0, convertView.getContext());
			}
			
			ImageLoader.getInstance().displayImage(url, viewHolder.picture);

		}
		catch (IndexOutOfBoundsException e)
		{
			RSLog.e(LOG_TAG, "IndexOutOfBoundsException", e);
		}
		return convertView;
	}

	public void setVideos(List<ParsableTVReplayVideo> videos, String url_image_par_default)
	{
		// Stores the caller's list itself, not a copy, and does not refresh the grid.
		mVideos = videos;
		mUrlPicture = url_image_par_default;
	}

	private static class ViewHolder
	{
		ImageView picture;
		TextView sumup;
		TextView date;
	}
}
