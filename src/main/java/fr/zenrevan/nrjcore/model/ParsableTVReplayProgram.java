/*
 * Maps one TV replay program element to a playable item. Besides the id attribute, title,
 * subtitle, picture and collection id, it walks into the first offres/offre block for the start
 * date, the CSA code, and the first video's id and MP4 address. Nested try blocks give each step a
 * fallback. A missing inner element resets only its own fields, while a missing offres or offre
 * block resets the date, CSA and both video fields together. compareTo sorts programs by date,
 * newest first.
 */
package fr.zenrevan.nrjcore.model;

import android.util.Log;

import fr.zenrevan.nrjcore.util.RSLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import redshift.tools.ParsableObject;

public class ParsableTVReplayProgram extends ParsableObject implements Comparable<Object> {
	private static final String LOG_TAG = ParsableTVReplayProgram.class.getName();

	public int					id;
	public int					idVideo;
	public int					idCollection;
	public Date					date;
	public String				picture;
	public String				title;
	public String				subtitle;
	public String				videoMP4;
	public String				csa;
	public String				idVideoString;

	/**
	 * parse and setDate share this "yyyy-MM-dd HH:mm:ss" pattern, and a string that does not match
	 * throws ParseException.
	 */
	DateFormat					dateFormatter	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	DateFormat					timeFormatter	= new SimpleDateFormat("HH:mm:ss");
	
	DateFormat					shortDateFormatter	= new SimpleDateFormat("dd/MM/yyyy");
	
	@Override
	public void parse(Node n) {
		try {

			RSLog.v(LOG_TAG, "Parse TvReplayProgram");

			Element e = (Element) n;

			// ===========ID============
			try {
				// The attribute name is upper-case ID here, and getAttribute is case-sensitive, so
				// a lower-case id attribute yields "" and then -1.
				String idString = e.getAttribute("ID");
				this.id = Integer.parseInt(idString);
			} catch (Exception ex) {
				this.id = -1;
				Log.w(LOG_TAG, "Exception id: " + ex.getMessage());
			}

			// ===========DATE===========
			try {
				Element offres = (Element) e.getElementsByTagName("offres").item(0);
				// If offres is missing, offres is null and this line throws into the outer catch
				// below, which resets the date, CSA and video fields at once.
				Element offre = (Element) offres.getElementsByTagName("offre").item(0);

				try {
					String dateString = offre.getAttribute("startdate");
					this.date = this.dateFormatter.parse(dateString);
				} catch (Exception ex) {
					// The epoch date marks an unknown start, so in the newest-first order such a
					// program sorts after every program dated later than the epoch.
					this.date = new Date(0);
					Log.w(LOG_TAG, "Exception date: " + ex.getMessage());
				}

				// =============CSA===========
				try {
					Element infos = (Element) offre.getElementsByTagName("infos").item(0);
					// A missing infos element gives a null infos and a NullPointerException, and
					// the csa value must be CDATA or the cast fails.
					CDATASection csaData = (CDATASection) infos.getElementsByTagName("csa").item(0).getChildNodes().item(0);
					this.csa = csaData.getData();					
				} catch (Exception ex) {
					this.csa = "";
					Log.w(LOG_TAG, "Exception csa: " + ex.getMessage());
				}

				// =========== FILE ===========
				try {
					Element videos = (Element) offre.getElementsByTagName("videos").item(0);
					Element video = (Element) videos.getElementsByTagName("video").item(0);

					try {
						// getAttribute returns "" when ID is absent, so a missing attribute ends
						// here as an empty string without reaching this catch.
						this.idVideoString = video.getAttribute("ID");
					} catch (Exception ex) {
						this.idVideoString = "";
						Log.w(LOG_TAG, "Exception idVideoString: " + ex.getMessage());
					}

					
					try {
						// The MP4 address is the video element's first child, read as CDATA. A
						// text node before the CDATA, such as whitespace, makes the cast fail and
						// triggers the fallback.
						CDATASection videoMP4Data = (CDATASection) video.getChildNodes().item(0);
						this.videoMP4 = videoMP4Data.getData();
					} catch (Exception ex) {
						this.videoMP4 = "";
						Log.w(LOG_TAG, "Exception videoMP4: " + ex.getMessage());
					}
					
				} catch (Exception ex) {
					// This is reached when videos or video is missing. The CSA and date already
					// set stay as they are.
					this.videoMP4 = "";
					this.idVideoString = "";
					Log.w(LOG_TAG, "Exception balise videos/video : " + ex.getMessage());

				}

			} catch (Exception ex) {
				this.videoMP4 = "";
				this.idVideoString = "";
				this.csa = "";
				this.date = new Date(0);
				
				Log.w(LOG_TAG, "Exception balise offres/offre : " + ex.getMessage());
			}

			// ===========TITLE===========
			try {

				CDATASection titleData = (CDATASection) e.getElementsByTagName("title").item(0).getChildNodes().item(0);
				this.title = titleData.getData();

			} catch (Exception ex) {
				this.title = "";
				Log.w(LOG_TAG, "Exception title: " + ex.getMessage());
			}

			// ===========SUBTITLE===========
			try {

				CDATASection subtitleData = (CDATASection) e.getElementsByTagName("subtitle").item(0).getChildNodes().item(0);
				this.subtitle = subtitleData.getData();

			} catch (Exception ex) {
				this.subtitle = "";
				Log.w(LOG_TAG, "Exception subtitle: " + ex.getMessage());
			}

			// ===========PICTURE===========
			try {
				Element photos = (Element) e.getElementsByTagName("photos").item(0);
				Element photo = (Element) photos.getElementsByTagName("photo").item(0);

				CDATASection pictureData = (CDATASection) photo.getChildNodes().item(0);
				this.picture = pictureData.getData();
			} catch (Exception ex) {
				this.picture = "";
				Log.w(LOG_TAG, "Exception picture: " + ex.getMessage());
			}
			
			// ===========ID COLLECTION===========
			try {
				// getNodeValue returns the content of both text and CDATA children.
				// Integer.valueOf is unboxed into the int field, and a non-numeric value such as
				// "12a" falls back to -1.
				String idCollectionString = e.getElementsByTagName("collectionvideoid").item(0).getChildNodes().item(0).getNodeValue();
				this.idCollection = Integer.valueOf(idCollectionString);
			} catch (Exception ex) {
				this.idCollection = -1;
				Log.w(LOG_TAG, "Exception idCollection: " + ex.getMessage());
			}


		} catch (Exception e) {
			e.printStackTrace();
			Log.w(LOG_TAG, "Exception ParsableTVReplayProgram: " + e.getMessage());
		}

	}

	public String toString() {
		String s = "null";
		try {
			// Hashtable refuses null values, so every field is turned into a string and each null
			// into "null" before put.
			Hashtable map = new Hashtable();
			map.put("id", String.valueOf(this.id));
			map.put("idVideo", String.valueOf(this.idVideo));
			map.put("idCollection", String.valueOf(this.idCollection));
			map.put("title", this.title != null ? this.title : "null");
			map.put("subtitle", this.subtitle != null ? this.subtitle : "null");
			map.put("picture", this.picture != null ? this.picture : "null");
			map.put("videoMP4", this.videoMP4 != null ? this.videoMP4 : "null");
			map.put("csa", this.csa != null ? this.csa : "null");
			map.put("idVideoString", this.idVideoString != null ? this.idVideoString : "null");
			map.put("date", this.date != null ? this.date.toString() : "null");

			s = map.toString();
		} catch (Exception e) {
		}
		return s;
	}
	
	public void setDate(String date){
	
		try {
			// On a ParseException the previous date is kept and only a stack trace is printed.
			this.date = this.dateFormatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
	}
	
	public String getShortDate() {	
		// This throws if date is null, for example on an object that was never parsed or given a
		// date.
		return shortDateFormatter.format(this.date);
	}

	/**
	 * Newest first. Equal dates give 0. A null date on either
	 * side throws.
	 */
	public int compareTo(Object video) {
		// Comparing the other program's date to this one reverses the natural order. If this date
		// is later, other.compareTo(this) is negative, so this program sorts first.
		return ((ParsableTVReplayProgram) video).date.compareTo(this.date);
	}
}
