/*
 * Fills a podcast episode from an XML element. pubDate and difdate are attributes read as
 * yyyy-MM-dd HH:mm:ss. The title and the HQ and LQ URLs are trimmed text from the first CDATA
 * child of their tags. A field that fails gets the epoch or "" plus a warning, without stopping
 * the rest. The playback flags all start false, and parse never touches them.
 */
package fr.zenrevan.nrjcore.model;

import fr.zenrevan.nrjcore.util.RSLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import redshift.tools.ParsableObject;

public class ParsableEpisode extends ParsableObject {

	// la classe d'erreur
	final private static String LOG_TAG = ParsableEpisode.class.getName();
	public String title;
	public Date pubDate;
	/**
	 * Read from the lowercase attribute "difdate".
	 */
	public Date difDate;

	public String urlHQ;
	public String urlLQ;

	public Radio.Format formatAudio_default = Radio.Format.MP3; // formattage
																// audio par
																// default
																// (souvent
																// utilisé)
	public boolean isPlaying = false; // boolean indiquant qu'on joue un morceau
										// de podcast
	public boolean isBuffering = false; // est ce que l'episode est en buffering
	public boolean isPausing = false; // est ce que l'episode est en pause
	public boolean alreadyPlayed = false; // est ce que l'episode a deja ete jouer

	/**
	 * The same pattern serves for parsing and for getPubDate/getDifDate, so the output matches the
	 * XML form.
	 */
	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public ParsableEpisode() {

	}

	@Override
	public void parse(Node n) {

		try {

			Element eElement = (Element) n;

			try {
				String pubDateString = eElement.getAttribute("pubDate");
				// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
				// of failing. Only text that does not fit the pattern, or a missing attribute,
				// falls back to the epoch.
				pubDate = formatter.parse(pubDateString);
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				pubDate = new Date(0);
			}

			try {
				String difDateString = eElement.getAttribute("difdate");
				difDate = formatter.parse(difDateString);
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				difDate = new Date(0);
			}

			try {
				CDATASection titleData = (CDATASection) eElement
						.getElementsByTagName("title").item(0).getChildNodes()
						.item(0);
				// trim drops the whitespace and line breaks that often surround CDATA content.
				title = titleData.getData().trim();
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				title = "";
			}

			try {
				CDATASection urlHQData = (CDATASection) eElement
						.getElementsByTagName("urlHQ").item(0).getChildNodes()
						.item(0);
				urlHQ = urlHQData.getData().trim();
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				urlHQ = "";
			}

			try {
				CDATASection urlLQData = (CDATASection) eElement
						.getElementsByTagName("urlLQ").item(0).getChildNodes()
						.item(0);
				urlLQ = urlLQData.getData().trim();
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				urlLQ = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getPubDate() {
		// Throws while pubDate is null, that is, before parse.
		return formatter.format(pubDate);
	}

	public String getDifDate() {
		return formatter.format(difDate);
	}

	@Override
	public String toString() {
		String retour = "null";
		try {
			Hashtable db = new Hashtable();

			db.put("title", title != null ? title : "null");
			db.put("isPlaying", String.valueOf(isPlaying));
			db.put("isBuffering", String.valueOf(isBuffering));
			db.put("isPausing", String.valueOf(isPausing));
			// Uses Date.toString, not the XML pattern. alreadyPlayed and formatAudio_default are
			// not listed.
			db.put("pubDate", pubDate != null ? pubDate.toString() : "null");
			db.put("difDate", difDate != null ? difDate.toString() : "null");
			db.put("urlHQ", urlHQ != null ? urlHQ : "null");
			db.put("urlLQ", urlLQ != null ? urlLQ : "null");

			retour = db.toString();
		} catch (Exception e) {
			// ne doit jamais arriver
		}

		return retour;
	}
}
