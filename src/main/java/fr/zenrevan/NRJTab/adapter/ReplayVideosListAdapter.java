/*
 * Fills a list with replay videos, each row showing the upper-cased name, a CSA rating icon, the
 * short date and a picture loaded by ImageLoader at the cell size read from resources. The picture
 * is chosen from the video's own picture, then its collection picture, then the default given to
 * setVideos. setVideos replaces the list and default without refreshing the list. Rows are
 * recycled through a ViewHolder kept in the view's tag.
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
import java.util.Hashtable;
import java.util.List;

public class ReplayVideosListAdapter extends BaseAdapter
{
	private final static String LOG_TAG = ReplayVideosListAdapter.class.getName();
	private final static String LOG_Francois_TAG = "Tester";

	/**
	 * Default picture path used only when neither the video nor its collection has a picture.
	 */
	private String mUrlDefault  = null;

	private Context mContext;

	private String mAdapterIdentifiant;

	private List<ParsableTVReplayVideo> mVideos;

	private final LayoutInflater mLayoutInflater;

	private int mWidth;
	private int mHeight;

	public ReplayVideosListAdapter(Context context,String identifiantLog)
	{
		mContext=context;
		mVideos = new ArrayList<ParsableTVReplayVideo>();

		mLayoutInflater = LayoutInflater.from(context);

		// retrieve from dimens image size
		mWidth = ImageUtil.getDimensionFromResources(mContext, R.dimen.replay_cell_video_list_image_width);
		mHeight = ImageUtil.getDimensionFromResources(mContext, R.dimen.replay_cell_video_list_image_height);

		// Stored label given at construction.
		mAdapterIdentifiant = identifiantLog;
	}

	@Override
	public int getCount()
	{
		// A null list passed to setVideos gives zero rows.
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
		try {
			final ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.cell_replay_video_list_layout, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.picture = (ImageView) convertView.findViewById(R.id.image_replay_logo);
				viewHolder.name = (TextView) convertView.findViewById(R.id.textview_replay_name);
				viewHolder.date = (TextView) convertView.findViewById(R.id.textview_replay_date);
				viewHolder.csa = (ImageView) convertView.findViewById(R.id.image_replay_csa);

				convertView.setTag(viewHolder);

			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ParsableTVReplayVideo video = getItem(position);

			// toUpperCase() follows the device's default locale.
			viewHolder.name.setText(video.name.toUpperCase());

			// video.csa and video.name must be non-null: only IndexOutOfBoundsException is caught.
			// Ratings are matched ignoring case; any other value clears the icon.
			if (video.csa.equalsIgnoreCase("tout public")) {
				viewHolder.csa.setImageResource(R.drawable.csa_tous);
			} else if (video.csa.equalsIgnoreCase("DEC. - DE 10 ANS")) {
				viewHolder.csa.setImageResource(R.drawable.csa_10);
			} else if (video.csa.equalsIgnoreCase("DEC. - DE 12 ANS")) {
				viewHolder.csa.setImageResource(R.drawable.csa_12);
			} else if (video.csa.equalsIgnoreCase("DEC. - DE 16 ANS")) {
				viewHolder.csa.setImageResource(R.drawable.csa_16);
			} else if (video.csa.equalsIgnoreCase("DEC. - DE 18 ANS")) {
				viewHolder.csa.setImageResource(R.drawable.csa_18);
			} else {
				// Clearing the icon keeps a recycled row from showing the rating of its previous
				// video.
				viewHolder.csa.setImageDrawable(null);
			}

			viewHolder.date.setText(video.getShortDate());

			String url;

			// Video picture first, then the collection picture, then the default one
			if (video.picture != null && !video.picture.endsWith("/") && !video.picture.equals("") ){
				// For example "a/b.png" is used directly, while "a/" or "" falls through to the
				// collection picture.
				url = ImageUtil.getContenuUrl(video.picture, "png", mWidth, mHeight, 0.0f, 0, mContext);
			} else if(video.pictureCollection != null && !video.pictureCollection.endsWith("/") && !video.pictureCollection.equals("")){
				url = ImageUtil.getContenuUrl(video.pictureCollection, "png", mWidth, mHeight, 0.0f, 0, mContext);
			} else if (mUrlDefault == null){
				// With no default set, an empty path still goes through getContenuUrl, so a URL is
				// always produced.
				url =	ImageUtil.getContenuUrl("", "png", mWidth, mHeight, 0.0f, 0, mContext);
			} else {
				url =	ImageUtil.getContenuUrl(mUrlDefault, "png", mWidth, mHeight, 0.0f, 0, mContext);
			}

			// ImageLoader loads the picture into the recycled ImageView.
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
		mVideos = videos;
		// Stores the caller's list itself, not a copy, and does not refresh the list.
		mUrlDefault = url_image_par_default;
	}

	private static class ViewHolder
	{
		ImageView picture;
		TextView name;
		TextView date;
		ImageView csa;

		/**
		 * Describes the four views, with "null" for any field not yet set; Hashtable gives no
		 * fixed key order.
		 */
		@Override
		public String toString()
		{
			Hashtable<String, String> viewHolderH = new Hashtable<String, String>();
			viewHolderH.put("name", name == null ? "null" : name.toString());
			viewHolderH.put("csa", csa == null ? "null" : csa.toString());
			viewHolderH.put("picture", picture == null ? "null" : picture.toString());
			viewHolderH.put("date", date == null ? "null" : date.toString());
			return viewHolderH.toString();
		}
	}
}
