/*
 * Drives the optional geolocation feature: a one-time reminder dialog after an app update, and a
 * web request that swaps national radios for local versions near the device's last known position.
 * The preference geoloc_enable_key ties the two together: the dialog's yes button sets it and
 * isPremiumEnabled reads it. sendGeolocRadioRequest stores the location in the static
 * mCurrentLocation and sends lat and long. It passes a successful JSON reply to
 * handleGeolocRadioRequest, which edits the shared CommonData radio list in place.
 */
package fr.zenrevan.nrjcore.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.Radio;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.WebRequest;

public class Geolocalisation {

	private static final String TAG = Geolocalisation.class.getName();

	public static Location mCurrentLocation;
	
	/**
	 * Compares the installed versionCode with the one stored under version_code_key and stores the
	 * new one. It therefore returns true once per version change and false until the next change.
	 */
	public static boolean isApplicationUpdated(Context context) {
		
		boolean is_version_code_updated = false;
		
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(pInfo != null) {
			//On vérifie si le package a été updaté
			int actual_version_code = pInfo.versionCode;
			if ((int) CommonData.getPreferences(context).getLong("version_code_key", 0) != actual_version_code) {
				CommonData.getPreferences(context).putLong("version_code_key", actual_version_code);
				is_version_code_updated = true;
			}
		}
		return is_version_code_updated;
	}
	
	/**
	 * On s'assure qu'un rappel s'affiche une seule fois après l'updat d'un client ainsi que l'activation
	 * ou non du boolean.
	 */
	public static boolean handleGeolocReminder(Context context) {
				
		// Because && short-circuits, isApplicationUpdated, and with it the write of the new
		// version code, runs only while geolocation is disabled.
		boolean is_first_time_displayed = false;
		
		//Affiche une seule fois le rappel si la géoloc n'a pas été initialisé
		if(!CommonData.getPreferences(context).getBoolean("geoloc_enable_key", false) && isApplicationUpdated(context)) {

			displayGeolocReminderDialog(context);
			is_first_time_displayed = true;
		}
		
		return is_first_time_displayed;
	}

	private static void displayGeolocReminderDialog(final Context context) {
		
		Resources res = context.getResources();
		
		String message = res.getString(R.string.geoloc_reminder_msg).replace("@r", res.getString(R.string.app_name));
		String title = res.getString(R.string.geoloc_title);

		// The context has to be an Activity; the dialog is built on its parent activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(((Activity) context).getParent());
		
		builder.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("Oui",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								
								//On active la géoloc
								CommonData.getPreferences(context).putBoolean("geoloc_enable_key", true);
							}
						})
				.setNegativeButton("Non",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();

		alert.show();
	}

	public static void sendGeolocRadioRequest(Context context) {
			
		mCurrentLocation = getLastKnownLocation(context);
		
		if(mCurrentLocation != null) {
			
			try {
				
				Hashtable<String, String> params = new Hashtable<String, String>();

				params.put("lat", "" + mCurrentLocation.getLatitude());
				params.put("long", "" + mCurrentLocation.getLongitude());
				
				WebRequest wr = CamHandlerService.getCamInstance(context).getNewWebRequest("geoloc_radio", params);

				CamHandlerService.getCamInstance(context).sendWebrequest(wr);
				// Only a SUCCESS status with non-null content is parsed; any exception, including
				// invalid JSON, is printed and ignored.
				if (wr.status == Cam.Status.SUCCESS) {

					final String radioGeoloc = wr.content;

					if(radioGeoloc != null) {
						RSLog.v(TAG, "Requete geolocalized radios : " + radioGeoloc);
						handleGeolocRadioRequest(context, new JSONObject(radioGeoloc));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each entry of the "list" array, every radio whose idProgLive equals the entry's
	 * idradioparent (0 when absent) first saves its national values and is then overwritten from
	 * the entry. For example, an entry with idradioparent 12 replaces the radio whose idProgLive
	 * is 12.
	 */
	private static void handleGeolocRadioRequest(Context context, JSONObject jsonObject) {

		try {

			JSONArray radiosListJSONArray = jsonObject.getJSONArray("list");

			if(radiosListJSONArray != null) {
				
				for(int i = 0; i < radiosListJSONArray.length(); i++) {
					
					JSONObject geolocalizedRadio = radiosListJSONArray.getJSONObject(i);
					
					//On recherche la radio contenue dans "mRadios" afin de la modifié
					List<Radio> mRadios = CommonData.getRadios();
					if(mRadios != null) {
						for(Radio aRadio : mRadios) {
							try {
								
								if(aRadio.idProgLive == geolocalizedRadio.optInt("idradioparent")) {
									aRadio.saveNationalValues();

									aRadio.readJSONObject(context, geolocalizedRadio);

									RSLog.i(TAG, "National radio " + aRadio.name +" is replaced by its local version : " + aRadio.toString());
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks each provider for its last fix and keeps the one with the latest timestamp. Providers
	 * that throw SecurityException are logged and skipped, and null means no provider had a fix.
	 */
	private static Location getLastKnownLocation(Context context) {

		LocationManager locationManager = (LocationManager)context.getSystemService("location");
		List<String> matchingProviders = locationManager.getAllProviders();
		long time = Long.MIN_VALUE; 
		Location bestResult = null;

		for (String provider : matchingProviders) {
			
			try {
				Location location = locationManager.getLastKnownLocation(provider);

				if (location != null) {

					long currentTime = location.getTime();
					if (currentTime > time) {
						time = currentTime;
						bestResult = location;
					}
				}
			} catch (SecurityException e) {
				RSLog.e(TAG, "getLastKnownLocation() : Refused " + e.getMessage());
			}
		}

		if(bestResult == null) {
			RSLog.w(TAG, "getLastKnownLocation() : no position available");
		} else {
			RSLog.d(TAG, "getLastKnownLocation() : " + bestResult);
		}
		
		return bestResult;
	}

	public static boolean isGeolocEnabled() {
		return true;
	}
	
	/**
	 * False whenever the is_rireetchansons resource is true; otherwise it follows the
	 * geoloc_enable_key preference.
	 */
	public static boolean isPremiumEnabled(Context context) {
		return !context.getResources().getBoolean(R.bool.is_rireetchansons)
		&& CommonData.getPreferences(context).getBoolean("geoloc_enable_key", false);
	}
}
