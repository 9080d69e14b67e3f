/*
 * Holds metadata for an item being played: track and other ids, artist, title, a store link, the
 * picture as a URL and as a loaded Drawable, and time and duration. toString gathers the fields as
 * strings into a Hashtable and prints that map. The Drawable is not included.
 */
package fr.zenrevan.nrjcore.model;

import android.graphics.drawable.Drawable;

import java.util.Hashtable;

public class MetaData {

	public String idTrack;
	public String ids;
	public int id;
	public int time;
	public int duration;
	public boolean isTrack;
	public String artist;
	public String title;
	public String urliTunes;
	public Drawable picture;
	public String pictureURL;

	// Empty constructor
	public MetaData() {

	}

	// constructor
	public MetaData(String idTrack, String ids, int id, boolean isTrack,
			String artist, String title, String urliTunes, String pictureURL,
			int time, int duration) {
		this.idTrack = idTrack;
		this.ids = ids;
		this.id = id;
		this.isTrack = isTrack;
		this.artist = artist;
		this.title = title;
		this.urliTunes = urliTunes;
		this.pictureURL = pictureURL;
		this.time = time;
		this.duration = duration;
	}

	@Override
	public String toString() {
		// Returned unchanged if building the map throws.
		String retour = "null";

		try {

			// Hashtable rejects null values, so each string field below is replaced by the literal
			// "null" when unset.
			Hashtable db = new Hashtable();
			// idTrack has a null guard like the other strings, since a null value would make
			// Hashtable throw.
			db.put("idTrack", idTrack != null ? idTrack : "null");
			db.put("ids", ids != null ? ids : "null");
			db.put("id", "" + id);
			db.put("time", String.valueOf(time));
			db.put("duration", String.valueOf(duration));
			db.put("isTrack", String.valueOf(isTrack));
			db.put("artist", artist != null ? artist : "null");
			db.put("title", title != null ? title : "null");
			db.put("urliTunes", urliTunes != null ? urliTunes : "null");
			db.put("pictureURL", pictureURL != null ? pictureURL : "null");

			// The identity hash in hex tells apart instances with equal fields. Keys print in
			// Hashtable order, not insertion order.
			db.put("objet_MetaData_@", String.valueOf(Integer
					.toHexString(this.hashCode())));

			retour = db.toString();

		} catch (Exception exception) {

			try {
				exception.printStackTrace();
			} catch (Exception localException) {
			}
		}
		return (retour);
	}
}
