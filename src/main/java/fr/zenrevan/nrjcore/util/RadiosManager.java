package fr.zenrevan.nrjcore.util;

import fr.zenrevan.nrjcore.model.Radio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RadiosManager {

	private static RadiosManager mInstance;

	/** fréquence de répétition des {@link Radio} Premium */
	private int premiumRepeatFrequency = 7;

	/* declaration des listes des radios */
	/** Liste des Radios premium */
	private List<Radio> radiosPremium;

	/** Liste des Radios standard */
	private List<Radio> radiosMobileyes;

	/** les radios favoris */
	private static String PREFIX_KEY_FAVORITE = "is_radio_favorite_";

	/** Governing the SharedPref file name */
	public static String PREF_FILENAME = "radios_preferences";

	public RadiosManager() {

		radiosPremium = Collections
				.synchronizedList(new ArrayList<Radio>());

		radiosMobileyes = Collections
				.synchronizedList(new ArrayList<Radio>());

	}

	public static RadiosManager getInstance() {

		if (mInstance == null) {
			mInstance = new RadiosManager();
		}
		return mInstance;
	}

	public synchronized void setRadiosMobileyes(List<Radio> radios) {

		radiosMobileyes.clear();
		radiosMobileyes.addAll(radios);
	}

	public synchronized void setRadiosPremium(List<Radio> displayRadios) {

		radiosPremium.clear();
		radiosPremium.addAll(displayRadios);
		
	}

	public List<Radio> getPremiums() {
		return radiosPremium;
	}

	public List<Radio> getStandard() {
		return radiosMobileyes;
	}

	/**
	 * @return premiumRepeatFrequency
	 */
	public int getPremiumRepeatFrequency() {
		return premiumRepeatFrequency;
	}

	/**
	 * @param premiumRepeatFrequency
	 *            the premiumRepeatFrequency to set
	 */
	public void setPremiumRepeatFrequency(int premiumRepeatFrequency) {
		this.premiumRepeatFrequency = premiumRepeatFrequency;
	}

	public static class Helper {
	}

}
