/*
 * Holds one radio station built from a JSON object, including its stream URLs, audio format and
 * favorite flag. readJSONObject copies each present key into the fields and picks the AAC or MP3
 * stream pair. When awparams is given, it tags both streams with that query parameter, then
 * reloads the favorite flag from shared preferences keyed on the station name. saveNationalValues
 * takes a one-time snapshot of the stream fields into a Backup, and restoreNationalValues copies
 * them back, so a station whose streams were replaced can return to the first set.
 */
package fr.zenrevan.nrjcore.model;

import android.content.Context;
import android.content.SharedPreferences;

import fr.zenrevan.nrjcore.util.RSLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Radio {

	private static final String TAG = Radio.class.getName();

	public static final String FILENAME_FAVORIS = "favoris";

	/**
	 * Prefix for the per-station favorite key; getKeyFavori appends the normalised name.
	 */
	public static final String PREF_FAVORITE = "favori_name_";


	public enum Format {
		MP3, AAC
	}

	public int idProgLive = -1;

	public String name = "";

	public String logoUrl = "";

	public String baseSongsUrl = "";

	public String streamLD = "";
	public String streamHD = "";
	public String url_hls = "";
	public String xtpage = "";
	public String date_create = "";
	public boolean isPremium = false;

	public Format formatAudio = Format.MP3;
	private boolean favori = false;

	public static final String PREFIX = "radio_logo_";

	/**
	 * Backup national
	 */
	private Backup mNational;



	/**
	 * Keys that are absent or JSON null leave the field as it was, so calling this again on an
	 * existing Radio overwrites only what the new object carries.
	 */
	public void readJSONObject(Context context, JSONObject o) {

		if (!o.isNull("idradio")) {
			idProgLive = o.optInt("idradio");
		}
		if (!o.isNull("name")) {
			name = o.optString("name").trim();
		}
		if (!o.isNull("basesongsurl")) {
			baseSongsUrl = o.optString("basesongsurl").trim();
		}
		if (!o.isNull("logo")) {
			logoUrl = o.optString("logo").trim();
		}

		if (!o.isNull("date_create")) {
			date_create = o.optString("date_create").trim();
		}
		if (!o.isNull("xtpage")) {
			xtpage = o.optString("xtpage").trim();
		}
		if (!o.isNull("url_hls")) {
			url_hls = o.optString("url_hls").trim();
		}

		// A present url_64k_aac selects AAC even when url_128k_mp3 also exists. The low stream
		// comes from the _low key, and each of the pair falls back to the other when empty, so
		// supplying only url_64k_aac makes both streams that one URL.
		if (!o.isNull("url_64k_aac")) {
			streamLD = o.optString("url_64k_aac_low").trim();
			streamHD = o.optString("url_64k_aac").trim();
			if (streamLD.equals("")) {
				streamLD = streamHD;
			}
			if (streamHD.equals("")) {
				streamHD = streamLD;
			}
			formatAudio = Format.AAC;
			if (!o.isNull("awparams")) {
				try {
					// Appends with & when the URL already has a query, otherwise with ?; the value
					// is URL-encoded, so "radio:abc" becomes "radio%3Aabc".
					streamLD += streamLD.contains("?") ? "&" : "?";
					streamLD += "awparams=" + URLEncoder.encode("radio:" + o.optString("awparams").trim(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					streamHD += streamHD.contains("?") ? "&" : "?";
					streamHD += "awparams=" + URLEncoder.encode("radio:" + o.optString("awparams").trim(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else if (!o.isNull("url_128k_mp3")) {
			streamLD = o.optString("url_128k_mp3_low").trim();
			streamHD = o.optString("url_128k_mp3").trim();
			if (streamLD.equals("")) {
				streamLD = streamHD;
			}
			if (streamHD.equals("")) {
				streamHD = streamLD;
			}
			formatAudio = Format.MP3;
			if (!o.isNull("awparams")) {
				try {
					streamLD += streamLD.contains("?") ? "&" : "?";
					streamLD += "awparams=" + URLEncoder.encode("radio:" + o.optString("awparams").trim(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					streamHD += streamHD.contains("?") ? "&" : "?";
					streamHD += "awparams=" + URLEncoder.encode("radio:" + o.optString("awparams").trim(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}

		// Runs last because the preference key is built from name, which must be read first.
		restoreFavoriteState(context);
	}


	public Radio(Context context, JSONObject jObject, boolean premium) {
		readJSONObject(context, jObject);
		// Set after reading, so the JSON never decides the premium flag.
		isPremium = premium;
	}

	@Override
	public String toString() {
		return "Radio{" +
				"idProgLive=" + idProgLive +
				", name='" + name + '\'' +
				", premium =" + isPremium +
				", logoUrl='" + logoUrl + '\'' +
				", baseSongsUrl='" + baseSongsUrl + '\'' +
				", streamLD='" + streamLD + '\'' +
				", streamHD='" + streamHD + '\'' +
				", url_hls='" + url_hls + '\'' +
				", xtpage='" + xtpage + '\'' +
				", date_create='" + date_create + '\'' +
				", formatAudio=" + formatAudio +
				", favori=" + favori +
				", mNational=" + mNational +
				'}';
	}

	private String getKeyFavori() {
		// Strips spaces, hyphens and underscores, so "Top - 40_x" maps to favori_name_Top40x, and
		// names that differ only in those characters share one favorite.
		return PREF_FAVORITE + name.trim().replace(" ", "").replace("-", "").replace("_", "");
	}

	public void restoreFavoriteState(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FILENAME_FAVORIS, Context.MODE_PRIVATE);
		favori = sp.getBoolean(getKeyFavori(), false);
	}

	public void setFavori(Context ctx, boolean isFavori) {
		SharedPreferences sp = ctx.getSharedPreferences(FILENAME_FAVORIS, Context.MODE_PRIVATE);
		// commit writes synchronously before the in-memory flag is updated.
		sp.edit().putBoolean(getKeyFavori(), isFavori).commit();
		favori = isFavori;
	}

	public boolean isFavori() {
		return favori;
	}

	/**
	 * Immutable snapshot of the five fields that restoreNationalValues copies back; name, logo,
	 * format and favorite are not included.
	 */
	public static class Backup {
		private final String baseSongsUrl;
		private final int idProgLive;
		private final String streamHD;
		private final String streamLD;
		private final String url_hls;

		public Backup(int idProgLive, String streamHD, String streamLD, String url_hls, String baseSongsUrl) {
			this.idProgLive = idProgLive;
			this.streamHD = streamHD;
			this.streamLD = streamLD;
			this.url_hls = url_hls;
			this.baseSongsUrl = baseSongsUrl;
		}

		@Override
		public String toString() {
			return "Backup{" +
					"baseSongsUrl='" + baseSongsUrl + '\'' +
					", idProgLive=" + idProgLive +
					", streamHD='" + streamHD + '\'' +
					", streamLD='" + streamLD + '\'' +
					", url_hls='" + url_hls + '\'' +
					'}';
		}
	}

	public void saveNationalValues() {
		// Only the first (national) values are kept
		if (mNational == null) {
			mNational = new Backup(idProgLive, streamHD, streamLD, url_hls, baseSongsUrl);
		}
	}

	/**
	 * True once saveNationalValues has run; restoreNationalValues does not clear the snapshot, so
	 * it stays true.
	 */
	public boolean isRegional() {
		return mNational != null;
	}

	/**
	 * saveNationalValues must have run before this, since mNational is read without a null check.
	 */
	public void restoreNationalValues() {
		RSLog.w(TAG, "restoreNationalValues() (because exception occurs when trying to read geolocalized radio stream)");
		idProgLive = mNational.idProgLive;
		streamHD = mNational.streamHD;
		streamLD = mNational.streamLD;
		url_hls = mNational.url_hls;
		baseSongsUrl = mNational.baseSongsUrl;
	}
}
