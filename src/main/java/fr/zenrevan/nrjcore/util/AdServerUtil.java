/*
 * Static helpers choose which ad provider serves interstitials and banners and supply the provider
 * keys, from values read through CamHandlerService's instance. The choice comes from the JSON
 * under "ad_param_repartition": _whichXXX draws a weighted random index over a list of top-level
 * entries, and _whichInterstitiel and _whichBanner map that index onto their enums. The public
 * wrappers catch every exception and return their default value or null instead. Private static
 * debug flags can force a provider, replace keys or register Facebook test devices, and
 * echoIfDebug shows a warning toast when any of them is set.
 */
package fr.zenrevan.nrjcore.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;
import android.widget.Toast;

import com.facebook.ads.AdSettings;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;

import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

import redshift.service.CamHandlerService;

/**
 * Méthodes statiques de choix et de paramétrage des régies publicitaires
 */
public class AdServerUtil {
	
	/**
	 * Shows the same long toast whichever flag is set; the else-if chain only keeps more than one
	 * toast from being shown at once.
	 */
	public static void echoIfDebug( Context _ctx ){
		if ( TEST_31102014_FORCE_ADSHIFT_TEST ){
			Toast.makeText(_ctx, "ATTENTION : Publicité en mode debug", Toast.LENGTH_LONG).show();
		} else if ( TEST_18042014_ADSHIFT_CAMPAGNE ){
			Toast.makeText(_ctx, "ATTENTION : Publicité en mode debug", Toast.LENGTH_LONG).show();			
		} else if ( TEST_18042014_FACEBOOK_ADSETTINGS ){
			Toast.makeText(_ctx, "ATTENTION : Publicité en mode debug", Toast.LENGTH_LONG).show();			
		} else if ( TEST_18042014_FORCE_ADSHIFT ){
			Toast.makeText(_ctx, "ATTENTION : Publicité en mode debug", Toast.LENGTH_LONG).show();			
		} else if ( TEST_18042014_FORCE_FACEBOOK ){
			Toast.makeText(_ctx, "ATTENTION : Publicité en mode debug", Toast.LENGTH_LONG).show();
		}
	}
	
	private static String TAG = "AdServerUtil";
	
	private static boolean TEST_18042014_FORCE_ADSHIFT = false;
	private static boolean TEST_18042014_FORCE_FACEBOOK = false;
	private static boolean TEST_18042014_ADSHIFT_CAMPAGNE = false;
	private static boolean TEST_18042014_FACEBOOK_ADSETTINGS = false;

	private static boolean TEST_31102014_FORCE_ADSHIFT_TEST = false;
	
	/**
	 * A set backed by a WeakHashMap, so a registered drawer drops out once nothing else references
	 * it; adding the same drawer twice keeps one entry.
	 */
	private static Set<AdSlidingDrawer> allBanners = Collections.newSetFromMap(new WeakHashMap<AdSlidingDrawer, Boolean>());
	/**
	 * Lock object for allBanners, since the WeakHashMap behind it is not synchronized.
	 */
	private static String aLock = "LOCK";
	
	public enum Interstitiel { None, Facebook, AdShift, Ogury }
	public enum Banner { None, Facebook, AdShift }
	
	public static void register(AdSlidingDrawer src) throws Exception{
		RSLog.d(TAG, "register");
		synchronized(aLock){
			allBanners.add(src);	
		}
	}
	
	public static void hideAllBannersExceptMe(AdSlidingDrawer src) throws Exception{
		RSLog.d(TAG, "hideAllBannersExceptMe - RAS");
	}

	public static void resetBanners() throws Exception{
		RSLog.d(TAG, "resetBanners - RAS");
	}

	public static void startBanners() throws Exception{
		RSLog.d(TAG, "startBanners - RAS");
	}

	public static Interstitiel whichInterstitiel( Context ctx ){
		// The initial value is what is returned when _whichInterstitiel throws, so a failed lookup
		// still yields this constant rather than None.
		Interstitiel rc = Interstitiel.AdShift;
		if (TEST_18042014_FORCE_ADSHIFT){
			rc = Interstitiel.AdShift;
		} else if (TEST_18042014_FORCE_FACEBOOK){
			rc = Interstitiel.Facebook;
		} else {
			try {
				rc = _whichInterstitiel( ctx );
			} catch (Exception e) {
				RSLog.e(TAG,"Error whichInterstitiel", e);
			}
		}
		return rc;
	}

	
	public static Banner whichBanner( Context ctx ){
		// Likewise the fallback when _whichBanner throws.
		Banner rc = Banner.AdShift;
		if (TEST_18042014_FORCE_ADSHIFT){
			rc = Banner.AdShift;
		} else if (TEST_18042014_FORCE_FACEBOOK){
			rc = Banner.Facebook;
		} else {
			try {
				rc = _whichBanner( ctx );
			} catch (Exception e) {
				RSLog.e(TAG,"Error whichInterstitiel", e);
			}
		}
		return rc;
	}
	
	public static String getFacebookAdInterstitialKey( Context ctx ){
		String rc = null;
		try {
			// Builds "ad_fb_inter_smart_key" or "ad_fb_inter_tabl_key" depending on the device
			// type; null comes back on any exception or missing key.
			rc = _getFacebookKey( ctx, "ad_fb_inter_", "_key" );
		} catch (Exception e) {
			RSLog.e(TAG,"Error getFacebookAdInterstitialKey", e);
		}
		return rc;
	}
	
	public static String getFacebookAdBannerKey( Context ctx ){
		String rc = null;
		try {
			rc = _getFacebookKey( ctx, "ad_fb_bandeau_", "_key" );
		} catch (Exception e) {
			RSLog.e(TAG,"Error getFacebookAdBannerKey", e);
		}
		return rc;
	}

	/**
	 * Returns {key, sub-key} or null; null also covers any exception thrown while reading.
	 */
	public static String[] getAdShiftInterstitialKeyAndSubKey( Context ctx ){
		String []rc = null;
		try {
			rc = _getAdShiftKeyAndSubKey( ctx, true );
		} catch (Exception e) {
			RSLog.e(TAG,"Error getAdShiftInterstitialKeyAndSubKey", e);
		}
		return rc;
	}

	public static String[] getAdShiftAdBannerKey( Context ctx ){
		String []rc = null;
		try {
			rc = _getAdShiftKeyAndSubKey( ctx, false );
		} catch (Exception e) {
			RSLog.e(TAG,"Error getAdShiftInterstitialKeyAndSubKey", e);
		}
		return rc;
	}
	
	/**
	 * Reads the shared key and the sub-key for the requested format, then may replace them with
	 * fixed values before checking that both are usable.
	 */
	private static String[] _getAdShiftKeyAndSubKey( Context ctx, boolean isIntersticiel ) throws Exception {
		String []rc = null;
		String subkeyName;
		if (isIntersticiel){
			subkeyName = "ad_adshift_interstitiel_sub_key";
		} else {
			subkeyName = "ad_adshift_bandeau_sub_key";
		}
		String adshiftKey = null, campaigneKey = null;
		if (CamHandlerService.getCamInstance(ctx) != null){
			adshiftKey = CamHandlerService.getCamInstance(ctx).get("ad_adshift_key", "ERROR");
			campaigneKey = CamHandlerService.getCamInstance(ctx).get(subkeyName, "ERROR");	
		}
		
		// The overrides run in order and later ones win: with the test-application flag and
		// TEST_31102014_FORCE_ADSHIFT_TEST both set, the last pair of values is kept.
		if(isIntersticiel){
			// clef dédiée pour le projet Pléiades
			boolean isPl2 = false;
			// The key override depends on the application name from resources containing a given
			// word; the sub-key read earlier is kept.
			String nom_projet = ctx.getString( R.string.app_name );
			if( nom_projet.contains( "Pléiades" ) )
				isPl2 = true;
			if( isPl2 ){
				adshiftKey = "ADSHIFT_KEY_PLACEHOLDER_1";
			}
			if( CommonData.ADSHIFT_TEST_APPLICATION ){
				adshiftKey = "ADSHIFT_KEY_PLACEHOLDER_2";
				campaigneKey = "interstitiel";
			}
			if( TEST_18042014_ADSHIFT_CAMPAGNE ){
				adshiftKey = "ADSHIFT_KEY_PLACEHOLDER_3";
				campaigneKey = "interstitiel";
			}
			if ( TEST_31102014_FORCE_ADSHIFT_TEST ){
				adshiftKey = "ADSHIFT_KEY_PLACEHOLDER_4";
				campaigneKey = "test_interstitiel";
			}
		} else{
			if( CommonData.ADSHIFT_TEST_APPLICATION ){
				adshiftKey = "ADSHIFT_KEY_PLACEHOLDER_5";
				campaigneKey = "Bandeau";
			}
			if( TEST_18042014_ADSHIFT_CAMPAGNE ){
				adshiftKey = "ADSHIFT_KEY_PLACEHOLDER_3";
				campaigneKey = "bandeau";
			}
		}
		// "ERROR" is the default passed to get, so it is rejected together with null and the empty
		// string; if either value fails, the whole result is null.
		if (adshiftKey != null && ! ("".equals(adshiftKey)) && !"ERROR".equals(adshiftKey) && campaigneKey != null && !"".equals(campaigneKey) && !"ERROR".equals(campaigneKey)){
			rc = new String[]{ adshiftKey, campaigneKey };
		}
		return rc;
	}

	/**
	 * Any exception during the lookup is logged as a warning and reported as disabled.
	 */
	public static boolean isOguriEnabled( Context ctx ){
		boolean rc = false;
		try {
			rc = _isXXXEnabled( ctx, "oguri" );
		} catch (Exception e) {
			RSLog.w(TAG,"isOguriEnabled error",e);
			rc = false;
		}
		return rc;
	}

	/**
	 * Reports true only when the parsed JSON has the key at its top level; the value stored under
	 * it is never read.
	 */
	private static boolean _isXXXEnabled( Context ctx, String key ) throws Exception {
		boolean rc = false;
		
		JSONObject repart = null;
		if (CamHandlerService.getCamInstance(ctx) != null){
			String repart_ = CamHandlerService.getCamInstance(ctx).get("ad_param_repartition", null);
			// If parsing throws, the exception is dropped and repart stays null, which leads to
			// the false result below.
			try {repart = new JSONObject(repart_);} catch (Exception e){}
		} else {
			RSLog.v(TAG,"Cam not ready");
		}
		if (repart != null){
			if (repart.has(key)){
				rc = true;
			} else {
				RSLog.v(TAG,"ad_param_repartition does not contain key "+key+" - return false");
			}
		} else {
			RSLog.v(TAG,"ad_param_repartition is empty - return false");
		}
		return rc;
	}

	
	/**
	 * Returns an index into k, or -1 when nothing can be chosen; each k entry is a JSON object
	 * holding an integer weight under key.
	 */
	private static int _whichXXX( Context ctx, String[] k, String key) throws Exception {
		JSONObject repart = null;
		if (CamHandlerService.getCamInstance(ctx) != null){
			String repart_ = CamHandlerService.getCamInstance(ctx).get("ad_param_repartition", null);
			try {repart = new JSONObject(repart_);} catch (Exception e){}
		} else {
			RSLog.v(TAG,"Cam not ready");
		}
		if (repart != null){
			// calculate the total for the key
			int tot = 0;
			// Entries that are absent, or that lack key, add nothing; a weight that cannot be read
			// as an int counts as 0.
			for (String kk: k){
				if (repart.has(kk)){
					JSONObject o = repart.getJSONObject(kk);
					if (o != null){
						if(o.has(key)){
							int cpt = 0;
							try {cpt = o.getInt(key);} catch (Exception e){}			
							tot += cpt;
						}
					}
				}
			}
			// A zero total, for instance when no entry carries the key, means no provider is
			// drawn.
			if (tot <= 0){
				RSLog.v(TAG,"ad_param_repartition : tot is null for "+key+" - return none");
				return -1;
			}
			//generate a random
			Time t = new Time();
			t.setToNow();
			// A new generator seeded with the current time in milliseconds is created on every
			// call.
			Random mRandom = new Random(t.toMillis(false));
			// rank falls in 0..tot-1.
			int rank = mRandom.nextInt(tot);
			//get the value for the random
			int current = 0;
			// Walks the same entries adding up weights; the first entry whose running total
			// exceeds rank wins. Example for "i" with none=1, facebook=3, adshift=6: tot=10, rank
			// 0 gives index 0, ranks 1-3 give 1, ranks 4-9 give 3, and the absent "oguri" is
			// skipped.
			for (int i = 0; i < k.length; i++){
				String kk = k[i];
				if (repart.has(kk)){
					JSONObject o = repart.getJSONObject(kk);
					if (o != null){
						if(o.has(key)){
							int cpt = 0;
							try {cpt = o.getInt(key);} catch (Exception e){}			
							current += cpt;
							if (rank < current){
								RSLog.v(TAG,"_whichXXX for "+key+" : "+kk+" (rank="+rank+")");
								return i;
							}
						}
					}
				}
			}
			// Reached only if the second pass sums to less than the first, which with the same
			// JSON does not happen.
			RSLog.v(TAG,"_whichXXX improbable - return none");
			return -1;
		} else {
			RSLog.v(TAG,"ad_param_repartition is empty - return none");
			return -1;
		}
	}

	
	/**
	 * returns which interstitiel kind should be displayed
	 */
	private static Interstitiel _whichInterstitiel( Context ctx ) throws Exception{
		String key = "i";
		// The order of this array fixes the index-to-enum mapping below; reordering one without
		// the other swaps providers.
		String []k = new String[]{ "none", "facebook", "oguri", "adshift" };
		int r = _whichXXX( ctx, k, key);
		Interstitiel rc;
		if (r == -1){
			rc = Interstitiel.None;
		} else if ( r == 0 ) {
			rc = Interstitiel.None;
		} else if ( r == 1 ) {
			rc = Interstitiel.Facebook;
		} else if ( r == 2 ) {
			rc = Interstitiel.Ogury;
		} else if ( r == 3 ) {
			rc = Interstitiel.AdShift;
		} else {
			RSLog.w(TAG, "_whichIntestitiel improbable :"+r);
			rc = Interstitiel.None;
		}
		return rc;
	}

	/**
	 * returns which banner kind should be displayed
	 */
	private static Banner _whichBanner( Context ctx ) throws Exception{
		String key = "b";
		// Index 2 here is the third banner entry, unlike the interstitial list, where index 2 is
		// "oguri".
		String []k = new String[]{ "none", "facebook", "adshift" };
		int r = _whichXXX( ctx, k, key);
		Banner rc;

		if (r == -1){
			rc = Banner.None;
		} else if ( r == 0 ) {
			rc = Banner.None;
		} else if ( r == 1 ) {
			rc = Banner.Facebook;
		} else if ( r == 2 ) {
			rc = Banner.AdShift;
		} else {
			RSLog.w(TAG, "_whichBanner improbable :"+r);
			rc = Banner.None;
		}
		return rc;
	}

	/**
	 * returns the Facebook key read from the CAM (smartphone or tablet variant), or null if it is missing
	 */
	private static String _getFacebookKey( Context ctx, String prefix, String suffix) throws Exception{
		String rc = null;
		Resources res = ctx.getResources();
		boolean isNRJ = res.getBoolean( R.bool.is_nrj );
		// Without the is_nrj resource flag no key is returned at all.
		if ( !isNRJ ) return rc;
		// Chooses the "smart" or "tabl" key variant from a resource boolean.
		boolean isSmartphone = res.getBoolean( R.bool.is_smartphone );
		String key_interstitiel = null;
		if (CamHandlerService.getCamInstance(ctx) != null){
			if( isSmartphone ){
				key_interstitiel = CamHandlerService.getCamInstance(ctx).get( prefix + "smart"+suffix, "ERROR" );
			}else{
				key_interstitiel = CamHandlerService.getCamInstance(ctx).get( prefix + "tabl"+suffix, "ERROR" );
			}
		}
		// A null, empty or "ERROR" value (compared ignoring case) cancels the ad by returning
		// null.
		if (key_interstitiel == null || "".equalsIgnoreCase(key_interstitiel) || "ERROR".equalsIgnoreCase(key_interstitiel)) return rc;	// annule l'affichage de l'interstitiel si on n'a pas la clef	

		// Runs on every successful key lookup, so the registered test devices follow the flag and
		// are cleared again whenever it is off.
		if (TEST_18042014_FACEBOOK_ADSETTINGS){
			AdSettings.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_1");
			AdSettings.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_2");
			AdSettings.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_3");
			AdSettings.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_4");
			AdSettings.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_5");
			AdSettings.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_6");
			AdSettings.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_7");
		} else {
			AdSettings.clearTestDevices();
		}
		
		rc = key_interstitiel;
		return rc;
	}
		
	
}
