/*
 * Saves string and boolean values in one private SharedPreferences file named by FILENAME_KEY, and
 * reads them back with a default supplied by the caller. The two public keys name a start counter
 * and a sharing toggle kept in that file. Each save opens a fresh editor, writes one key and
 * commits it before returning.
 */
package fr.zenrevan.nrjcore.util;

import android.content.Context;
import android.content.SharedPreferences;

public class OpengraphData {

	public static final String NB_START_WITHOUT_FB_REMINDER_KEY = "nb_starts_without_fb_reminder";
	public static final String SHARE_ON_OPENGRAPH_KEY = "opengraph_partageON";

	private static final String FILENAME_KEY = "opengraph_nrjcore";
	
	// Variable SharedPreferences, permettant de stocker les informations
	private static SharedPreferences.Editor mEditor;
	
	public static void savePersonalData(Context context, String key, String value) {
		
		/* on récupére les préférences de l'appli */
		mEditor = context.getSharedPreferences(FILENAME_KEY, Context.MODE_PRIVATE)
				.edit();

		mEditor.putString(key, value);
		// commit() blocks the calling thread until the write reaches storage.
		mEditor.commit();
	}
	
	public static void savePersonalData(Context context, String key, Boolean value) {
		
		/* on récupére les préférences de l'appli */
		mEditor = context
				.getSharedPreferences(FILENAME_KEY, Context.MODE_PRIVATE)
				.edit();

		mEditor.putBoolean(key, value);
		mEditor.commit();
	}
	
	public static boolean getPersonalData(Context context, String key, Boolean defVal){
		
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(FILENAME_KEY, Context.MODE_PRIVATE);
		
		// defVal is unboxed here, so a null default throws NullPointerException.
		return sharedPreferences.getBoolean(key, defVal);
	}
	
	
	public static String getPersonalData(Context context, String key, String defVal){
		
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(FILENAME_KEY, Context.MODE_PRIVATE);
		
		return sharedPreferences.getString(key, defVal);
	}
	
}
