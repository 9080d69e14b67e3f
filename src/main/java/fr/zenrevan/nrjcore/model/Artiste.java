package fr.zenrevan.nrjcore.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Artiste implements Comparable<Object> {

	public String id;
	public String name;
	public String picture;
	// pour l'artiste d en savoir plus
	public Date birthdayDate;
	public String birthday;
	public Date deathDate;
	public String death;
	public String lastName;
	public String firstName;
	public String nationality;
	public String birthPlace;
	public String biography;
	public String sumup;
	public String picturebig;
	
	/**
	 * Input dates are read as "yyyy-MM-dd" and shown as "dd/MM/yyyy", e.g. "1970-03-21" becomes
	 * "21/03/1970". Each object has its own formatter instances.
	 */
	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat finalFormatter = new SimpleDateFormat("dd/MM/yyyy");

	public Artiste() {
	}

	public Artiste(String id, String name, String picture) {
		this.id = id;
		// The name is upper-cased so that compareTo orders names without regard to case. A null
		// name throws here.
		this.name = name.toUpperCase();
		this.picture = picture;
	}

	public Artiste(String id, String birthday, String death, String name,
			String lastName, String firstName, String nationality,
			String birthPlace, String sumup, String picture, String picturebig) {

		this.id = id;
		this.birthday = birthday;
		this.death = death;
		this.name = name.toUpperCase();
		this.lastName = lastName;
		this.firstName = firstName;
		this.nationality = nationality;
		this.birthPlace = birthPlace;
		this.sumup = sumup;
		this.picture = picture;
		this.picturebig = picturebig;
	}

	/**
	 * Reparses the birthday text on every call and stores the result in birthdayDate. On a parse
	 * error the stack trace is printed and the previous birthdayDate is formatted, or an empty
	 * string is returned if there is none.
	 */
	public String getBirthday() {
		try {
			if (birthday != null)
				birthdayDate = formatter.parse(birthday);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return birthdayDate == null ? "" : finalFormatter.format(birthdayDate);
	}

	public String getDeath() {
		try {
			if (death != null)
				deathDate = formatter.parse(death);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return deathDate == null ? "" : finalFormatter.format(deathDate);
	}

	// methode comparant deux objet par rapport a leur nom, en placant ceux
	// commencant par un chiffre a la fin
	@Override
	public int compareTo(Object arg0) {

		// Any name sorting before "A" counts as starting with a digit, including an empty name or
		// one starting with punctuation.
		boolean thisCommenceParChiffre = name.compareTo("A") < 0;
		boolean otherCommenceParChiffre = ((Artiste) arg0).name
				.compareTo("A") < 0;

		int value;

		if ((thisCommenceParChiffre && !otherCommenceParChiffre))
			value = 1;
		else if (!thisCommenceParChiffre && otherCommenceParChiffre)
			value = -1;
		else
			value = name.compareTo(((Artiste) arg0).name);
		return value;
	}

}
