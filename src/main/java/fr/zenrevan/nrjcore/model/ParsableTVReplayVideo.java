/*
 * Turns one replay-video XML element into public fields and orders videos by date. parse reads the
 * element's id attribute, then the first CDATA child of each named child tag, then the CDATA of
 * each file child marked HQ or LQ. Each field is read in its own try block, so a bad or missing
 * tag resets only that field to an empty string, -1 or the epoch. The three formatters belong to
 * each instance and are shared by parse, the setters, toString and getShortDate, so date text
 * going in and out uses the same patterns.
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
import org.w3c.dom.NodeList;

import redshift.tools.ParsableObject;

public class ParsableTVReplayVideo extends ParsableObject implements
		Comparable<Object> {
	private static final String LOG_TAG = ParsableTVReplayVideo.class.getName();
	public int id = -1;
	public int idCollection = -1;
	public String name;
	public String sumup;
	public String videoHQ;
	public String videoLQ;
	public String picture;
	public Date date;
	public Date time;
	public String csa;
	public String pictureCollection;
	public String weblink;

	/**
	 * Full timestamp pattern, for example "2014-03-05 20:45:00"; it is used both to parse the date
	 * tag and to print it in toString.
	 */
	DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Time-only pattern: parsing "20:45:00" gives a Date on the epoch day at that local time, so
	 * only its time part carries meaning.
	 */
	DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
	DateFormat shortDateFormatter = new SimpleDateFormat("dd/MM/yyyy");

	// *** LIFE-CYCLE *** ///

	public ParsableTVReplayVideo() {
		super();
		// pictureCollection is still unset here, so the text fields start out null
		weblink = csa = videoHQ = videoLQ = picture = sumup = name = pictureCollection;
		// Both dates start at the epoch rather than null, so getShortDate and compareTo have a
		// value to work on before parse runs.
		time = date = new Date(0);
	}

	// *** CORE *** ///

	@Override
	public void parse(Node n) {

		// Parse delle données
		try {
			RSLog.v(LOG_TAG, "Parse TvReplayVideo");
			Element e = (Element) n;
			try {
				// getAttribute returns an empty string when id is absent, which makes parseInt
				// throw and leaves -1.
				String str = e.getAttribute("id");
				this.id = Integer.parseInt(str);
			} catch (Exception e1) {
				this.id = -1;
				Log.w(LOG_TAG, "Exception id:" + e1.getMessage());
			}

			try {
				// A missing name tag makes item(0) null and the chained call throws, while a plain
				// text child fails the CDATA cast; both cases end in the catch.
				CDATASection s = (CDATASection) e.getElementsByTagName("name")
						.item(0).getChildNodes().item(0);
				this.name = s.getData();

			} catch (Exception e1) {
				this.name = "";
				Log.w(LOG_TAG, "Exception name:" + e1.getMessage());
			}

			try {
				CDATASection s = (CDATASection) e.getElementsByTagName("sumup")
						.item(0).getChildNodes().item(0);
				// Unlike the other tags, a sumup tag with no child node leaves sumup unchanged
				// instead of setting it to an empty string.
				if (s != null) {
					this.sumup = s.getData();
				}
			} catch (Exception e1) {
				this.sumup = "";
				Log.w(LOG_TAG, "Exception sumup:" + e1.getMessage());
			}

			try {
				CDATASection s = (CDATASection) e
						.getElementsByTagName("picture").item(0)
						.getChildNodes().item(0);

				this.picture = s.getData();

			} catch (Exception e1) {
				this.picture = "";
				Log.w(LOG_TAG, "Exception picture:" + e1.getMessage());
			}

			try {
				CDATASection s = (CDATASection) e.getElementsByTagName("date")
						.item(0).getChildNodes().item(0);
				// Text that does not match the full timestamp pattern throws ParseException, and
				// the date falls back to the epoch.
				Date d = dateFormatter.parse(s.getData());
				this.date = d;

			} catch (Exception e1) {
				this.date = new Date(0);
				Log.w(LOG_TAG, "Exception date:" + e1.getMessage());
			}

			try {
				CDATASection s = (CDATASection) e.getElementsByTagName("csa")
						.item(0).getChildNodes().item(0);
				this.csa = s.getData();

			} catch (Exception e1) {
				this.csa = "";
				Log.w(LOG_TAG, "Exception csa:" + e1.getMessage());
			}

			try {
				CDATASection s = (CDATASection) e
						.getElementsByTagName("weblink").item(0)
						.getChildNodes().item(0);
				this.weblink = s.getData();

			} catch (Exception e1) {
				this.weblink = "";
				Log.w(LOG_TAG, "Exception weblink:" + e1.getMessage());
			}

			try {
				CDATASection s = (CDATASection) e.getElementsByTagName("time")
						.item(0).getChildNodes().item(0);

				Date d = timeFormatter.parse(s.getData());
				this.time = d;

			} catch (Exception e1) {
				this.time = new Date(0);
				Log.w(LOG_TAG, "Exception time:" + e1.getMessage());
			}

			try {
				// Both URLs are cleared first, so a video with no matching file entry ends with
				// empty strings rather than values from an earlier parse.
				this.videoLQ = "";
				this.videoHQ = "";
				NodeList files = e.getElementsByTagName("file");
				for (int j = 0; j < files.getLength(); j++) {
					Node n1 = files.item(j);
					Element f = (Element) n1;
					// Quality matching ignores case; if several files share a quality, the last
					// one in document order wins.
					if (f.getAttribute("qualite").equalsIgnoreCase("HQ")) {

						CDATASection s;
						try {
							s = (CDATASection) f.getChildNodes().item(0);
							// An empty file element gives a null child and keeps the value already
							// set.
							if (s != null) {
								this.videoHQ = s.getData();
							}
						} catch (Exception e1) {
							this.videoHQ = "";
							Log.w(LOG_TAG, "Exception videoHQ:" + e1.getMessage());
						}
					}
					if (f.getAttribute("qualite").equalsIgnoreCase("LQ")) {

						CDATASection s;
						try {
							s = (CDATASection) f.getChildNodes().item(0);
							if (s != null) {
								this.videoLQ = s.getData();
							}
						} catch (Exception e1) {
							this.videoLQ = "";
							Log.w(LOG_TAG, "Exception videoLQ:" + e1.getMessage());
						}
					}
				}
			} catch (Exception e1) {
				this.videoLQ = "";
				Log.w(LOG_TAG, "Exception videoLQ:" + e1.getMessage());
			}

		} catch (Exception e) {
			// Reached when n is not an Element; the cast fails before any field is touched.
			Log.w(LOG_TAG, "Exception ParsableTVReplayVideo:" + e.getMessage());
		}
	}

	// *** OVERRIDEN METHODS *** //
	@Override
	public String toString() {
		// Returned unchanged if building the table throws.
		String str = "null";
		try {
			// Null fields are swapped for "null" because Hashtable rejects null values, and its
			// iteration order does not follow insertion, so keys may print in any order.
			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put("id", String.valueOf(id));
			table.put("name", name != null ? name : "null");
			table.put("sumup", sumup != null ? sumup : "null");
			table.put("videoHQ", videoHQ != null ? videoHQ : "null");
			table.put("videoLQ", videoLQ != null ? videoLQ : "null");
			table.put("date", date != null ? dateFormatter.format(date) : "null");
			table.put("time", time != null ? timeFormatter.format(time) : "null");
			table.put("csa", csa != null ? csa : "null");
			table.put("weblink", weblink != null ? weblink : "null");

			str = table.toString();
		} catch (Exception e) {
		}

		return str;
	}

	public void setDate(String date) {
		try {
			// On a ParseException the previous date is kept.
			Date d = dateFormatter.parse(date);
			this.date = d;
		} catch (ParseException e) {
			Log.w(LOG_TAG, "Exception :" + e.getMessage());
		}
	}

	public void setTime(String date) {
		try {
			Date d = timeFormatter.parse(date);
			this.time = d;
		} catch (ParseException e) {
			Log.w(LOG_TAG, "Exception :" + e.getMessage());
		}
	}

	public String getShortDate() {
		// Drops the time of day and prints the date as day/month/year.
		return shortDateFormatter.format(date);
	}

	/**
	 * Orders newest date first. Equal dates give 0, as does a failed cast or a null date.
	 */
	@Override
	public int compareTo(Object compare) {
		int result = 0;
		try {
			result = ((ParsableTVReplayVideo) compare).date.compareTo(date);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Parse TVReplayVideo => Exception" + e.getMessage());
		}
		return result;
	}

	public String toStringAdapter() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("name", name == null ? "null" : name);
		table.put("picture", picture == null ? "null" : picture);
		table.put("csa", csa == null ? "null" : csa);
		// Uses Date.toString rather than the formatters, so the date prints in the platform's
		// default long form.
		table.put("date", date == null ? "null" : date.toString());

		return table.toString();
	}

}
