/*
 * Lists the episodes of one podcast, picked by its index in CommonData.getPodcasts() when the
 * adapter is built. On tablets every episode gets a row, with an icon for one of three states:
 * active (playing, buffering or paused), already played, or never played. On phones, when
 * PodcastDetailActivity.currentEpisode returns an episode, getCount drops one row and getItem
 * shifts positions past the active episode, leaving it out of the list. Phone rows show the played
 * state through the text color instead of an icon.
 */
package fr.zenrevan.nrjcore.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.PodcastDetailActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.ParsableEpisode;
import fr.zenrevan.nrjcore.model.ParsablePodcast;
import fr.zenrevan.nrjcore.util.RSLog;

public class PodcastDetailAdapter extends BaseAdapter {
    /**
     * Control
     */

    private final static String TAG = PodcastDetailAdapter.class.getName();

    /**
     * Var
     */

    private Context mContext;
    private final LayoutInflater mLayoutInflater;
    private ParsablePodcast mPodcast;
    private int mIdPodcast;
    private int mPictoPodcastsListenedId, mPictoPodcastsOnId, mPictoPodcastsOffId;

    /**
     * *Constructor
     */
    public PodcastDetailAdapter(Context context, int idPodcast) {
        mContext = context;

        mLayoutInflater = LayoutInflater.from(context);
        mIdPodcast = idPodcast;
        // idPodcast must be a valid index into the podcast list, otherwise get throws
        // IndexOutOfBoundsException; the chosen podcast stays fixed for the adapter's lifetime.
        mPodcast = CommonData.getPodcasts().get(mIdPodcast);

        // The drawable ids are resolved only on tablets; on phones they stay 0 and are read only
        // in the tablet branch of getView.
        if (CommonData.runOnTablet) {
            mPictoPodcastsListenedId = context.getResources().
                    getIdentifier("picto_podcasts_listened", "drawable", mContext.getApplicationInfo().packageName);

            mPictoPodcastsOffId = context.getResources().
                    getIdentifier("picto_podcasts_off", "drawable", mContext.getApplicationInfo().packageName);

            mPictoPodcastsOnId = context.getResources().
                    getIdentifier("picto_podcasts_on", "drawable", mContext.getApplicationInfo().packageName);
        }

        RSLog.d(TAG, "cell used: R.layout.cell_podcast_detail_layout");
    }

    /**
     * Override
     */

    @Override
    public int getCount() {
        int count;

        if (CommonData.runOnTablet) {
            count = (mPodcast.episodes != null) ? mPodcast.episodes.size() : 0;
        } else {
            ParsableEpisode currentEpisode = PodcastDetailActivity.currentEpisode(mPodcast);

            if (currentEpisode != null) {
                // One row fewer than there are episodes, because getItem skips the active episode.
                count = (mPodcast.episodes != null) ? mPodcast.episodes.size() - 1 : 0;
            } else {
                count = (mPodcast.episodes != null) ? mPodcast.episodes.size() : 0;
            }
        }

        return count;
    }

    @Override
    public ParsableEpisode getItem(int position) {
        ParsableEpisode episode = null;

        if (CommonData.runOnTablet) {
            episode = mPodcast.episodes.get(position);
        } else {
            ParsableEpisode currentEpisode = PodcastDetailActivity.currentEpisode(mPodcast);

            if (currentEpisode != null) {
                // Skip the episode that is currently playing, buffering or paused
                int indexPlaying = 0;

                for (int i = 0; i < mPodcast.episodes.size(); i++) {
                    ParsableEpisode anEpisode = mPodcast.episodes.get(i);
                    if (anEpisode.isPlaying || anEpisode.isBuffering || anEpisode.isPausing) {
                        indexPlaying = i;
                    }
                }
                // Positions at or past the active index move up by one. With 4 episodes and index
                // 1 active, count is 3 and positions 0, 1, 2 map to episodes 0, 2, 3.
                episode = (position >= indexPlaying) ? mPodcast.episodes.get(position + 1) : mPodcast.episodes.get(position);
            } else {
                episode = mPodcast.episodes.get(position);
            }
        }

        return episode;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.cell_podcast_detail_layout, parent, false);

            holder = new ViewHolder();
            holder.episode = getItem(position);
            holder.podcastState = (ImageView) convertView.findViewById(R.id.imageview_podcastdetail_state);
            holder.name = (TextView) convertView.findViewById(R.id.textview_podcastdetail_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The holder's episode is reset on every call, since recycled cells arrive holding the
        // previous position's episode.
        ParsableEpisode episode = getItem(position);
        holder.episode = episode;
        holder.name.setText(episode.title);

        if (CommonData.runOnTablet) {
            // The active state is tested first, so an episode that is both active and already
            // played shows the active icon.
            if (episode.isBuffering || episode.isPausing || episode.isPlaying) { // If episode is playing, buffering or paused
                holder.podcastState.setImageResource(mPictoPodcastsOnId);

            } else if (episode.alreadyPlayed) { // If episode already played
                holder.podcastState.setImageResource(mPictoPodcastsListenedId);

            } else { // Never played
                holder.podcastState.setImageResource(mPictoPodcastsOffId);
            }
        } else {
            // The color is set in both branches so a recycled row never keeps the previous
            // episode's color; Color.parseColor throws IllegalArgumentException on an unparseable
            // string.
            if (episode.alreadyPlayed) {
                holder.name.setTextColor(Color.parseColor(CommonData.colorTextSecondary));
            } else {
                holder.name.setTextColor(Color.parseColor(CommonData.colorTextPrimary));
            }
        }

        return convertView;
    }

    private static class ViewHolder {
        ParsableEpisode episode;
        ImageView podcastState;
        TextView name;
    }
}
