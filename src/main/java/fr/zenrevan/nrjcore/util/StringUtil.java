package fr.zenrevan.nrjcore.util;

import fr.zenrevan.nrjcore.common.AppService;

public class StringUtil {

	/**
	 * Same cleaning as the Xiti page names: spaces become "_", the common French accents are
	 * folded and every other character but [a-zA-Z_:-0-9] is dropped. "Top 40 été" gives
	 * "Top_40_ete". Cleaning the result again changes nothing. A null string throws
	 * NullPointerException.
	 */
	public static String cleanString(String s)
	{
		return AppService.stringCleanForXiti(s);
	}
}
