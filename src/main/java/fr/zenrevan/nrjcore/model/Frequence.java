/*
 * Record of a frequency with its postal code and town. Instances sort by town name.
 */
package fr.zenrevan.nrjcore.model;

public class Frequence implements Comparable<Frequence> {

	public String id;
	public String cp;
	public String freq;
	public String ville;

	public Frequence() {
	}

	public Frequence(String id, String cp, String freq, String ville) {

		super();

		this.id = id;
		this.cp = cp;
		this.freq = freq;
		this.ville = ville;
	}

	@Override
	public int compareTo(Frequence f) {

		// Case-sensitive String order. It throws NullPointerException if either ville is null.
		return ville.compareTo(f.ville);
	}
}
