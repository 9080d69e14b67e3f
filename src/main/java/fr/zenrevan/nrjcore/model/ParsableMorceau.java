/*
 * Fills a chart entry from an XML element. The rank and progression are integer attributes. The
 * title, artist and cover URL are the value of the first child node of their tags. -999 marks a
 * value never parsed, and parse replaces a failed number with 0. toString prints every field,
 * including the raw progression text.
 */
package fr.zenrevan.nrjcore.model;

import fr.zenrevan.nrjcore.util.RSLog;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import redshift.tools.ParsableObject;

public class ParsableMorceau extends ParsableObject {

	// la classe d'erreur
	final private static String LOG_TAG = ParsableMorceau.class.getName();
	public String titre;
	public String artiste;
	public String pochetteURL;
	public int classement = -999;
	public int progression = -999;
	public String progressionString;

	@Override
	public void parse(Node n) {

		try {
			Element eElement = (Element) n;
			try {
				String classementString = eElement
						.getAttribute("classement");
				// A missing attribute yields "" and a NumberFormatException, so 0 also means
				// absent.
				classement = Integer.parseInt(classementString);
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				classement = 0;
			}

			try {
				// The raw text is kept, so a non-numeric progression still stays readable here
				// while progression becomes 0.
				progressionString = eElement.getAttribute("progression");
				// une progression non numerique vaut 0, sans log
				try {
					// parseInt accepts a leading sign, so "+3" gives 3 and "-2" gives -2.
					progression = Integer.parseInt(progressionString);
				} catch (Exception exception) {
					progression = 0;
				}
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				progression = 0;
			}

			try {
				Node titreNode = eElement.getElementsByTagName("titre")
						.item(0).getChildNodes().item(0);
				// getNodeValue returns the content of a Text or a CDATA child alike. A tag with no
				// children makes item(0) null, and the resulting exception gives "".
				titre = titreNode.getNodeValue();
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				titre = "";
			}

			try {
				Node artisteNode = eElement.getElementsByTagName("artiste")
						.item(0).getChildNodes().item(0);
				artiste = artisteNode.getNodeValue();
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				artiste = "";
			}

			try {
				Node pochetteNode = eElement.getElementsByTagName("pochette")
						.item(0).getChildNodes().item(0);
				pochetteURL = pochetteNode.getNodeValue();
			} catch (Exception exception) {
				RSLog.w(LOG_TAG, "Exception caught: " + exception.getMessage());
				pochetteURL = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String retour = "null";
		try {
			Hashtable db = new Hashtable();

			db.put("artiste", artiste != null ? artiste : "null");
			db.put("titre", titre != null ? titre : "null");
			db.put("classement", String.valueOf(classement));
			db.put("pochetteURL", pochetteURL != null ? pochetteURL : "null");
			db.put("progression", String.valueOf(progression));
			db.put("progression(String)", progressionString != null ? progressionString : "null");

			// Left as "null" if the map cannot be built.
			retour = db.toString();
		} catch (Exception e) {
			// ne doit jamais arriver
		}

		return retour;
	}
}
