/*
 * Describes a TV replay collection read from one DOM element: the id and video count come from
 * attributes, and the name, summary, picture and category come from CDATA children. The
 * constructor sets every field to a default (-1 or "") and seeds the video list with one empty
 * ParsableTVReplayVideo, and parse does not touch that list. Each field is read in its own try
 * block, which resets it to the default and logs a warning naming the field.
 */
package fr.zenrevan.nrjcore.model;

import android.util.Log;

import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import redshift.tools.ParsableObject;

public class ParsableTVReplayCollection extends ParsableObject {
	private static final String				LOG_TAG		= ParsableTVReplayCollection.class.getName();

	public int								id;
	/**
	 * This is read from the nbr attribute and is -1 when that attribute is absent or not a number.
	 */
	public int								nbr;
	public String							picture;
	public String							category;
	public String							sumup;
	public String							name;
	public List<ParsableTVReplayVideo>		videos;

	public ParsableTVReplayCollection() {
		super();
		
		this.id = -1;
		this.nbr = -1;
		this.category = "";
		this.picture = "";
		this.sumup = "";
		this.name = "";
		
		this.videos = new ArrayList<ParsableTVReplayVideo>();
		// The list therefore starts with one element rather than none.
		this.videos.add(new ParsableTVReplayVideo());
	}

	@Override
	public void parse(Node n) {
		try {			
			RSLog.v(LOG_TAG, "Parse TvReplayCollection");
			
			Element e = (Element) n;
			try {
				String idString = e.getAttribute("id");
				this.id = Integer.parseInt(idString);
			} catch (Exception ex) {
				this.id = -1;
				Log.w(LOG_TAG, "Exception id: " + ex.getMessage());
			}
			
			try {
				String nbrString = e.getAttribute("nbr");
				this.nbr = Integer.parseInt(nbrString);
			} catch (Exception ex) {
				this.nbr = -1;
				Log.w(LOG_TAG, "Exception nbr: " + ex.getMessage());
			}
			
			try {
				CDATASection nameData = (CDATASection) e.getElementsByTagName("name").item(0).getChildNodes().item(0);
				this.name = nameData.getData();
			} catch (Exception ex) {
				this.name = "";
				Log.w(LOG_TAG, "Exception name: " + ex.getMessage());
			}
			
			try {
				// An empty sumup element yields a null first child, which skips the assignment and
				// keeps the current value. A missing element throws and sets "".
				CDATASection sumupData = (CDATASection) e.getElementsByTagName("sumup").item(0).getChildNodes().item(0);
				if (sumupData != null) {
					this.sumup = sumupData.getData();
				}
			} catch (Exception ex) {
				this.sumup = "";
				Log.w(LOG_TAG, "Exception sumup: " + ex.getMessage());
			}
			
			try {
				CDATASection pictureData = (CDATASection) e.getElementsByTagName("picture").item(0).getChildNodes().item(0);
				this.picture = pictureData.getData();
			} catch (Exception ex) {
				this.picture = "";
				Log.w(LOG_TAG, "Exception picture: " + ex.getMessage());
			}
			
			try {
				CDATASection categoryData = (CDATASection) e.getElementsByTagName("category").item(0).getChildNodes().item(0);
				this.category = categoryData.getData();
			} catch (Exception ex) {
				this.category = "";
				Log.w(LOG_TAG, "Exception category: " + ex.getMessage());
			}

		} catch (Exception e) {
			// This is reached, for example, when the node is not an Element. Fields not yet parsed
			// keep the constructor defaults.
			e.printStackTrace();
			Log.w(LOG_TAG, "Exception ParsableTVReplayCollection " + e.getMessage());
		}
	}

	public String toString() {
		String s = "null";
		try {
			HashMap map = new HashMap();
			map.put("id", String.valueOf(this.id));
			map.put("nbr", String.valueOf(this.nbr));
			map.put("name", this.name != null ? this.name : "null");
			map.put("sumup", this.sumup != null ? this.sumup : "null");
			map.put("picture", this.picture != null ? this.picture : "null");
			map.put("category", this.category != null ? this.category : "null");

			// The video strings are discarded, so the result holds only the scalar fields.
			for (ParsableTVReplayVideo video : this.videos) {
				video.toString();
			}

			s = map.toString();
		} catch (Exception e) {
		}

		return s;
	}
}
