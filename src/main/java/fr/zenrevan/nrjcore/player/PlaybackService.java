/*
 * Runs audio playback as an Android service that drives two players: the platform MediaPlayer for
 * MP3 podcasts and streams, and MediaPlayerAAC for AAC web radio. Clients bind through
 * ListenBinder and call listen(). listen() stops any current playback, takes audio focus and
 * registers a headphone-unplug receiver. It then either prepares the MP3 player asynchronously,
 * with onPrepared later starting it and a progress thread, or starts the AAC player directly.
 * stop(boolean) releases what listen acquired and either removes the ongoing notification or swaps
 * it to a play button. Progress leaves as sticky broadcasts, radio metadata arrives by local
 * broadcast to refresh the notification, and the service stops itself once no client is bound and
 * nothing plays.
 */
package fr.zenrevan.nrjcore.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.zenrevan.nrjcore.LocalBroadcastReceiver;
import fr.zenrevan.nrjcore.NRJCoreApplication;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import fr.zenrevan.nrjcore.activity.MainTabActivity.OnPrerollListener;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.ParsableEpisode;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.model.Radio.Format;
import fr.zenrevan.nrjcore.player.MediaPlayerAAC.PlayerState;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.io.IOException;
import java.util.Hashtable;

import javax.annotation.concurrent.GuardedBy;

/**
 * Implements the MP3 player's callbacks and the audio-focus listener itself, so each of those
 * events lands on this instance; onCreate wires the MP3 player to it and listen passes it to
 * requestAudioFocus.
 */
public class PlaybackService extends Service implements OnPreparedListener, OnBufferingUpdateListener, OnCompletionListener,
        OnErrorListener, OnInfoListener, OnAudioFocusChangeListener {

	private static final String TAG = PlaybackService.class.getName();
	
	private static final String TAG_LIFECYCLE = "SERVICE LIFECYCLE - ";
	
	private static final String TAG_NRJPlayer = "NRJPlayer_PlaybackService";

	/**
	 * Intent action to declare receiver of this service
	 */
	private static final String SERVICE_PREFIX = "fr.zenrevan.nrj.service.";
	/**
	 * Action of the sticky progress broadcast built by updateProgress, carrying EXTRA_DURATION,
	 * EXTRA_DOWNLOADED and EXTRA_POSITION.
	 */
	public static final String SERVICE_UPDATE_NAME = SERVICE_PREFIX + "UPDATE";
	/**
	 * Action of the plain broadcast sent by cleanup whenever playback stops or completes.
	 */
	public static final String SERVICE_CLOSE_NAME = SERVICE_PREFIX + "CLOSE";

	private MediaPlayer mediaPlayerMP3 = null;
	
	private MediaPlayerAAC mediaPlayerAAC = null;
	
	/**
	 * Local relay created by listen only on SDK below 10 for non-resource URLs; stop() shuts it
	 * down and clears the field.
	 */
	private StreamProxy proxy = null;
	
	/**
	 * These three flags are guarded by the service monitor, so reads and writes go through the
	 * synchronized accessors below.
	 */
	@GuardedBy("this") 
	private boolean mBuffering;
	@GuardedBy("this") 
	private boolean mPrepared;
	@GuardedBy("this") 
	private boolean mLoading;

	/**
	 * The currently playing entry
	 */
	private PlaylistEntry current;

	private AudioManager mAudioManager;

	/**
	 * Receiver of the web radio metadata updates
	 */
	private PlayerBroadcastReceiver mPlayerBroadcastReceiver;
	
	private NoisyAudioStreamReceiver mNoisyAudioStreamReceiver;
	
	private NotificationManager mNotificationManager;
	
	private NotificationCompat.Builder mNotificationBuilder;
	
	/**
	 * Thread running updateProgressLoop; the runnable is created in onPrepared, so it exists only
	 * after a first MP3 preparation.
	 */
	private Thread updateProgressThread;
	private Runnable updateProgressLoop;

	/**
	 * is started in foreground
	 */
	private boolean mStartedInForeground;
	
	/**
	 * Tracks the number of clients binded to the service
	 */
	private int bindCount = 0;
	
	/**
	 * Last percent reported by onBufferingUpdate, 0 to 100; stop() resets it to 0 on the MP3 path.
	 */
	private int lastBufferPercent = 0;
	/**
	 * Loop condition read by the progress thread; clearing it lets the loop end after its current
	 * 300 ms sleep.
	 */
	private boolean sendProgressBroadcastEvent;
	
	/**
	 * Kept so the previous sticky progress broadcast can be removed before a new one is sent and
	 * again in cleanup.
	 */
	private Intent lastUpdateBroadcast;
	
	/**
	 * Set only when requestAudioFocus is granted and cleared in stop(); onAudioFocusChange acts on
	 * a loss only while it is true.
	 */
	private boolean mAudioManagerHasFocus = false;
	
	private boolean mNoisyAudioStreamReceiverIsRegistered = false;
	
	/**
	 * Written as a side effect by every notification builder; stop() and onAudioFocusChange read
	 * it to choose between radio and podcast actions.
	 */
	private boolean mNotificationDisplayedIsForWebRadio;
	
	public static final String EXTRA_COMING_FROM_NOTIFICATION_VOUSECOUTEZ = "extra_notif_vous_ecoutez";
	
	/* Broadcast extra */
	public static final String EXTRA_DURATION = "duration";
	public static final String EXTRA_DOWNLOADED = "downloaded";
	public static final String EXTRA_POSITION = "position";
	
	/**
	 * Passing true starts a fresh thread on updateProgressLoop each time; passing false only
	 * changes the flag that a running loop checks.
	 */
	public void sendProgressBroadcastEvent(boolean send){
		sendProgressBroadcastEvent = send;
		if(send) {
			updateProgressThread = new Thread(updateProgressLoop);
			updateProgressThread.start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RSLog.i(TAG, TAG_LIFECYCLE+"onStartCommand");
	    // START_NOT_STICKY: if the system kills the process, the service is not recreated until it
	    // is started or bound again.
	    return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		RSLog.i(TAG, TAG_LIFECYCLE+"onCreate");
		// The AAC player's id string is looked up by resource name in the app's package at runtime
		// rather than through R.
		mediaPlayerAAC = new MediaPlayerAAC(getString(getResources().getIdentifier("adswizz_playerid", "string", getApplicationInfo().packageName)));
		mediaPlayerMP3 = new MediaPlayer();
		// Routes every MP3 player callback to this service; listen depends on onPrepared to start
		// playback after prepareAsync.
		mediaPlayerMP3.setOnBufferingUpdateListener(this);
		mediaPlayerMP3.setOnCompletionListener(this);
		mediaPlayerMP3.setOnErrorListener(this);
		mediaPlayerMP3.setOnInfoListener(this);
		mediaPlayerMP3.setOnPreparedListener(this);
		mPlayerBroadcastReceiver = new PlayerBroadcastReceiver();
		// Radio metadata broadcasts refresh the notification through this receiver, which
		// onDestroy unregisters.
		LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerBroadcastReceiver, 
				new IntentFilter("fr.zenrevan.nrjcore.activity.RadiosActivity.METADATA"));
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioManagerHasFocus = false;
		mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
		mNoisyAudioStreamReceiverIsRegistered = false;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// One builder is reused by buildOnGoingNotification, so each build overwrites the content
		// of the previous one.
		mNotificationBuilder = new NotificationCompat.Builder(this);
		RSLog.w(TAG, "Playback service created");
	}

	/**
	 * Binder to this service
	 */
	public class ListenBinder extends Binder {
		/**
		 * Hands bound clients the service instance itself, so they call its methods directly in
		 * the same process.
		 */
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		RSLog.i(TAG, TAG_LIFECYCLE+"onBind");
		// Counts bound clients; onUnbind and onCompletion compare it with 0 before stopping the
		// service.
		bindCount++;
		RSLog.d(TAG, "Bound PlaybackService, count " + bindCount);
		return new ListenBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		RSLog.i(TAG, TAG_LIFECYCLE+"onUnbind");
		bindCount--;
		RSLog.d(TAG, "Unbinding PlaybackService, count "+bindCount);
		// If the client is deactivated, and nothing is playing, stop ourselves.
		if(!this.isPlaying() && bindCount == 0) {
			RSLog.w(TAG, "Will stop self");
			this.stopSelf();
		} else {
			RSLog.d(TAG, "Will not stop self");
		}
		// Returning false means onRebind is not called when clients bind again later.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RSLog.w(TAG, "Service exiting");
		
		// Unregister receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerBroadcastReceiver);
		// Stop player
		stopUpdateThread();
		// stopService runs stop(true): foreground and notification go, focus and the noisy
		// receiver are released and the active player is stopped, before the MP3 player is
		// released below.
		stopService();
		// Cleanup player
		synchronized (this) {
			if(mediaPlayerMP3 != null) {
				// Released under the service monitor, after which the field is null.
				mediaPlayerMP3.release();
				mediaPlayerMP3 = null;
			}
		}
	}
	
	/** 
	 * Player states
	 **/

	public synchronized boolean isPlaying(){
		// AAC states are checked first; a plain BUFFERING AAC state falls through to the MP3
		// player here and is reported by isBuffering instead.
		if(mediaPlayerAAC.playerState == PlayerState.PLAYING || mediaPlayerAAC.playerState == PlayerState.BUFFERING_WHILE_PLAYING){
			return true;
		} else {
			return mediaPlayerMP3.isPlaying();
		}
	}

	public synchronized boolean isBuffering() {
		// The AAC BUFFERING state wins; otherwise the flag set by listen, playPodcast, stop and
		// onError answers.
		if(mediaPlayerAAC.playerState == PlayerState.BUFFERING) {
			return true;
		} else {
			return mBuffering;
		}
	}

	public synchronized void setBuffering(boolean buffering) {
		mBuffering = buffering;
	}

	public synchronized boolean isPrepared() {
		// Side effect: a playing MP3 player forces the prepared flag to true, which makes position
		// and duration readable.
		if(mediaPlayerMP3.isPlaying()) {
			setPrepared(true);
		}
		return mPrepared;
	}

	public synchronized void setPrepared(boolean prepared) {
		mPrepared = prepared;
	}
	
	public synchronized boolean isLoading() {
		return mLoading;
	}
	
	public synchronized void setLoading(boolean loading) {
		mLoading = loading;
	}

	public PlaylistEntry getCurrentEntry(){
		return this.current;
	}
	
	public void setCurrent(PlaylistEntry current){
		this.current = current;
	}
	
	/* POSITION, DURATION, SEEK */

	public synchronized int getPosition() {
		
		// Position and duration are 0 until the MP3 player is prepared; MediaPlayer reports both
		// in milliseconds.
		return isPrepared() ? mediaPlayerMP3.getCurrentPosition() : 0;
	}

	public synchronized int getDuration() {
		
		return isPrepared() ? mediaPlayerMP3.getDuration() : 0;
	}

	public synchronized void seekTo(int pos) {
		
		// Seeks requested before preparation are dropped without notice.
		if(isPrepared()){
			mediaPlayerMP3.seekTo(pos);
		}
	}

	/* PLAY, STOP, PAUSE */
	
	/**
	 * Play the current media
	 */
	public synchronized void playPodcast() {

		try {
			RSLog.v(TAG_NRJPlayer, "play() title:"+this.current.title+", id:"+this.current.id+" "+toString());
			// start throws IllegalStateException when the player is not in a startable state; the
			// catch logs it and leaves buffering and the notification unchanged.
			mediaPlayerMP3.start();
			setBuffering(false);
			// The first call promotes the service to foreground; later calls only refresh the
			// notification, here showing the pause button.
			startForegroundOrUpdateNotification(buildOnGoingNotificationToStopPodcast());
		} catch(IllegalStateException e) {
			RSLog.e(TAG_NRJPlayer, "play - not prepared");
		}
	}
	
	public synchronized void pause() {
		RSLog.v(TAG_NRJPlayer, "pause() mp3 "+toString());
		if(isPlaying()) {
			mediaPlayerMP3.pause();
			// Swaps the notification to the play-button variant while the service stays in
			// foreground.
			startForegroundOrUpdateNotification(buildOnGoingNotificationToStartPodcast());
		}
	}

	public synchronized void stopService(){
		// stopService drops foreground and the notification; stop() keeps a notification that
		// offers a play button.
		stop(true);
	}
	
	public synchronized void stop(){
		stop(false);
	}
	
	/**
	 * Shared stop path: the flag only decides what happens to the notification, while focus
	 * release, receiver removal, player stop and cleanup run either way.
	 */
	private void stop(boolean stopService) {
		RSLog.v(TAG_NRJPlayer, "stop() "+toString());
		// true leaves foreground and cancels the notification; false replaces it with the start
		// variant of the type last shown, radio or podcast.
		if (stopService) {
			stopForeground(true);
			mStartedInForeground = false;
			mNotificationManager.cancel(R.id.player_ongoing_notification);
		} else {
			if (mNotificationDisplayedIsForWebRadio) {
				mNotificationManager.notify(R.id.player_ongoing_notification,
						buildOnGoingNotificationToStartWebRadio(
								CommonData.getCurrentRadioLogoBitmap(), CommonData.getCurrentRadio().name));
			} else {
				mNotificationManager.notify(R.id.player_ongoing_notification,
						buildOnGoingNotificationToStartPodcast());
			}
		}
		// Focus and the noisy receiver are released on both paths, undoing what listen acquired.
		mAudioManager.abandonAudioFocus(this);
		mAudioManagerHasFocus = false;
		try {
			// The registered flag stays true once listen sets it, so the catch covers a receiver
			// that is already unregistered.
			if (mNoisyAudioStreamReceiverIsRegistered) {
				unregisterReceiver(mNoisyAudioStreamReceiver);
			}
		} catch (IllegalArgumentException e) {
			RSLog.i(TAG, "unregisterReceiver for mNoisyAudioStreamReceiver failure");
		}
		// Any AAC state other than STOPPED means the radio is active, so only the AAC player is
		// stopped; otherwise the MP3 path runs.
		if(mediaPlayerAAC.playerState != PlayerState.STOPPED) {
			RSLog.d(TAG_NRJPlayer, "stop() AAC player");
			mediaPlayerAAC.stop();
			setPrepared(false);
			setBuffering(false);
		}
		else {
			lastBufferPercent = 0;
			// When the current media is a podcast episode, its playing, buffering and pausing
			// flags are reset.
			if (current != null && current.currentMedia instanceof ParsableEpisode) {
				RSLog.d(TAG, "Playing a podcast, set isPlaying mBuffering and isPausing to false");
				ParsableEpisode episode = (ParsableEpisode) current.currentMedia;
				episode.isPlaying = false;
				episode.isBuffering = false;
				episode.isPausing = false;
				RSLog.d(TAG, "episode : "+episode.toString());
			}
			try {
			if(mediaPlayerMP3 != null){
				// stop is called only on a playing player; the catch covers a player whose state
				// does not allow isPlaying or stop.
				if(mediaPlayerMP3.isPlaying()) {
					RSLog.d(TAG, "Stop() MP3 because was playing");
					mediaPlayerMP3.stop();
				}
			}
			} catch (IllegalStateException e) {
				RSLog.w(TAG, "IllegalStateException : "+e.getMessage());
			}
			
			setPrepared(false);
			setBuffering(false);
			// Stops the relay started by listen on old SDKs and drops the reference.
			if(proxy != null) {
				proxy.stop();
				proxy = null;
			}
		}
		// Every stop ends by removing the sticky progress broadcast and sending the close
		// broadcast.
		cleanup();
	}
	
	/* LISTEN */

	/**
	 * Notified right before a media URL starts playing
	 */
	public interface OnPlaybackServiceListener {
		public void onTestIfSomethingPlaying();
	}
	
	/**
	 * With playAd the preroll runs first and the real listen happens in onPrerollEnds; otherwise
	 * it runs at once. Either way the listener is told just before, and exceptions from the inner
	 * listen are logged rather than passed back.
	 */
	public void listen(final String url, final String radioName, final Format formatAudio, final boolean stream, final boolean playAd, final boolean isPodcast, final OnPlaybackServiceListener listener) {
		if (playAd) {
			MainTabActivity.launchPreroll(new OnPrerollListener() {
				
				@Override
				public void onPrerollStarts() {
					RSLog.i(TAG, "onPrerollStarts()");
				}
				
				@Override
				public void onPrerollEnds() {
					RSLog.i(TAG, "onPrerollEnds()");
					if (listener != null) {
						listener.onTestIfSomethingPlaying();
					}
					try {
						listen(url, radioName, formatAudio, stream, isPodcast);
					} catch (Exception e) {
						RSLog.w(TAG, e);
					}
				}
			});
		} else {
			if (listener != null) {
				listener.onTestIfSomethingPlaying();
			}
			try {
				listen(url, radioName, formatAudio, stream, isPodcast);
			} catch (Exception e) {
				RSLog.w(TAG, e);
			}
		}
	}
	
	/**
	 * Can throw from setDataSource or player setup; the seven-argument form catches these for its
	 * callers.
	 */
	public void listen(final String url, final String radioName, final Format formatAudio, final boolean stream, final boolean isPodcast)
			throws IllegalArgumentException, IllegalStateException, IOException {
		RSLog.v(TAG_NRJPlayer, "--> listen("+url+", "+stream+") "+toString());

		// Current playback is stopped first: a podcast request drops the notification via
		// stopService, while a radio request keeps one via stop().
		if (isPlaying() || isBuffering()) {
			if (isPodcast) {
				stopService();
			} else {
				stop();
			}
		}
		
		// Request audio focus for playback
		int result = mAudioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
		// If focus is refused, nothing is prepared or started and the noisy receiver is not
		// registered.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mAudioManagerHasFocus = true;
		    // Start playback.
			registerReceiver(mNoisyAudioStreamReceiver,
			        new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			mNoisyAudioStreamReceiverIsRegistered = true;
			RSLog.v(TAG_NRJPlayer, "FORMAT AUDIO = "+formatAudio+", player ready to be initialized");
			if(formatAudio == Radio.Format.MP3) {
				String playbackUrl = url;

				RSLog.v(TAG, "listening to " + playbackUrl + " stream="
						+ stream);
				RSLog.v(TAG, "SDK Version " + Build.VERSION.SDK);
				
				// Build.VERSION.SDK is a string; an unparsable value leaves 0, which selects the
				// proxy branch below.
				int sdkVersion = 0;
				try {
					sdkVersion = Integer.parseInt(Build.VERSION.SDK);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
	
				if (!url.contains("android.resource://") && sdkVersion < 10) {
					// If we're less than 2.3.3, we want the proxy.
					proxy = new StreamProxy();
					proxy.init();
					proxy.start();
					/* Prepare candidate URL */
					playbackUrl = String.format("http://127.0.0.1:%d/%s",
							proxy.getPort(), url);
					
				}

				/* Prepare the MediaPlayer */
				synchronized (PlaybackService.this) {
					RSLog.v(TAG, "listen() synchronized reset: " + playbackUrl); 

					// reset returns the player to the idle state, the only state in which
					// setDataSource is allowed, whatever the previous playback left.
					mediaPlayerMP3.reset();
					// Bundled resources need the Context and Uri form and loop; network URLs use
					// the string form.
					if (url.contains("android.resource://")){
						Uri playbackUri = Uri.parse(playbackUrl);
						mediaPlayerMP3.setDataSource(getApplicationContext(),
								playbackUri);
						mediaPlayerMP3.setLooping(true);
					} else {
						mediaPlayerMP3.setDataSource(playbackUrl);
					}
					mediaPlayerMP3.setAudioStreamType(AudioManager.STREAM_MUSIC);

					RSLog.v(TAG, "listen() synchronized Preparing: "
							+ playbackUrl);

					// Buffering stays true until onPrepared calls playPodcast, which clears it.
					setBuffering(true);
					setPrepared(false);
					// Returns at once; playback continues from the onPrepared callback.
					mediaPlayerMP3.prepareAsync();
					RSLog.v(TAG, "listen() synchronized Waiting for prepare"); 
				}
			} else 
				if( formatAudio == Radio.Format.AAC ) {
				synchronized (PlaybackService.this) {
					if(mediaPlayerAAC != null) {
						setPrepared(false);
						setBuffering(true);
						// Setting BUFFERING before start makes isBuffering report true at once, so
						// a following listen stops this stream first.
						mediaPlayerAAC.playerState = PlayerState.BUFFERING;
					}
				}	
				mediaPlayerAAC.start(url, this.getBaseContext());
				
				// The notification title falls back to an empty string, and the cover prefers the
				// metadata cover over the radio logo.
				String title = "";
				if(CommonData.getCurrentMetadataLabel() != null) {
					title = CommonData.getCurrentMetadataLabel();
				}
				Bitmap bitmap = CommonData.getCurrentRadioLogoBitmap();
				if(CommonData.getCurrentMetadataCoverBitmap() != null) {
					bitmap = CommonData.getCurrentMetadataCoverBitmap();
				}
				
				startForegroundOrUpdateNotification(buildOnGoingNotificationToStopWebRadio(bitmap, radioName, title));
			}
		}
	}

	/**
	 * Handler for the asynchronous prepare of the MP3 player
	 */
	public void onPrepared(MediaPlayer mp) {
		// Marked prepared before the isPlaying check, so getPosition and getDuration work from
		// here on.
		setPrepared(true);
		// Playback starts only if nothing is playing yet, which includes an AAC radio that is
		// playing or buffering while playing.
		if(!isPlaying()) {
			RSLog.v(TAG_NRJPlayer, "onPrepared() "+toString());
			playPodcast();
			// A new progress runnable is created for each preparation; sendProgressBroadcastEvent
			// reuses the latest one.
			updateProgressLoop = new Runnable() {
				@Override
				public void run() {
					boolean isPodcast = false;
					// Streams get no progress loop: run returns at once unless the entry is not a
					// stream.
					if (current.isStream) {
						isPodcast = false;
					} else {
						isPodcast = true;
					}
					
					if (isPodcast) {

						// Polls every 300 ms while buffering or prepared and while broadcasting is
						// enabled; an interrupt during sleep ends the thread.
						while ((PlaybackService.this.isBuffering() || PlaybackService.this.isPrepared()) && sendProgressBroadcastEvent) {
							updateProgress();
							try {
								Thread.sleep(300);
							} catch (InterruptedException ex) {
								return;
							}
						}
					}
				}
			};
			updateProgressThread = new Thread(updateProgressLoop);
			updateProgressThread.start();
			// The client listener fires only after playback and the progress thread have been
			// started.
			if(onPreparedListener != null) {
				onPreparedListener.onPrepared(mp);
			}
		}
	}

	/**
	 * Interrupts the progress thread and waits at most 3000 ms for it to finish.
	 */
	private void stopUpdateThread() {
		if (updateProgressThread != null) {
			updateProgressThread.interrupt();
			try {
				updateProgressThread.join(3000);
			} catch (InterruptedException ex) {
				RSLog.e(TAG, "", ex);
			}
		}

	}

	/**
	 * Handle MP3 player buffering updates
	 */
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
		// While buffering, each callback pushes a progress broadcast.
		if(this.isBuffering()) {
			updateProgress();
		}

		lastBufferPercent = percent;
	}

	/**
	 * Replaces the previous sticky broadcast. While buffering, duration is fixed at 100 so
	 * downloaded is a plain percent and position 0; otherwise downloaded is scaled to
	 * milliseconds. Example: 40 percent of a 300000 ms track gives downloaded 120000 alongside the
	 * real position.
	 */
	private synchronized void updateProgress() {
		RSLog.v(TAG,  "updateProgress()");
		if(mediaPlayerMP3 != null && (isPrepared() || isBuffering())) {
			if (lastUpdateBroadcast != null) {
				getApplicationContext().removeStickyBroadcast(lastUpdateBroadcast);
			}
			lastUpdateBroadcast = new Intent(SERVICE_UPDATE_NAME);
	
			int duration, downloaded = 0, position = 0;
			if(this.isBuffering()) {
				duration = 100;
				downloaded = lastBufferPercent;
				position = 0;
			} else {
				duration = this.getDuration();
				downloaded = (int)((lastBufferPercent / 100.0) * duration);
				position = this.getPosition();
			}
			lastUpdateBroadcast.putExtra(EXTRA_DURATION, duration);
			lastUpdateBroadcast.putExtra(EXTRA_DOWNLOADED, downloaded);
			lastUpdateBroadcast.putExtra(EXTRA_POSITION, position);
			// Keep sticky in case no component is 'listening' now.
			getApplicationContext().sendStickyBroadcast(lastUpdateBroadcast);
		}
	}
	
	public void onCompletion(MediaPlayer mp) {
		
		RSLog.v(TAG_NRJPlayer, "onCompletion(mediaplayer) "+toString());
		
		synchronized (PlaybackService.this) {
			/**
			 * If we aren't prepared at this point, it means that the MediaPlayer failed to handle the current
			 * item type.
			 */
			if(!isPrepared()) {
				RSLog.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
			}
		}
		
		// cleanup removes the sticky progress broadcast and sends the close broadcast before the
		// client listener runs.
		cleanup();

		if(this.onCompletionListener != null) {
			this.onCompletionListener.onCompletion(mp);
		}
		
		// If there's nothing playing at this point, stop ourselves
		if(bindCount == 0 && !this.isPlaying()) {
			// Stops the service only when no client is bound and neither player reports playing.
			this.stopSelf();
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized (PlaybackService.this) {
			RSLog.v(TAG_NRJPlayer, "onError("+what+", "+extra+") (MP3) "+toString());
			// Buffering is cleared on any error, but the client listener hears only about errors
			// raised before preparation.
			setBuffering(false);
			/**
			 * If we aren't prepared at this point, it means that the MediaPlayer failed to handle the current
			 * item type. Notify the error listener.
			 */
			if(!isPrepared()) {
				RSLog.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
				if(this.onErrorListener != null) {
					this.onErrorListener.onError(mp, what, extra);
				}
			}
		}
		// Returning false makes MediaPlayer go on to call onCompletion, so cleanup also runs after
		// an error.
		return false;
	}

	public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
		RSLog.v(TAG_NRJPlayer, "onInfo("+arg1+", "+arg2+") "+toString());
		// Info events are only logged; false marks them as not handled.
		return false;
	}

	public void onAudioFocusChange(int focusChange) {
		RSLog.e("DEBUG=====","onAudioFocusChange = "+focusChange+" -> mAudioManagerHasFocus = "+mAudioManagerHasFocus);
		switch (focusChange) {
		    case AudioManager.AUDIOFOCUS_GAIN:
		    	break;
		    // LOSS falls through into LOSS_TRANSIENT, and both act only while focus is still held,
		    // so a loss arriving after stop() is ignored.
		    case AudioManager.AUDIOFOCUS_LOSS:
		        // Lost focus for an unbounded amount of time: stop playback
		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		        // Lost focus for a short time, but we have to stop playback
		    	if (mAudioManagerHasFocus) {
					RadiosActivity.testIfPlaying = false;
		    		RSLog.e("DEBUG=====","onAudioFocusChange = "+focusChange+" -> mAudioManagerHasFocus = "+mAudioManagerHasFocus+", mNotificationDisplayedIsForWebRadio = "+mNotificationDisplayedIsForWebRadio);
		    		// The last notification type decides the local broadcast: STOP_PLAYING for the
		    		// radio, a play-state toggle for podcasts.
		    		if (mNotificationDisplayedIsForWebRadio) {
			        	Intent togglePlayerIntentW = new Intent(this, LocalBroadcastReceiver.class);
				        togglePlayerIntentW.setAction("fr.zenrevan.nrjcore.activity.RadiosActivity.STOP_PLAYING");
				        LocalBroadcastManager.getInstance(this).sendBroadcast(togglePlayerIntentW);
		    		} else {
			        	Intent togglePlayerIntentP = new Intent(this, LocalBroadcastReceiver.class);
				        togglePlayerIntentP.setAction("fr.zenrevan.nrjcore.activity.PodcastDetailActivity.TOGGLE_PLAYING_STATE");
				        LocalBroadcastManager.getInstance(this).sendBroadcast(togglePlayerIntentP);
		    		}
				}
		        break;
		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		        // Lost focus for a short time, but it's ok to keep playing
		        // at an attenuated level
		        break;
		}
	}

	/**
	 * Called from stop and onCompletion; the close broadcast is sent even when no progress
	 * broadcast exists.
	 */
	private void cleanup() {
		RSLog.v(TAG, "cleanup()");
		if (lastUpdateBroadcast != null) {
			getApplicationContext().removeStickyBroadcast(lastUpdateBroadcast);
		}
		// "Close" ourselves
		getApplicationContext().sendBroadcast(new Intent(SERVICE_CLOSE_NAME));
		
	}

	/**
	 * Each listener slot holds one callback; a new setter call replaces the previous one and null
	 * disables it.
	 */
	private OnCompletionListener onCompletionListener;
	public void setOnCompletionListener(OnCompletionListener l) {
		this.onCompletionListener = l;
	}

	private OnPreparedListener onPreparedListener;
	public void setOnPreparedListener(OnPreparedListener l) {
		this.onPreparedListener = l;
	}

	private OnErrorListener onErrorListener;
	public void setOnErrorListener(OnErrorListener l) {
		this.onErrorListener = l;
	}

	/**
	 * Returns null when there is no entry or the entry has no media.
	 */
	public Object getCurrentMedia() {
		if(this.current != null && this.current.currentMedia != null) {
			return this.current.currentMedia;
		} else {
			return null;
		}
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayerMP3;
	}
	
	public MediaPlayerAAC getMediaPlayerAAC() {
		return mediaPlayerAAC;
	}
	
	/**
	 * Builds a debug string from the synchronized state getters; any exception becomes a message
	 * instead of propagating out of the log calls that use it.
	 */
	public String toString(){
		try{
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("isPrepared", ""+this.isPrepared());
			map.put("isPlaying", ""+this.isPlaying());
			map.put("isBuffering", ""+this.isBuffering());
			map.put("isLoading", ""+this.isLoading());
			return "[playerState:"+map.toString()+", AACPlayerState:"+getMediaPlayerAAC().playerState+"]";
		} catch (Exception e){
			return "error when running toString() "+e.getMessage();
		}
	}
	
	/**
	 * Receiver of the web radio metadata, updates the notification with the new label and cover
	 */
	private class PlayerBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while the AAC player is not STOPPED and both label and image URL are
			// present; otherwise the notification is left as it is.
			if (intent.getAction() != null) {
				if (intent.getAction().equals("fr.zenrevan.nrjcore.activity.RadiosActivity.METADATA")
						&& mediaPlayerAAC != null
						&& mediaPlayerAAC.playerState != PlayerState.STOPPED) {
					final String metadataLabel = intent.getStringExtra("metadata_label");
					String metadataImageUrl = intent.getStringExtra("metadata_image_url");
					if (metadataLabel != null && metadataImageUrl != null) {
						// The image loads asynchronously; success shows the loaded cover, and
						// failure falls back to the radio logo, both with the new label under the
						// radio name.
						ImageLoader.getInstance().loadImage(metadataImageUrl,ImageUtil.getImageOptions(0),new SimpleImageLoadingListener(){
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								mNotificationManager.notify(R.id.player_ongoing_notification,
										buildOnGoingNotificationToStopWebRadio(loadedImage, CommonData.getCurrentRadio().name, metadataLabel));
							}
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								mNotificationManager.notify(R.id.player_ongoing_notification,
										buildOnGoingNotificationToStopWebRadio(CommonData.getCurrentRadioLogoBitmap(), CommonData.getCurrentRadio().name, metadataLabel));
							}
						});
					} 
				}
			}
		}
	}

	private class NoisyAudioStreamReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // The system sends this when audio output is about to move back to the speaker, such
	        // as when headphones are unplugged.
	        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
	            // Pause the playback only if it was playing
	        	if(mediaPlayerMP3 != null && mediaPlayerMP3.isPlaying()) {
	        		// A playing MP3 player is paused; otherwise, including for the AAC radio, a
	        		// stop is requested through the radio's local broadcast.
	        		PlaybackService.this.pause();
	        	} else {
	    			LocalBroadcastManager.getInstance(NRJCoreApplication.getContext()).sendBroadcast(new Intent("fr.zenrevan.nrjcore.activity.RadiosActivity.STOP_PLAYING"));
	        	}
	        }
	    }
	}
	
	/**
	 * Depends on mStartedInForeground, which stop(true) clears, so the next notification after a
	 * full stop enters foreground again.
	 */
	private void startForegroundOrUpdateNotification(Notification notification) {
		if (mStartedInForeground) {
			mNotificationManager.notify(R.id.player_ongoing_notification, notification);
		} else {
			// start service as foreground
			startForeground(R.id.player_ongoing_notification, notification);
			mStartedInForeground = true;
		}
	}
	
	/**
	 * In podcast notifications the button toggles through the podcast action and close stops the
	 * service. The title falls back to a listen label plus the app name and the subtitle to empty.
	 * The stop and start variants differ only in the icon.
	 */
	private Notification buildOnGoingNotificationToStopPodcast(){
		mNotificationDisplayedIsForWebRadio = false;
		
		Intent togglePlayerIntent = new Intent(this, LocalBroadcastReceiver.class);
        togglePlayerIntent.setAction("fr.zenrevan.nrjcore.activity.PodcastDetailActivity.TOGGLE_PLAYING_STATE");
        
        Intent stopServiceIntent = new Intent(this, LocalBroadcastReceiver.class);
        stopServiceIntent.setAction("fr.zenrevan.nrjcore.activity.PodcastDetailActivity.STOP_PLAYER_SERVICE");
        
        String title = this.getString(R.string.player_notif_listen)+" "+this.getString(R.string.app_name);
        if (CommonData.getCurrentPodcastName() != null) {
			title = CommonData.getCurrentPodcastName();
		}
        
        String subTitle = "";
        if (CommonData.getCurrentEpisodeName() != null) {
			subTitle = CommonData.getCurrentEpisodeName();
		}
        
		return buildOnGoingNotification(CommonData.getCurrentPodcastLogoBitmap(),
				title,
				subTitle,
				R.drawable.ic_action_pause,
				togglePlayerIntent,
				stopServiceIntent);
	}
	
	private Notification buildOnGoingNotificationToStartPodcast(){
		mNotificationDisplayedIsForWebRadio = false;
		
		Intent togglePlayerIntent = new Intent(this, LocalBroadcastReceiver.class);
		togglePlayerIntent.setAction("fr.zenrevan.nrjcore.activity.PodcastDetailActivity.TOGGLE_PLAYING_STATE");
		
		Intent stopServiceIntent = new Intent(this, LocalBroadcastReceiver.class);
		stopServiceIntent.setAction("fr.zenrevan.nrjcore.activity.PodcastDetailActivity.STOP_PLAYER_SERVICE");
		
		String title = this.getString(R.string.player_notif_listen)+" "+this.getString(R.string.app_name);
		if (CommonData.getCurrentPodcastName() != null) {
			title = CommonData.getCurrentPodcastName();
		}
		
		String subTitle = "";
        if (CommonData.getCurrentEpisodeName() != null) {
			subTitle = CommonData.getCurrentEpisodeName();
		}
		
		return buildOnGoingNotification(CommonData.getCurrentPodcastLogoBitmap(),
				title,
				subTitle,
				R.drawable.ic_action_play,
				togglePlayerIntent,
				stopServiceIntent);
	}
	
	/**
	 * The radio stop variant wires the button to STOP_PLAYING, while the start variant below uses
	 * START_PLAYING and an empty subtitle.
	 */
	private Notification buildOnGoingNotificationToStopWebRadio(Bitmap cover, String title, String subtitle){
		mNotificationDisplayedIsForWebRadio = true;
		
		Intent stopPlayerIntent = new Intent(this, LocalBroadcastReceiver.class);
	    stopPlayerIntent.setAction("fr.zenrevan.nrjcore.activity.RadiosActivity.STOP_PLAYING");
	    
	    Intent stopServiceIntent = new Intent(this, LocalBroadcastReceiver.class);
        stopServiceIntent.setAction("fr.zenrevan.nrjcore.activity.RadiosActivity.STOP_PLAYER_SERVICE");
        
        return buildOnGoingNotification(cover,
				title,
				subtitle,
				R.drawable.ic_action_pause,
				stopPlayerIntent,
				stopServiceIntent);
	}
	
	private Notification buildOnGoingNotificationToStartWebRadio(Bitmap cover, String title){
		mNotificationDisplayedIsForWebRadio = true;
		
		Intent playIntent = new Intent(this, LocalBroadcastReceiver.class);
        playIntent.setAction("fr.zenrevan.nrjcore.activity.RadiosActivity.START_PLAYING");
        
        Intent stopServiceIntent = new Intent(this, LocalBroadcastReceiver.class);
        stopServiceIntent.setAction("fr.zenrevan.nrjcore.activity.RadiosActivity.STOP_PLAYER_SERVICE");
        
        return buildOnGoingNotification(cover,
        		title,
				"",
				R.drawable.ic_action_play,
				playIntent,
				stopServiceIntent);
	}
	
	/**
	 * Both action intents target LocalBroadcastReceiver; the two PendingIntents share request code
	 * 0 but differ by action, so they stay distinct, and FLAG_UPDATE_CURRENT refreshes their
	 * extras.
	 */
	private Notification buildOnGoingNotification(Bitmap cover, String title, String subtitle, int imageViewPlayPauseResource,
			Intent intentTriggeredOnPlayPauseViewClick, Intent intentTriggeredOnCloseViewClick){

	    String packageName = getPackageName();
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        // Tapping the notification opens the app's launch activity with an extra marking that it
        // came from this notification.
        notificationIntent.putExtra(EXTRA_COMING_FROM_NOTIFICATION_VOUSECOUTEZ, true);
        
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_ongoing_notification);
		
        // A null title or subtitle keeps the layout's own text; a null cover falls back to the app
        // icon.
        if (title != null) {
			remoteViews.setTextViewText(R.id.text_view_title, title);
		}
        if (subtitle != null) {
			remoteViews.setTextViewText(R.id.text_view_subtitle, subtitle);
		}
        if (cover != null) {
			remoteViews.setImageViewBitmap(R.id.image_view_cover, cover);
		} else {
			remoteViews.setImageViewResource(R.id.image_view_cover, R.drawable.icon);
		}
        remoteViews.setImageViewResource(R.id.image_view_play_pause, imageViewPlayPauseResource);
        remoteViews.setOnClickPendingIntent(R.id.image_view_play_pause, PendingIntent.getBroadcast(PlaybackService.this, 0, intentTriggeredOnPlayPauseViewClick, PendingIntent.FLAG_UPDATE_CURRENT));
        remoteViews.setOnClickPendingIntent(R.id.image_view_close, PendingIntent.getBroadcast(PlaybackService.this, 0, intentTriggeredOnCloseViewClick, PendingIntent.FLAG_UPDATE_CURRENT));
        
		// Ongoing keeps it from being swiped away, and setOnlyAlertOnce limits sound or vibration
		// to the first post despite frequent rebuilds.
		return mNotificationBuilder
				.setSmallIcon(R.drawable.icon)
				.setContent(remoteViews)
				.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.build();
	}
	
}
