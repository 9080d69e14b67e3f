package fr.zenrevan.nrjcore.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Music stream volume as a value from 0 to 1. Both players play on STREAM_MUSIC, so the volume is
 * read and set through the AudioManager rather than on a player. The monitor checks the stream
 * volume on the main thread twice a second and tells the listeners when it changed, e.g. after a
 * hardware volume key.
 */
public class VolumeControl {

	private static final String TAG = VolumeControl.class.getName();

	private static final long MONITOR_PERIOD_MS = 500;

	private static VolumeControl sharedInstance;

	public interface VolumeChangeListener
	{
		void volumeChanged(float volume);
	}

	private AudioManager mAudioManager;
	private final List<VolumeChangeListener> mListeners = new ArrayList<VolumeChangeListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mMonitoring = false;
	/** Last stream index seen or set; -1 makes the first check report the current volume. */
	private int mLastIndex = -1;

	private final Runnable mMonitor = new Runnable()
	{
		@Override
		public void run()
		{
			checkVolume();
			mHandler.postDelayed(this, MONITOR_PERIOD_MS);
		}
	};

	public static synchronized VolumeControl sharedVolumeControl()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new VolumeControl();
		}
		return sharedInstance;
	}

	/**
	 * The player is not kept: its output goes to STREAM_MUSIC, which is what this class drives.
	 */
	public void configure(Activity parent, MediaPlayer mp)
	{
		mAudioManager = (AudioManager) parent.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * A listener already added is not added twice.
	 */
	public void addVolumeChangeListener(VolumeChangeListener listener)
	{
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	/**
	 * Reports the current volume at once, then each change. Calling it again while the monitor runs
	 * does nothing.
	 */
	public void startVolumeMonitor()
	{
		if (!mMonitoring)
		{
			mMonitoring = true;
			mHandler.post(mMonitor);
		}
	}

	/**
	 * volume from 0 to 1, rounded to the nearest stream step. The listeners are not told of it.
	 */
	public void setVolume(float volume)
	{
		if (mAudioManager == null)
		{
			return;
		}
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int index = Math.round(volume * max);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
		mLastIndex = index;
		RSLog.v(TAG, "setVolume(" + volume + ") -> " + index + "/" + max);
	}

	private void checkVolume()
	{
		int index = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (index != mLastIndex)
		{
			mLastIndex = index;
			int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = (float) index / max;
			for (VolumeChangeListener listener : mListeners)
			{
				listener.volumeChanged(volume);
			}
		}
	}
}
