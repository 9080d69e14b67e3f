// Stand-in for the AT Internet (Xiti) tagging library, written for this project from its callers; not the vendor's code.
// Hits are not sent anywhere: each one is recorded in a list that tests read with getSentHits().
package com.at;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ATTag {

	public enum OfflineMode { OfflineModeRequired }

	private static ATTag instance;
	private static final List<String> sentHits = new ArrayList<String>();

	final String siteId;

	private ATTag(String siteId) {
		this.siteId = siteId;
	}

	public static synchronized ATTag init(Context context, String subdomain, String siteId) {
		instance = new ATTag(siteId);
		return instance;
	}

	static synchronized ATTag getInstance() {
		return instance;
	}

	/** Hits are recorded as they are tagged, online or not. */
	public void setOfflineMode(OfflineMode mode) {
	}

	/** Hits are recorded as they are tagged, so nothing waits here. */
	public static void sendNow() {
	}

	static void record(String hit) {
		synchronized (sentHits) {
			sentHits.add(hit);
		}
	}

	/** The hits tagged so far, oldest first, as "s=site&s2=level2&p=page". */
	public static List<String> getSentHits() {
		synchronized (sentHits) {
			return new ArrayList<String>(sentHits);
		}
	}
}
