/*
 * Shared integer codes for four sections and six activity kinds, plus the artists tag; the section
 * and activity codes share the values 1 to 4.
 */
package fr.zenrevan.nrjcore.util;

public class Constants {

	public static final int RADIO_ID = 1;
	public static final int MEDIA_ID = 2;
	public static final int NEWS_ID = 3;
	public static final int INFOS_ID = 4;

	public static final int ACTIVITY_RADIO = 1;
	public static final int ACTIVITY_MEDIA = 2;
	public static final int ACTIVITY_NEWS = 3;
	public static final int ACTIVITY_INFOS = 4;
	
	public static final int ACTIVITY_TV = 5;
	public static final int ACTIVITY_PODCAST = 6;

	public static final String TAG_ARTISTS = "artists";
}
