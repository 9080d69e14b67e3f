/*
 * Builds a podcast record from a DOM element: the id from an attribute, the name and logo URL from
 * CDATA children, and one ParsableEpisode per episode descendant. The header fields fall back to
 * -1 or "" on failure. Each episode is parsed on its own and added only if its parse does not
 * throw. The constructor creates the episode list empty and parse only appends to it, so parsing
 * twice into the same object accumulates episodes.
 */
package fr.zenrevan.nrjcore.model;

import fr.zenrevan.nrjcore.util.RSLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import redshift.tools.ParsableObject;

public class ParsablePodcast extends ParsableObject {
	private static final String		LOG_TAG		= ParsablePodcast.class.getName();

	public int						id;
	public String					name;
	public String					logoURL;
	public List<ParsableEpisode>	episodes;

	DateFormat						formatter	= new SimpleDateFormat("dd.MM.yy");

	public ParsablePodcast() {
		super();
		this.episodes = new ArrayList<ParsableEpisode>();
	}

	@Override
	public void parse(Node n) {
		try {
			
			Element e = (Element) n;

			try {
				String idString = e.getAttribute("id");
				this.id = Integer.parseInt(idString);
			} catch (Exception ex) {
				RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
				this.id = -1;
			}
			
			try {
				// The child must be a CDATA section, since plain text causes a ClassCastException
				// and the empty fallback. Whitespace around the value is trimmed.
				CDATASection titleData = (CDATASection) e.getElementsByTagName("title").item(0).getChildNodes().item(0);
				this.name = titleData.getData().trim();
			} catch (Exception ex) {
				RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
				this.name = "";
			}

			try {
				CDATASection pictureURLData = (CDATASection) e.getElementsByTagName("picture").item(0).getChildNodes().item(0);
				this.logoURL = pictureURLData.getData().trim();
			} catch (Exception ex) {
				RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
				this.logoURL = "";
			}

			// getElementsByTagName searches all descendants, not just direct children, so episode
			// elements nested at any depth are collected.
			NodeList episodesNodeList = e.getElementsByTagName("episode");
			for (int i = 0; i < episodesNodeList.getLength(); i++) {
				ParsableEpisode episode = new ParsableEpisode();
				try {
					episode.parse(episodesNodeList.item(i));

					this.episodes.add(episode);
				} catch (Exception ex) {
					RSLog.w(LOG_TAG, "Exception: " + ex.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		String s = "null";
		try {

			HashMap map = new HashMap();
			map.put("id", String.valueOf(this.id));
			map.put("name", this.name != null ? this.name : "null");
			map.put("logoURL", this.logoURL != null ? this.logoURL : "null");

			// The episodes' strings are not kept, so the result holds only id, name and logoURL.
			for (ParsableEpisode episode : episodes) {
				episode.toString();
			}

			s = map.toString();
		} catch (Exception e) {
		}
		return s;
	}

}
