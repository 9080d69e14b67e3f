/*
 * Supplies the rows of a replay-video wall. Each row shows the uppercase name, a CSA rating icon,
 * a short date and a picture loaded through the shared ImageLoader. The constructor starts with an
 * empty list and reads the image size from dimension resources. setVideos later swaps in the list
 * and a fallback image URL without calling notifyDataSetChanged. getView reuses rows through a
 * ViewHolder stored in the view tag, picks the rating drawable from the video's csa text, and
 * builds the image URL from the first usable source among picture, pictureCollection and the
 * fallback.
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

public class ReplayVideosWallAdapter extends BaseAdapter {

    // Fields
    private Context mContext;
    /**
     * The list is held by reference as passed to setVideos; a null list counts as zero rows in
     * getCount.
     */
    private List<ParsableTVReplayVideo> mVideos;
    private final LayoutInflater mLayoutInflater;
    private String mAdapterIdentifiant;
    /**
     * The image size is read from the same dimension resources as ReplayVideosTousPublicsAdapter
     * and is used for every URL built in getView.
     */
    private int mWidth, mHeight;
    /**
     * This is the fallback image source for videos with no usable picture or pictureCollection;
     * while it is still null, an empty string is passed to getContenuUrl.
     */
    private String mUrlDefault = null;

    private static final String LOG_TAG = ReplayVideosWallAdapter.class.getName();
    private static final String LOG_Francois_TAG = "Gaspard";

    // Constructor
    public ReplayVideosWallAdapter(Context context, String identifiantAdapter) {
        this.mContext = context;
        this.mVideos = new ArrayList<ParsableTVReplayVideo>();
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mAdapterIdentifiant = identifiantAdapter;
        mWidth = ImageUtil.getDimensionFromResources(mContext,
                R.dimen.replay_cell_video_wall_image_width);
        mHeight = ImageUtil.getDimensionFromResources(mContext,
                R.dimen.replay_cell_video_wall_image_height);
    }

    @Override
    public int getCount() {
        return (mVideos != null) ? mVideos.size() : 0;
    }

    @Override
    public ParsableTVReplayVideo getItem(int position) {
        return mVideos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not follow its video when setVideos reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            ViewHolder holder = null;
            // A new row is inflated only when there is none to recycle; its four child views are
            // looked up once and kept in the holder.
            if (convertView == null) {

                convertView = mLayoutInflater.inflate(R.layout.cell_replay_video_wall_layout, parent,
                        false);
                holder = new ViewHolder();
                holder.picture = (ImageView) convertView.findViewById(R.id.image_replay_logo);
                holder.name = (TextView) convertView.findViewById(R.id.textview_replay_name);
                holder.date = (TextView) convertView.findViewById(R.id.textview_replay_date);
                holder.csa = (ImageView) convertView.findViewById(R.id.image_replay_csa);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // An index past the end of a list that shrank after getCount throws here; the catch
            // logs it and the row is returned without new content.
            ParsableTVReplayVideo replayVideo = getItem(position);
            holder.name.setText(replayVideo.name.toUpperCase());
            
            // Ratings are matched without regard to case. Any other value clears the CSA icon.
            if (replayVideo.csa.equalsIgnoreCase("tout public")) {
            	holder.csa.setImageResource(R.drawable.csa_tous);
            }
            else if (replayVideo.csa.equalsIgnoreCase("DEC. - DE 10 ANS")) {
            	holder.csa.setImageResource(R.drawable.csa_10);
            }
            else if (replayVideo.csa.equalsIgnoreCase("DEC. - DE 12 ANS")) {
            	holder.csa.setImageResource(R.drawable.csa_12);
            }
            else if (replayVideo.csa.equalsIgnoreCase("DEC. - DE 16 ANS")) {
            	holder.csa.setImageResource(R.drawable.csa_16);
            }
            else if (replayVideo.csa.equalsIgnoreCase("DEC. - DE 18 ANS")) {
            	holder.csa.setImageResource(R.drawable.csa_18);
            }
            else {
            	// Rows are recycled, so without this a row reused from a rated video would keep
            	// showing that video's icon.
            	holder.csa.setImageDrawable(null);
            }
            
            
            holder.date.setText(replayVideo.getShortDate());
               
            String picture;
            // Sources are tried in order, and one is usable when it is non-null, non-empty and
            // does not end in "/". So "replay/" falls through to pictureCollection and then to the
            // fallback.
            if (replayVideo.picture != null && !replayVideo.picture.endsWith("/") && !replayVideo.picture.equals("")) {
            	picture = ImageUtil.getContenuUrl(replayVideo.picture, "png", mWidth, mHeight, 0, 0, mContext);
            }
            else if (replayVideo.pictureCollection != null && !replayVideo.pictureCollection.endsWith("/") && !replayVideo.pictureCollection.equals("")) {
            	picture = ImageUtil.getContenuUrl(replayVideo.pictureCollection, "png", mWidth, mHeight, 0, 0, mContext);
            }
            else if (mUrlDefault == null) {
            	picture = ImageUtil.getContenuUrl("", "png", mWidth, mHeight, 0, 0, mContext);
            } else {
            	picture = ImageUtil.getContenuUrl(mUrlDefault, "png", mWidth, mHeight, 0, 0, mContext);
			}
            
            // This runs on every bind, recycled rows included, so the image view gets the request
            // for the video now at this position.
            ImageLoader.getInstance().displayImage(picture, holder.picture);
            
            
        } catch (IndexOutOfBoundsException e) {
            RSLog.e(LOG_TAG, "IndexOutOfBoundsException", e);
        }
        return convertView;
    }

    public void setVideos(List<ParsableTVReplayVideo> videos, String url_image_par_default) {
        mVideos = videos;
        mUrlDefault = url_image_par_default;
    }

    /**
     * The holder also keeps the rating icon; toString lists the four views keyed by name, in the
     * Hashtable's own order.
     */
    private static class ViewHolder {
        TextView date;
        TextView name;
        ImageView picture;
        ImageView csa;

        @Override
        public String toString() {
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("name", (name == null) ? "null" : name.toString());
            table.put("csa", (csa == null) ? "null" : csa.toString());
            table.put("picture", (picture == null) ? "null" : picture.toString());
            table.put("date", (date == null) ? "null" : date.toString());
            return table.toString();
        }
    }
}
