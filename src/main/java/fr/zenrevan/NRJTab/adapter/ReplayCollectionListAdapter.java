/*
 * Fills a list with one row per replay collection, showing its upper-cased name, its summary and a
 * picture loaded by ImageLoader from a URL that ImageUtil builds at the cell size read from
 * resources. The row at mSelectedCollection gets a plain white background and a visible arrow.
 * setCollections and setCategorySelected only store values; neither calls notifyDataSetChanged.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package fr.zenrevan.NRJTab.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.nrjcore.model.ParsableTVReplayCollection;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;
import java.util.List;

public class ReplayCollectionListAdapter extends BaseAdapter
{
	private final static String LOG_TAG = ReplayCollectionListAdapter.class.getName();
	private final static String LOG_Francois_TAG = "Tester";

	/**
	 * Index of the highlighted row; the default 0 highlights the first row.
	 */
	private int mSelectedCollection = 0;
	private Context mContext;

	private List<ParsableTVReplayCollection> mCollections;

	private final LayoutInflater mLayoutInflater;

	/**
	 * Cell picture size from dimens, passed to ImageUtil.getContenuUrl for each picture.
	 */
	private int mWidth;
	private int mHeight;

	public ReplayCollectionListAdapter(Context context)
	{
		// Caches a reference to the context passed to the constructor.
		mContext = context;

		mCollections = new ArrayList<ParsableTVReplayCollection>();

		mLayoutInflater = LayoutInflater.from(context);

		// retrieve from dimens image size
		mWidth = ImageUtil.getDimensionFromResources(mContext, R.dimen.replay_collection_cell_image_width);
		mHeight = ImageUtil.getDimensionFromResources(mContext, R.dimen.replay_collection_cell_image_height);
	}

	@Override
	public int getCount()
	{
		// A null list, set through setCollections(null), gives zero rows instead of an exception.
		return mCollections != null ? mCollections.size() : 0;
	}

	@Override
	public ParsableTVReplayCollection getItem(int position)
	{

		// No bounds check: an out-of-range position throws IndexOutOfBoundsException, which
		// getView catches.
		return mCollections.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// Only IndexOutOfBoundsException is caught; the row is then returned with whatever the
		// recycled view already showed.
		try {
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.cell_replay_collection_list_layout, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.picture = (ImageView) convertView.findViewById(R.id.image_replay_logo);
				viewHolder.name = (TextView) convertView.findViewById(R.id.textview_replay_name);
				viewHolder.sumup = (TextView) convertView.findViewById(R.id.textview_replay_sumup);
				viewHolder.fleche = (ImageView) convertView.findViewById(R.id.image_replay_fleche);
				viewHolder.background = (RelativeLayout) convertView.findViewById(R.id.relative_layout_replay_video_cell);
				convertView.setTag(viewHolder);

			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Display the background and the arrow
			if (position == mSelectedCollection)
			{
				viewHolder.fleche.setVisibility(View.VISIBLE);
				viewHolder.background.setBackgroundResource(R.drawable.bkg_white);
			}
			else
			{
				viewHolder.background.setBackgroundResource(R.drawable.selector_background_white);
				viewHolder.fleche.setVisibility(View.INVISIBLE);
			}

			ParsableTVReplayCollection collection = getItem(position);

			// Display the name of the collection
			viewHolder.name.setText(collection.name.toUpperCase());
			// The summary gets fewer lines when the name wraps: a name on two lines leaves the
			// summary one line, a one-line name gives it two.
			if(viewHolder.name.getLineCount() > 1){
				viewHolder.sumup.setSingleLine(true);
			}
			else {
				viewHolder.sumup.setSingleLine(false);
				viewHolder.sumup.setLines(2);
			}

			// Display the sumup of the collection
			viewHolder.sumup.setText(collection.sumup);

			//Display the picture
			String url = ImageUtil.getContenuUrl(collection.picture, "png", mWidth, mHeight, 0.0f, 0, mContext);

			// ImageLoader loads the picture into the recycled ImageView.
			ImageLoader.getInstance().displayImage(url, viewHolder.picture);

		}
		catch (IndexOutOfBoundsException e)
		{
			RSLog.e(LOG_TAG, "IndexOutOfBoundsException", e);
		}
		return convertView;
	}

	public void setCollections(List<ParsableTVReplayCollection> collections)
	{
		// Keeps the caller's list itself, so later changes to it show on the next redraw.
		mCollections = collections;
	}

	public void setCategorySelected(int position)
	{
		// Only stores the index; the highlight moves on the next redraw.
		mSelectedCollection = position;
	}

	private static class ViewHolder
	{
		ImageView picture;
		TextView name;
		TextView sumup;
		ImageView fleche;
		RelativeLayout background;
	}

}
