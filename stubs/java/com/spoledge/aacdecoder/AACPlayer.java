// Stand-in for the AAC decoder library (com.spoledge.aacdecoder, AdsWizz flavour), written for this project from its callers; not the vendor's code.
// Plays no sound: playAsync() opens the stream on its own thread asking for ICY metadata, reads
// it at the rate the server gives in "icy-br" (the audio buffer staying at most
// audioBufferCapacityMs ahead), hands each metadata block to the OnMetadataListener and drives the
// PlayerCallback as a decoder would. Callbacks arrive on the main thread.
package com.spoledge.aacdecoder;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AACPlayer {

	/** key='value'; fields of an ICY metadata block; a value may hold quotes. */
	private static final Pattern ICY_FIELD = Pattern.compile("(\\w+)='(.*?)';(?=\\w+='|$)", Pattern.DOTALL);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int audioBufferCapacityMs;
	private volatile PlayerCallback playerCallback;
	private volatile BufferReader.OnMetadataListener metadataListener;
	private Play current;

	public AACPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.playerCallback = playerCallback;
		this.audioBufferCapacityMs = audioBufferCapacityMs;
	}

	public void setPlayerCallback(PlayerCallback playerCallback) {
		this.playerCallback = playerCallback;
	}

	public void setOnMetadataListener(BufferReader.OnMetadataListener metadataListener) {
		this.metadataListener = metadataListener;
	}

	/** Stops what is playing and plays url on a new thread. */
	public void playAsync(String url) {
		stop();
		Play play = new Play(url);
		synchronized (this) {
			current = play;
		}
		new Thread(play, "AACPlayer").start();
	}

	public void stop() {
		Play play;
		synchronized (this) {
			play = current;
			current = null;
		}
		if (play != null)
			play.stop();
	}

	private class Play implements Runnable {

		private final String url;
		private volatile boolean stopped;
		private volatile InputStream in;

		Play(String url) {
			this.url = url;
		}

		void stop() {
			stopped = true;
			close();
		}

		private void close() {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}

		public void run() {
			URLConnection conn;
			try {
				conn = new URL(url).openConnection();
				conn.setRequestProperty("Icy-MetaData", "1");
				in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
			} catch (Exception e) {
				if (!stopped)
					exception(e);
				return;
			}
			Exception error = null;
			try {
				read((DataInputStream) in, conn.getHeaderFieldInt("icy-metaint", 0), conn.getHeaderFieldInt("icy-br", 0));
			} catch (Exception e) {
				if (!stopped)
					error = e;
			} finally {
				close();
				stopped();
				if (error != null)
					exception(error);
			}
		}

		/** Reads audio until the end or stop(), taking out a metadata block every metaInt bytes. */
		private void read(DataInputStream in, int metaInt, int kbps) throws Exception {
			byte[] buf = new byte[4096];
			int untilMeta = metaInt;
			long audioBytes = 0;
			long t0 = System.currentTimeMillis();
			boolean started = false;
			while (!stopped) {
				int n = in.read(buf, 0, metaInt > 0 ? Math.min(buf.length, untilMeta) : buf.length);
				if (n < 0)
					break;
				audioBytes += n;
				if (metaInt > 0 && (untilMeta -= n) == 0) {
					int len = in.read() * 16;
					if (len < 0)
						break;
					if (len > 0) {
						byte[] meta = new byte[len];
						in.readFully(meta);
						metadata(new String(meta, "UTF-8").trim());
					}
					untilMeta = metaInt;
				}
				if (!started) {
					started = true;
					started();
				}
				int bufferedMs = audioBufferCapacityMs;
				if (kbps > 0) {
					long aheadMs = audioBytes * 8 / kbps - (System.currentTimeMillis() - t0);
					if (aheadMs > audioBufferCapacityMs)
						Thread.sleep(aheadMs - audioBufferCapacityMs);
					bufferedMs = (int) Math.max(0, Math.min(aheadMs, audioBufferCapacityMs));
				}
				feed(bufferedMs);
			}
		}
	}

	private void metadata(String block) {
		final Hashtable<String, String> fields = new Hashtable<String, String>();
		Matcher m = ICY_FIELD.matcher(block);
		while (m.find())
			fields.put(m.group(1), m.group(2));
		handler.post(new Runnable() {
			public void run() {
				BufferReader.OnMetadataListener l = metadataListener;
				if (l != null)
					l.onMetadataFound(fields);
			}
		});
	}

	private void started() {
		handler.post(new Runnable() {
			public void run() {
				PlayerCallback cb = playerCallback;
				if (cb != null)
					cb.playerStarted();
			}
		});
	}

	private void feed(final int bufferedMs) {
		handler.post(new Runnable() {
			public void run() {
				PlayerCallback cb = playerCallback;
				if (cb != null)
					cb.playerPCMFeedBuffer(true, bufferedMs, audioBufferCapacityMs);
			}
		});
	}

	private void stopped() {
		handler.post(new Runnable() {
			public void run() {
				PlayerCallback cb = playerCallback;
				if (cb != null)
					cb.playerStopped(0);
			}
		});
	}

	private void exception(final Throwable t) {
		handler.post(new Runnable() {
			public void run() {
				PlayerCallback cb = playerCallback;
				if (cb != null)
					cb.playerException(t);
			}
		});
	}
}
