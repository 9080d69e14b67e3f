/*
 * Fills an artist biography from an XML element. The id, birthday and death come from attributes.
 * The name, biography, picture and large picture come from the first CDATA child of the named
 * child elements. Each field is read in its own try, so a missing or malformed piece gets a
 * default and a warning while the others are still filled: -1 for the id, the epoch for dates, ""
 * for strings. getBirthday and getDeath reformat the dates as dd/MM/yyyy. The downloading flag has
 * synchronized accessors.
 */
package fr.zenrevan.nrjcore.model;

import android.util.Log;

import fr.zenrevan.nrjcore.util.RSLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import redshift.tools.ParsableObject;

public class ParsableBiography extends ParsableObject {

	// la classe d'erreur
	final private static String LOG_TAG = ParsableBiography.class.getName();
	/**
	 * Stays -1 when the id attribute is absent or not a decimal number.
	 */
	public int id;
	public String name;
	public String picture;
	public String pictureBig;

	/**
	 * Set to Date(0) when the attribute is absent (getAttribute gives "") or not yyyy-MM-dd.
	 * getBirthday then shows the epoch day in the local time zone.
	 */
	public Date birthday;
	public Date death;
	public String biography;

	public boolean isDownloadingPicture = false;

	/**
	 * Reads the XML form. finalFormatter writes the display form.
	 */
	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat finalFormatter = new SimpleDateFormat("dd/MM/yyyy");

	public ParsableBiography() {

	}

	@Override
	public void parse(Node n) {

		try {

			RSLog.v(LOG_TAG, "parse bio");
			// A node that is not an Element throws here. The outer catch then leaves every field
			// unchanged.
			Element eElement = (Element) n;

			try {
				String idString = eElement.getAttribute("id");
				// Radix 10, so "0042" gives 42, and "" throws, which leads to -1.
				id = Integer.parseInt(idString, 10);
			} catch (Exception exception) {
				id = -1;
				Log.w(LOG_TAG, "Exception: " + exception.getMessage());
			}

			try {
				String birthdayDateString = eElement.getAttribute("birthday");
				birthday = formatter.parse(birthdayDateString);
			} catch (Exception exception) {
				birthday = new Date(0);
				Log.w(LOG_TAG, "Exception: " + exception.getMessage());
			}

			try {
				String deathDateString = eElement.getAttribute("death");
				death = formatter.parse(deathDateString);
			} catch (Exception exception) {
				death = new Date(0);
				Log.w(LOG_TAG, "Exception: " + exception.getMessage());
			}

			try {
				// item(0) is null when the tag is missing, which makes the chain throw. The cast
				// throws when the first child is plain text rather than CDATA. Either way the name
				// becomes "".
				CDATASection nameData = (CDATASection) eElement
						.getElementsByTagName("name").item(0).getChildNodes()
						.item(0);
				name = nameData.getData();
			} catch (Exception exception) {
				name = "";
				Log.w(LOG_TAG, "Exception: " + exception.getMessage());
			}

			try {
				CDATASection bioData = (CDATASection) eElement
						.getElementsByTagName("biography").item(0)
						.getChildNodes().item(0);
				biography = bioData.getData();
			} catch (Exception exception) {
				biography = "";
				Log.w(LOG_TAG, "Exception: " + exception.getMessage());
			}

			try {
				CDATASection pictureData = (CDATASection) eElement
						.getElementsByTagName("picture").item(0)
						.getChildNodes().item(0);
				picture = pictureData.getData();
			} catch (Exception exception) {
				picture = "";
				Log.w(LOG_TAG, "Exception: " + exception.getMessage());
			}

			try {
				CDATASection pictureBigData = (CDATASection) eElement
						.getElementsByTagName("picturebig").item(0)
						.getChildNodes().item(0);
				pictureBig = pictureBigData.getData();
			} catch (Exception exception) {
				pictureBig = "";
				Log.w(LOG_TAG, "Exception: " + exception.getMessage());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getBirthday() {
		// Throws if birthday is null, which is only possible before parse has run.
		return finalFormatter.format(birthday);
	}

	public String getDeath() {
		return finalFormatter.format(death);
	}

	public synchronized void setDownloadingPicture(boolean b) {
		isDownloadingPicture = b;
	}

	public synchronized boolean isDownloadingPicture() {
		return isDownloadingPicture;
	}

	@Override
	public String toString() {
		String retour = "null";
		try {
			Hashtable db = new Hashtable();

			db.put("id", String.valueOf(this.id));
			db.put("name", name != null ? name : "null");
			// Checked here because getBirthday would fail on a null date.
			db.put("birthday", birthday != null ? this.getBirthday() : "null");
			db.put("death", death != null ? this.getDeath() : "null");
			db.put("biography", biography != null ? biography : "null");
			db.put("picture", picture != null ? picture : "null");
			db.put("pictureBig", pictureBig != null ? pictureBig : "null");

			retour = db.toString();
		} catch (Exception e) {
			// ne doit jamais arriver
		}

		return retour;
	}
}
