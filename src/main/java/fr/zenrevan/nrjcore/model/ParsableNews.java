/*
 * Turns one DOM element of a news feed into a flat record. The numeric id and the publication
 * timestamp come from attributes, and theme, title, picture, summary and site link come from the
 * text of child elements. parse reads each field in its own try block, so one malformed part only
 * logs a warning and sets a fallback (-1, the epoch date or an empty string), while the other
 * fields still load. getPubDate and toString read those fields afterwards, and compareTo lets a
 * list of items be sorted by title.
 */
package fr.zenrevan.nrjcore.model;

import fr.zenrevan.nrjcore.util.RSLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import redshift.tools.ParsableObject;

public class ParsableNews extends ParsableObject implements Comparable<Object> {
	private static final String		LOG_TAG		= ParsableNews.class.getName();

	public int						id;
	public String 					theme;
	public String					title;
	public Date						pubDate;
	public String					pictureHD;
	public String					sumup;
	public String					sitelink;

	/**
	 * This parses the feed's timestamp attribute, and finalFormatter renders the same Date as
	 * day/month/year, so getPubDate drops the time of day. Each instance owns its own pair of
	 * formatters.
	 */
	DateFormat						formatter			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	DateFormat						finalFormatter	= new SimpleDateFormat("dd/MM/yyyy");

	@Override
	public void parse(Node n) {
			try {
				Element e = (Element) n;

				try {
					String idString = e.getAttribute("id");
					// An absent attribute reads as an empty string, which parseInt rejects, so a
					// missing id also ends in -1.
					this.id = Integer.parseInt(idString);
				} catch (Exception ex) {
					RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
					this.id = -1;
				}

				try {
					String pubDateString = e.getAttribute("pubdate");
					this.pubDate = this.formatter.parse(pubDateString);
				} catch (Exception ex) {
					RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
					this.pubDate = new Date(0);
				}

				try {
					// The first child of the first matching descendant must exist. An empty
					// element makes item(0) null, and the NullPointerException selects the
					// empty-string fallback.
					Node themeNode = e.getElementsByTagName("theme").item(0).getChildNodes().item(0);
					this.theme = themeNode.getNodeValue();
				} catch (Exception ex) {
					RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
					this.theme = "";
				}

				try {
					Node titleNode = e.getElementsByTagName("title").item(0).getChildNodes().item(0);
					this.title = titleNode.getNodeValue();
				} catch (Exception ex) {
					RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
					this.title = "";
				}
	
				try {
					Node pictureNode = e.getElementsByTagName("picture").item(0).getChildNodes().item(0);
					this.pictureHD = pictureNode.getNodeValue();
				} catch (Exception ex) {
					RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
					this.pictureHD = "";
				}

				try {
					Node sumupNode = e.getElementsByTagName("sumup").item(0).getChildNodes().item(0);
					this.sumup = sumupNode.getNodeValue();
				} catch (Exception ex) {
					RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
					this.sumup = "";
				}

				try {
					// A missing sitelink element skips the assignment and leaves sitelink
					// unchanged, which is null on a fresh object. A present but empty element
					// throws and sets it to "".
					if (e.getElementsByTagName("sitelink").item(0) != null) {
						Node sitelinkNode = e.getElementsByTagName("sitelink").item(0).getChildNodes().item(0);
						this.sitelink = sitelinkNode.getNodeValue();
					}
				} catch (Exception ex) {
					RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
					this.sitelink = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public String getPubDate() {		
		// This throws if pubDate is null, which happens when parse has not run or stopped before
		// the date step.
		return this.finalFormatter.format(this.pubDate);
	}

	public String toString() {
		String s = "null";
		try {
			// Null fields print as the word "null", and HashMap gives no fixed key order in the
			// output. pictureHD is listed under the key picture.
			HashMap map = new HashMap();
			map.put("id", String.valueOf(this.id));
			map.put("pubdate", this.pubDate != null ? this.pubDate.toString() : "null");
			map.put("theme", this.theme != null ? this.theme : "null");
			map.put("title", this.title != null ? this.title : "null");
			map.put("picture", this.pictureHD != null ? this.pictureHD : "null");
			map.put("sumup", this.sumup != null ? this.sumup : "null");
			map.put("sitelink", this.sitelink != null ? this.sitelink : "null");

			s = map.toString();
		} catch (Exception e) {
		}
		return s;
	}

	public int compareTo(Object news) {
		int result = 0;
		
		try {
			// Ordering is lexicographic by title through String.compareTo, so case matters and "B"
			// sorts before "a". A null title or a non-news argument raises an exception that this
			// catch does not handle.
			result = this.title.compareTo(((ParsableNews)news).title);
		} catch(IllegalArgumentException e) {
			
		}
	
		return result;
	}
}
