package fr.zenrevan.nrjcore.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.adapter.PodcastDetailAdapter;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.ParsableEpisode;
import fr.zenrevan.nrjcore.model.ParsablePodcast;
import fr.zenrevan.nrjcore.player.PlaybackService;
import fr.zenrevan.nrjcore.player.PlaylistEntry;
import fr.zenrevan.nrjcore.util.ConnectivityUtil;
import fr.zenrevan.nrjcore.util.RSLog;

/**
 * Episodes of one podcast, pushed into PodcastsActivityGroup by PodcastsActivity and SharedMenu
 * with the podcast's index as extra "position". The header plays the current episode through the
 * shared PlaybackService, which also plays the radio.
 */
public class PodcastDetailActivity extends BaseActivity implements OnPreparedListener, OnCompletionListener, OnErrorListener {
	private static final String LOG_TAG = PodcastDetailActivity.class.getName();

	/**
	 * Local broadcasts sent by the player's notification buttons and audio focus loss
	 */
	public static final String TOGGLE_PLAYING_STATE = "fr.zenrevan.nrjcore.activity.PodcastDetailActivity.TOGGLE_PLAYING_STATE";
	public static final String STOP_PLAYER_SERVICE = "fr.zenrevan.nrjcore.activity.PodcastDetailActivity.STOP_PLAYER_SERVICE";

	private int mPosition;
	private ParsablePodcast mPodcast;
	private Bitmap mLogoBitmap;
	private PodcastDetailAdapter mAdapter;

	private TextView mEpisodeName, mCurrentTime, mEndTime;
	private SeekBar mSeekBar;
	private ProgressBar mBufferProgressBar;
	private ImageButton mPlayPauseButton;
	// While the user drags the seek bar, the progress broadcasts leave it alone
	private boolean mSeeking = false;

	/**
	 * The episode of the podcast that is playing, buffering or paused, or null. If several carry
	 * a state, the last one is returned, as PodcastDetailAdapter skips the last one.
	 */
	public static ParsableEpisode currentEpisode(ParsablePodcast podcast) {
		ParsableEpisode current = null;
		for (ParsableEpisode episode : podcast.episodes) {
			if (episode.isPlaying || episode.isBuffering || episode.isPausing) {
				current = episode;
			}
		}
		return current;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_podcasts);

		mPosition = getIntent().getIntExtra("position", 0);
		mPodcast = CommonData.getPodcasts().get(mPosition);

		((TextView) findViewById(R.id.textview_podcastdetail_player_name)).setText(mPodcast.name);
		// The loaded logo is kept for the player's notification
		ImageLoader.getInstance().displayImage(mPodcast.logoURL, (ImageView) findViewById(R.id.imageview_podcastdetail_player_logo),
				new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mLogoBitmap = loadedImage;
			}
		});

		mEpisodeName = (TextView) findViewById(R.id.textview_podcastdetail_player_episode_name);
		mCurrentTime = (TextView) findViewById(R.id.textview_current_time);
		mEndTime = (TextView) findViewById(R.id.textview_end_time);
		mBufferProgressBar = (ProgressBar) findViewById(R.id.progress_bar_podcast);

		mPlayPauseButton = (ImageButton) findViewById(R.id.imagebutton_podcastdetail_play_pause);
		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				togglePlayingState();
			}
		});

		mSeekBar = (SeekBar) findViewById(R.id.seek_bar_podcast);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				mSeeking = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				mSeeking = false;
				// The service seeks only once prepared, when the bar is in milliseconds
				if (playerEpisode() != null) {
					CommonData.getPlayer().seekTo(seekBar.getProgress());
				}
			}
		});

		mAdapter = new PodcastDetailAdapter(this, mPosition);
		ListView listView = (ListView) findViewById(R.id.listview_podcasts);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playEpisode(mAdapter.getItem(position));
			}
		});

		IntentFilter filter = new IntentFilter(TOGGLE_PLAYING_STATE);
		filter.addAction(STOP_PLAYER_SERVICE);
		LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerControlsReceiver, filter);

		// While the detail is shown, tapping the podcasts tab again goes back to the list. The
		// group's back key handling puts the tab's default listener back.
		if (getResources().getBoolean(R.bool.is_nrj)) {
			((TabActivity) getParent().getParent()).getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RSLog.v(LOG_TAG, "onClick tab podcast -> back to the list");
					PodcastsActivityGroup.group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			});
		}

		refreshUI();
	}

	@Override
	protected void onResume() {
		RSLog.i(LOG_TAG, "onResume");
		super.onResume();
		IntentFilter filter = new IntentFilter(PlaybackService.SERVICE_UPDATE_NAME);
		filter.addAction(PlaybackService.SERVICE_CLOSE_NAME);
		registerReceiver(mProgressReceiver, filter);
		if (CommonData.getPlayer() != null) {
			// A screen created again for the episode playing takes the player's callbacks back
			if (playerEpisode() != null) {
				setPlayerListeners(CommonData.getPlayer());
			}
			CommonData.getPlayer().sendProgressBroadcastEvent(true);
		}
		refreshUI();
	}

	@Override
	protected void onPause() {
		RSLog.i(LOG_TAG, "onPause");
		unregisterReceiver(mProgressReceiver);
		if (CommonData.getPlayer() != null) {
			CommonData.getPlayer().sendProgressBroadcastEvent(false);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerControlsReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		RSLog.i(LOG_TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return PodcastsActivityGroup.group.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The episode the player holds, if it belongs to this podcast
	 */
	private ParsableEpisode playerEpisode() {
		PlaybackService player = CommonData.getPlayer();
		Object media = (player != null) ? player.getCurrentMedia() : null;
		return mPodcast.episodes.contains(media) ? (ParsableEpisode) media : null;
	}

	private void setPlayerListeners(PlaybackService player) {
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	/**
	 * Stops whatever plays (the radio too) and plays the episode: HQ on Wi-Fi, else LQ, each
	 * falling back on the other when empty.
	 */
	private void playEpisode(ParsableEpisode episode) {
		PlaybackService player = CommonData.getPlayer();
		if (player == null) {
			RSLog.w(LOG_TAG, "playEpisode but player not launched");
			return;
		}
		// Only one episode is current: a paused one of any podcast is dropped
		for (ParsablePodcast podcast : CommonData.getPodcasts()) {
			for (ParsableEpisode anEpisode : podcast.episodes) {
				anEpisode.isPlaying = false;
				anEpisode.isBuffering = false;
				anEpisode.isPausing = false;
			}
		}
		boolean wifi = ConnectivityUtil.isConnectedToWIFI(this);
		String url = ((wifi && episode.urlHQ.length() > 0) || episode.urlLQ.length() == 0) ? episode.urlHQ : episode.urlLQ;
		RSLog.v(LOG_TAG, "playEpisode " + episode.title + " : " + url);

		// Read back by SharedMenu and by the service's notification
		CommonData.setCurrentIndexPodcast(mPosition);
		CommonData.setCurrentPodcastName(mPodcast.name);
		CommonData.setCurrentEpisodeName(episode.title);
		CommonData.setCurrentPodcastLogoBitmap(mLogoBitmap);
		// The radio stopped by listen must not be reported as a failed load
		RadiosActivity.testIfPlaying = false;

		setPlayerListeners(player);
		// The entry is set first: the service's progress loop reads it once prepared
		player.setCurrent(new PlaylistEntry(mPodcast.id, 0, url, episode.title, false, episode, episode.formatAudio_default));
		player.listen(url, mPodcast.name, episode.formatAudio_default, false, false, true, null);
		episode.isBuffering = true;
		episode.alreadyPlayed = true;
		resetProgress();
		refreshUI();
	}

	/**
	 * Pauses or resumes this podcast's episode, or plays one when none is current
	 */
	private void togglePlayingState() {
		PlaybackService player = CommonData.getPlayer();
		if (player == null) {
			return;
		}
		ParsableEpisode episode = playerEpisode();
		if (episode != null && player.isPlaying()) {
			player.pause();
			episode.isPlaying = false;
			episode.isPausing = true;
		} else if (episode != null && episode.isPausing) {
			player.playPodcast();
			episode.isPausing = false;
			episode.isPlaying = true;
		} else if (episode == null || !episode.isBuffering) {
			// The last episode played again, or the first one
			playEpisode(episode != null ? episode : mPodcast.episodes.get(0));
		}
		refreshUI();
	}

	private void endEpisode() {
		ParsableEpisode episode = playerEpisode();
		if (episode != null) {
			episode.isPlaying = false;
			episode.isBuffering = false;
			episode.isPausing = false;
		}
		refreshUI();
	}

	public void onPrepared(MediaPlayer mp) {
		ParsableEpisode episode = playerEpisode();
		if (episode != null) {
			episode.isBuffering = false;
			episode.isPlaying = true;
		}
		refreshUI();
	}

	public void onCompletion(MediaPlayer mp) {
		RSLog.v(LOG_TAG, "onCompletion");
		endEpisode();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		RSLog.w(LOG_TAG, "onError(" + what + ", " + extra + ")");
		endEpisode();
		return false;
	}

	private void refreshUI() {
		ParsableEpisode episode = currentEpisode(mPodcast);
		mEpisodeName.setText(episode != null ? episode.title : "");
		mBufferProgressBar.setVisibility(episode != null && episode.isBuffering ? View.VISIBLE : View.INVISIBLE);
		mPlayPauseButton.setImageResource(episode != null && episode.isPlaying ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		if (episode == null) {
			resetProgress();
		}
		mAdapter.notifyDataSetChanged();
	}

	private void resetProgress() {
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mCurrentTime.setText(formatTime(0));
		mEndTime.setText(formatTime(0));
	}

	private static String formatTime(int milliseconds) {
		return String.format("%02d:%02d", milliseconds / 60000, (milliseconds / 1000) % 60);
	}

	/**
	 * Every open detail screen gets these; only the one of the podcast played last acts on them.
	 */
	private BroadcastReceiver mPlayerControlsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RSLog.v(LOG_TAG, "onReceive " + intent.getAction());
			if (mPosition != CommonData.getCurrentIndexPodcast() || CommonData.getPlayer() == null) {
				return;
			}
			if (TOGGLE_PLAYING_STATE.equals(intent.getAction())) {
				togglePlayingState();
			} else if (STOP_PLAYER_SERVICE.equals(intent.getAction())) {
				CommonData.getPlayer().stopService();
				refreshUI();
			}
		}
	};

	/**
	 * Progress of the service (sticky UPDATE) and its end (CLOSE). While buffering the values are
	 * percents with a duration of 100, once prepared milliseconds.
	 */
	private BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ParsableEpisode episode = playerEpisode();
			if (PlaybackService.SERVICE_CLOSE_NAME.equals(intent.getAction())) {
				// A close sent by the stop before a new episode arrives while that one is buffering.
				PlaybackService player = CommonData.getPlayer();
				if (player == null || !player.isBuffering() && !player.isPlaying())
				for (ParsableEpisode anEpisode : mPodcast.episodes) {
					anEpisode.isPlaying = false;
					anEpisode.isBuffering = false;
					anEpisode.isPausing = false;
				}
				refreshUI();
			} else if (episode != null && !mSeeking) {
				int duration = intent.getIntExtra(PlaybackService.EXTRA_DURATION, 0);
				int position = intent.getIntExtra(PlaybackService.EXTRA_POSITION, 0);
				mSeekBar.setMax(duration);
				mSeekBar.setProgress(position);
				mSeekBar.setSecondaryProgress(intent.getIntExtra(PlaybackService.EXTRA_DOWNLOADED, 0));
				if (!episode.isBuffering) {
					mCurrentTime.setText(formatTime(position));
					mEndTime.setText(formatTime(duration));
				}
			}
		}
	};
}
