/*
 * Sorts replay videos newest first: comparing rhs to lhs reverses the natural order of their
 * dates.
 */
package fr.zenrevan.nrjcore.util;

import fr.zenrevan.nrjcore.model.ParsableTVReplayVideo;

import java.util.Comparator;

public class SortByDate implements Comparator<ParsableTVReplayVideo> {

	/** tri par date décroissante */
	@Override
	public int compare(ParsableTVReplayVideo lhs, ParsableTVReplayVideo rhs) {
		return rhs.date.compareTo(lhs.date);
	}

}
