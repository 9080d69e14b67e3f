/*
 * Holds one alarm's settings in public fields and turns them into display strings: the time as
 * HH:mm or as separate hour and minute parts, the repetition in minutes, and the selected days.
 * Days are stored as integers, and getDaysName's labels read 0 as Monday through 6 as Sunday. Only
 * getFormattedDate replaces a null date with the current time. getMinutes, getHours and their int
 * versions need date to be set already, or getFormattedDate to have been called first.
 */
package fr.zenrevan.nrjcore.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Alarme {

	public int id;
	public String name;
	public Date date;
	public boolean isActivated;
	/**
	 * Day indexes in any order. getDaysToString and getDaysName call size() on it, so it must not
	 * be null.
	 */
	public ArrayList<Integer> days;
	public int repetition;
	public int radioId;

	// Empty constructor
	public Alarme() {

	}

	// constructor
	public Alarme(int id, String name, Date date, boolean isActivated,
			ArrayList<Integer> days, int rep, int radioId) {
		this.id = id;
		this.name = name;
		this.date = date;
		this.isActivated = isActivated;
		this.days = days;
		this.repetition = rep;
		this.radioId = radioId;
	}

	public String getFormattedDate() {

		DateFormat formatter;
		formatter = new SimpleDateFormat("HH:mm");
		// The current time is written back into the field, so this getter changes the object and
		// later getHours/getMinutes calls see the same time.
		if (date == null) {
			date = new Date();
		}
		String dateFormattee = formatter.format(this.date);
		return dateFormattee;
	}

	public String getMinutes() {

		DateFormat formatter;
		formatter = new SimpleDateFormat("mm");
		String dateFormattee = formatter.format(this.date);
		return dateFormattee;
	}

	public int getIntMinutes() {
		// The two-digit text is parsed, so "07" gives 7. This needs date to be non-null.
		return Integer.parseInt(this.getMinutes());
	}

	public int getIntHours() {
		return Integer.parseInt(this.getHours());
	}

	public String getHours() {

		DateFormat formatter;
		formatter = new SimpleDateFormat("HH");
		String dateFormattee = formatter.format(this.date);
		return dateFormattee;
	}

	public String getRepetitionString() {
		String s = "";

		// For example, 10 gives "10 minutes". Zero or a negative value gives "aucune".
		if (repetition > 0) {
			s += repetition + " minutes";
		} else {
			s = "aucune";
		}

		return s;
	}

	public String getDaysToString() {
		String s = "";

		if (days.size() > 0) {

			for (int i = 0; i < days.size(); i++) {
				// Indexes are joined with no separator, in list order, so [0, 2, 4] gives "024".
				// An empty list gives "".
				s += days.get(i);
			}
		}
		return s;
	}

	public String getDaysName() {
		String s = "";

		if (days.size() > 0) {
			// sil contient tous les jours de la semaine, s="Jours de la
			// semaine"
			if (days.contains(0) && days.contains(1) && days.contains(2)
					&& days.contains(3) && days.contains(4)
					&& !days.contains(5) && !days.contains(6)) {
				return "Jours de la semaine";
			}
			if (!days.contains(0) && !days.contains(1) && !days.contains(2)
					&& !days.contains(3) && !days.contains(4)
					&& days.contains(5) && days.contains(6)) {
				return "Le Week-end";
			}
			if (days.contains(0) && days.contains(1) && days.contains(2)
					&& days.contains(3) && days.contains(4)
					&& days.contains(5) && days.contains(6)) {
				return "Tous les jours";
			}

			// Names are added in a fixed Monday-to-Sunday order whatever the list order. A comma
			// comes before every name except the first, so [4, 0] gives "Lun., Ven.".
			if (days.contains(0))
				s += "Lun.";
			if (days.contains(1)) {
				if (s.length() != 0) {
					s += ", ";
				}
				s += "Mar.";
			}
			if (days.contains(2)) {
				if (s.length() != 0) {
					s += ", ";
				}
				s += "Mer.";
			}
			if (days.contains(3)) {
				if (s.length() != 0) {
					s += ", ";
				}
				s += "Jeu.";
			}
			if (days.contains(4)) {
				if (s.length() != 0) {
					s += ", ";
				}
				s += "Ven.";
			}
			if (days.contains(5)) {
				if (s.length() != 0) {
					s += ", ";
				}
				s += "Sam.";
			}
			if (days.contains(6)) {
				if (s.length() != 0) {
					s += ", ";
				}
				s += "Dim.";
			}

		}
		// Reached with an empty list, or one holding only values outside 0 to 6.
		if (s.length() == 0)
			s += "aucune";
		return s;
	}
}
