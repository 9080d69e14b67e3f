package redshift.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import redshift.service.CamHandlerService;
import redshift.tools.objects.CamException;
import redshift.tools.objects.Event;
import redshift.tools.objects.InvalidElementException;
import redshift.tools.objects.Mail;
import redshift.tools.objects.Mailing;
import redshift.tools.objects.Navigation;
import redshift.tools.objects.Notification;
import redshift.tools.objects.Page;
import redshift.tools.objects.PushRequestId;
import redshift.tools.objects.UnclosedSession;
import redshift.tools.objects.WebRequest;

public class Cam implements Runnable {

	private int idApp;
	private String idPhone;
	private String osName;
	private String osVersion;
	private String networkType;
	private String lang;
	private String version;
	private String configurationFile;
	private String manufacturer;
	private String phone_name;
	private String notificationId;
	private int screen_width;
	private int screen_height;
	private String sessionId = "";
	private Navigation nav;
	private boolean first_launch;
	private long lastLaunch;
	private String KEY;
	private String IV;
	private HashMap<String, String> mCache = new HashMap<String, String>();
	private HashMap<String, String[]> mCacheArray = new HashMap<String, String[]>();
	private static final String PREFS_NAME = "redshift_cam_tokens_pref";
	private Context mContext;
	private String language;
	private String mid;
	private CamExceptionHandler camExceptionHandler = null;
	private Handler launchHandler = new Handler(Looper.getMainLooper());

	private final static String LOG_TAG = Cam.class.getName();
	
	public enum PUSHPROVIDER {
		NokiaPushNotifications, GCM;
	}

	public enum REGISTERING_TYPE {
		REGISTER, UNREGISTER;
	}

	public enum Status {
		SUCCESS, NOCHANGE, FAIL, CHANGE;
	}

	// Url pour CAM v2
	private static String UrlCam = "http://api.service.example/api.ashx";

	// Constantes
	private static String ExceptionFile = "resdhift.cam.exceptions";
	private static String EventFile = "resdhift.cam.events";
	private static String PushRequestIdFile = "resdhift.cam.pushrequestid";
	private static String UnclosedSessionFile = "resdhift.cam.sessions.unclosed";
	private static String navFile = "resdhift.cam.nav.pages";
	private static String WRFile = "resdhift.cam.WR";
	private static String camVersion = "2.0";
	private static String format = "yyyy-MM-dd HH:mm:ss";
	// Web requests run on several threads at once and parse and format share the formatter's
	// calendar, so they take turns.
	public static SimpleDateFormat formater = new SimpleDateFormat(Cam.format) {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	};
	public static long delayConserv = 5 * 24 * 3600;
	private static long maxCacheSize = 1 * 1024 * 1024; // 1 Mo
	private static long maxStatSize = 10 * 1024; // 10 Ko
	private static long maxStat = 15; // 15 stats au plus
	private static Pattern attributes = Pattern.compile(
			"\\s?(.*?)=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/**
	 * @param idApp Identifiant de l'application que cette classe va charger au démarrage de l'application.
	 * @param KEY clé de chiffrement des échanges avec CAM.
	 * @param context fournit le contexte de votre application. Vous pouvez l'obtenir en appelant la méthode getApplicationContext() 
	 * de la méthode OnCreate de votre application.
	 */
	@SuppressLint("NewApi") 
	public Cam(int idApp, String KEY, Context context) throws Exception {
		this.mContext = context.getApplicationContext();
		this.KEY = KEY;
		this.IV = generateIV(KEY);

		if (!(!(idApp < 0) && KEY != null && IV != null)) {
			// Elements obligatoire non defini
			throw new Exception(
					"Champs obligatoire non fournit: idApp et/ou KEY");
		}

		language = Locale.getDefault().getLanguage();
		parseConfig(xmltools.ReadFile("config.xml", language, this.mContext));

		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) this.mContext
					.getSystemService(Context.TELEPHONY_SERVICE);

			ConnectivityManager mConectivityManager = (ConnectivityManager) this.mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			String imei = Cam.generateIdPhone(this.mContext);
			String typeReseau = "unknown";
			try {
				if (mConectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
					typeReseau = "cellular";
				} else {
					typeReseau = "wifi";
				}
			} catch (Exception e) {
				// Aucun reseau actif : le type reste "unknown"
			}

			// Si le type de reseau est cellulaire, il faut aller le chercher de
			// plus près
			if (typeReseau.equals("cellular")) {
				typeReseau = mTelephonyMgr.getNetworkType() + "";
			}

			// Recuperer la version de l'application, et l'application
			PackageManager manager = this.mContext.getPackageManager();
			this.mid = this.mContext.getPackageName();
			PackageInfo info = manager.getPackageInfo(this.mid, 0);

			this.idApp = idApp;
			this.idPhone = imei;
			this.osName = "Android";
			this.osVersion = Build.VERSION.RELEASE;
			this.networkType = typeReseau;
			this.lang = Locale.getDefault().getLanguage() + "-"
					+ Locale.getDefault().getCountry();
			this.version = info.versionName;
			this.manufacturer = Build.MANUFACTURER;
			this.phone_name = Build.MODEL + " (" + Build.DEVICE + ")";

			// Taille de l'ecran, seulement si le contexte est une Activity
			try {
				Display display = ((Activity) context).getWindowManager()
						.getDefaultDisplay();
				this.screen_width = display.getWidth();
				this.screen_height = display.getHeight();
			} catch (ClassCastException c) {
				this.screen_width = 0;
				this.screen_height = 0;
			}

			SharedPreferences settings = this.mContext.getSharedPreferences(
					PREFS_NAME, 0);
			this.first_launch = settings.getBoolean("first_launch", true);
			this.lastLaunch = settings.getLong("last_launch", 0);

			try {
				this.notificationId = GCMRegistrar.getRegistrationId(context);
			} catch (Exception e) {

			}
			String d = settings.getString("last_notif", null);
			if (d != null) {
				this.set_lastNotif(d);
			}

			// Verification des elements obligatoires
			if (!(!(idApp < 0) && idPhone != null && osName != null)) {
				// Elements obligatoire non defini
				throw new Exception(
						"Element obligatoire non assigne: idApp, idPhone et/ou osName");
			}
			
			launchHandler.postDelayed(this, 5 * 1000); 

		} catch (SecurityException se) {
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Redefinition de l'UncaughtExceptionHandler
		camExceptionHandler = new CamExceptionHandler(
				this,
				this.mContext.getFilesDir() + "/"
						+ Cam.ExceptionFile);
		Thread.setDefaultUncaughtExceptionHandler(camExceptionHandler);


		
		if (get("requests_on_start", null) != null) {
			new Thread(new Runnable() {
				public void run() {

					String[] requests = getArray("requests_on_start", null);
					for (String url : requests) {
						webtools.Fire(url, "");
					}
					return;

				}
			}).start();
		}

	}

	/**
	 * @param context fournit le contexte de votre application. Vous pouvez l'obtenir en appelant la méthode getApplicationContext() 
	 * de la méthode OnCreate de votre application.
	 * Constuctor for getNotification use only 
	 */
	public Cam(Context context) {

		this.mContext = context.getApplicationContext();
		language = Locale.getDefault().getLanguage();
		parseConfig(xmltools.ReadFile("config.xml", language, this.mContext));

	}

	/**
	 * Génère un identifiant unique a partir de l'IMEI ou l'adresse MAC du Wi-Fi
	 */
	public static String generateIdPhone(Context mContext) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiMan = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();

		// IMEI recuperation
		String deviceId;

		if (mTelephonyMgr.getDeviceId() != null) {
			deviceId = mTelephonyMgr.getDeviceId();
		} else {
			deviceId = "0x00000";
		}

		// Si l'identifiant est incorrect, on essai d'utiliser l'adresse mac du
		// Wi-Fi
		if (deviceId.equals("0x00000") && wifiInf.getMacAddress() != null)
			deviceId = wifiInf.getMacAddress();

		return deviceId;
	}

	private static String generateIV(String KEY) {
		if (KEY != null && KEY.length() > 0) {
			String result = UUID.randomUUID().toString().replace("-", "");
			while (result.length() < KEY.length()) {
				result += result;
			}
			return result.substring(result.length() - KEY.length());
		} else {
			return null;
		}
	}

	public void run() {
		// Lancement de l'ouverture de session dans un thread
		new Thread(new Runnable() {
			public void run() {
				openCam(null, null);
			}
		}).start();
	}

	/**
	 * Doit être appelé dans la méthode onStop pour librer les handler et autre utilisés par CAM. 
	 */
	public void release() {
		new Thread(new Runnable() {
			public void run() {
				closeCam();

			}
		}).start();
		this.launchHandler.removeCallbacksAndMessages(null); 
	}
	// PUSH NOTIFICATION
	// //////////////////////////////////////////////////////////////////////////////
	
	public static boolean registerForNotifications(String Registration_ID, REGISTERING_TYPE type, String idPhone, int idApp, String mid, String KEY) {
		return Cam.registerForNotifications(PUSHPROVIDER.GCM, Registration_ID, type, idPhone, idApp, mid, KEY);
	}
	
	/**
	 * Enregistrement ou réactualisation de l'id de push notification
	 * @param provider le service utilise (Nokia Push Notification Ovi ou Google GCM)
	 * @param Registration_ID id de Push Notification renvoyé par le service de PNS.
	 * @param type REGISTER ou UNREGISTER
	 * @param idPhone identifiant de votre portable
	 * @param idApp identifiant de votre application CAM
	 * @param mid package de votre application (permet de différencié les applications au sien d'une même solution)
	 * @param KEY clé de chiffrement (permet de décrypter les message entrant)
	 * @return retourne si true si succès, retourne false si cela a échoué
	 */

	public static boolean registerForNotifications(
			PUSHPROVIDER provider,
			String Registration_ID,
			REGISTERING_TYPE type,
			String idPhone, 
			int idApp, 
			String mid,
			String KEY
			) {
		String idProvider = null;
		
		if (provider == PUSHPROVIDER.GCM) {
			idProvider = null;
		} else if (provider == PUSHPROVIDER.NokiaPushNotifications) {
			idProvider = "5";

		}
		String IV = Cam.generateIV(KEY);
		String data = "id=" + idApp + "&mid=" + mid + "&iv=" + IV + "&data="
				+ webtools.Base64encode(getXmlForNotifications(type, Registration_ID, idPhone, idApp, idProvider)
						, KEY, IV);
		String lastResponse = webtools.Download(Cam.UrlCam, "POST", data);
	
		if (lastResponse.startsWith("Exception"))
			return false;

		lastResponse = webtools.Base64decode(lastResponse, KEY, IV);

		if (lastResponse == "ERROR") {
			return false;
		}

		Pattern pattern = Pattern
				.compile(
						"<action([^>]*)>", 
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

		Matcher matcher = pattern.matcher(lastResponse);

		if (matcher.find()) {
			String camValues = matcher.group(1);
			Matcher matcherAttributes = Cam.attributes.matcher(camValues);
			while (matcherAttributes.find()) {
				if (matcherAttributes.group(1).equals("status")) {
					return matcherAttributes.group(2).equals("success");
				}
			}
		}
		return false;
	}

	
	/**
	 * Enregistrement ou déenregistrement de l'utilisateur à une newsletter
	 * @param nameMailling nom unique de la newsletter
	 * @param type REGISTER ou UNREGISTER
	 * @throws Exception 
	 */
	
	public boolean registerForMailling(String nameMailling, Cam.REGISTERING_TYPE type) throws Exception
	{
		return registerForMailling(nameMailling,type,new ArrayList<String>());
		
	}
	
	/**
	 * Implementation de l'enregistrement ou la desinscription d'un utilisateur a une liste de diffusion
	 * @param nameMailling nom unique de la newsletter
	 * @param type Dire si l'on veut s'enregitrer ou se désinscrire
	 * @param keys Liste des mots clé de paramétrage du mailing
	 * @throws Exception si la reponse n'indique pas un succes
	 */	
	public boolean registerForMailling(String nameMailling, Cam.REGISTERING_TYPE type, List<String> keys) throws Exception
	{
		if(get("id_mailing_"+nameMailling,"ERROR")=="ERROR") throw new InvalidElementException("Mailing Invalid");
		
		String xml; // On fait le xml de la requete
		if(keys == null || keys.size() == 0){
			xml = getXmlForMailing(type, get("id_mailing_"+nameMailling,"ERROR")+"");
		}else {
			xml = getXmlForMailing(type, get("id_mailing_"+nameMailling,"ERROR")+"", keys);
		}
		
		String data = "id=" + this.idApp + "&mid=" + this.mid + "&iv=" + IV
				+ "&data="
				+ webtools.Base64encode(xml, KEY, IV);
		data += "&zip=1";
		String lastResponse = "";

		lastResponse = webtools.Download(Cam.UrlCam, "POST", data, true);

		if (!lastResponse.startsWith("Exception")) {
			lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		}

		if(lastResponse.contains("status=\"success\"")){
			return true;
		}else{
			throw new Exception(lastResponse);
		}
		
	}


	// CAM v2
	// ///////////////////////////////////////////////////////////////////
	private synchronized String openCam(WebRequest[] wrs, Event[] es) {

		launchHandler.removeCallbacks(this); // prevent auto run 
		String lastResponse = "";

		if (get_sessionId().equals("")) { // Seulement s'il n'y a pas de session
											// déjà ouverte

			// On fait le xml de la requete
			String xml = getXml("OPEN", wrs, es);

			String data = "id=" + this.idApp + "&mid=" + this.mid + "&iv=" + IV
					+ "&data=" + webtools.Base64encode(xml, KEY, IV);

			lastResponse = webtools.Download(Cam.UrlCam, "POST", data);

			// service indisponible => on ne traite pas la reponse
			if (!lastResponse.startsWith("Exception")) {

				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);

				if (lastResponse != "ERROR") {

					SharedPreferences settings = this.mContext.getSharedPreferences(
							PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();

					if (this.first_launch) {
						editor.putBoolean("first_launch", false);
					}

					// Modification de la last launch
					editor.putLong("last_launch", (new Date()).getTime());
					
					// Normalement tout c'est bien passé, on récupere le numero de sessionID
					this.sessionId = xmltools.getStrFromXML("sessionID",lastResponse);

					synchronized (this) {
						notify(); 
					}
					// Suppression des fichiers inutiles
					if ((new File(mContext.getFilesDir() + "/" + Cam.UnclosedSessionFile)).exists())
						(new File(mContext.getFilesDir() + "/" + Cam.UnclosedSessionFile)).delete();

					if ((new File(mContext.getFilesDir() + "/" + Cam.EventFile)).exists())
						(new File(mContext.getFilesDir() + "/" + Cam.EventFile)).delete();

					if ((new File(mContext.getFilesDir() + "/" + Cam.navFile)).exists())
						(new File(mContext.getFilesDir() + "/" + Cam.navFile)).delete();

					if ((new File(mContext.getFilesDir() + "/" + Cam.PushRequestIdFile))
							.exists())
						(new File(mContext.getFilesDir() + "/" + Cam.PushRequestIdFile))
								.delete();

					String strConfig;

					// Parse notification si notification
					if (lastResponse.contains("<notification ")) {
						List<Notification> notifications = this.parseNotification(lastResponse);
						if (CamHandlerService.getCamListener() != null) {
							for (Notification n : notifications) {
								CamHandlerService.getCamListener().OnNewNotification(n);
							}
						}

						this.put("date_notif", formater.format(new Date()));
						editor.putString("last_notif", formater.format(new Date()));

					}

					// Parse config si configuration
					if (lastResponse.contains("<config ")) {
						strConfig = lastResponse.substring(lastResponse
								.indexOf("<config "));
						strConfig = strConfig.substring(0, strConfig
								.indexOf("</config>") + 9);// On retire la partie
															// avant le
															// "<config" et
															// apres
															// "</config>"

						parseConfig(strConfig);

						// Sauvegarde
						xmltools
								.WriteFile("config.xml", strConfig, this.mContext);
						// & Notifications du Listener si demande
						if (CamHandlerService.getCamListener() != null) {
							CamHandlerService.getCamListener().OnConfigurationChanged(configurationFile);
						}

					}

					editor.commit(); // really apply

					put("current_ip", xmltools.getStrFromXML(
							"clientIP", lastResponse));
				}
			}
			synchronized (this) {
				notify(); 
			}
		}


		return lastResponse;
	}
	

	private void closeCam() {
		if (!get_sessionId().equals("")) { // Seulement s'il y a une session
											// ouverte

			// On fait le xml de la requete
			String xml = getXml("CLOSE", null, null);

			String data = "id=" + this.idApp + "&mid=" + this.mid + "&iv=" + IV
					+ "&data=" + webtools.Base64encode(xml, KEY, IV);

			String lastResponse = webtools.Download(Cam.UrlCam, "POST",
					data);


			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);

			Pattern pattern = Pattern
					.compile(
							"<action([^>]*sessionid=\"" + get_sessionId()
									+ "\"[^>]*)>",
							Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

			Matcher matcher = pattern.matcher(lastResponse);

			// perte de requete
			if (!matcher.find()) {
				UnclosedSession.writeUnclosedSession(
						new UnclosedSession(get_sessionId()), this.mContext
								.getFilesDir()
								+ "/" + Cam.UnclosedSessionFile);
				// Sauvegarde de la navigation si pas close
				if (nav != null)
					Navigation.writeNavigation(nav, this.mContext.getFilesDir()
							+ "/" + Cam.navFile, get_sessionId(), get_idPhone(),
							get_version());

			}

			// Suppression des fichiers si succes
			if (lastResponse.contains("success")) {
				if ((new File(camExceptionHandler.fileName)).exists())
					(new File(camExceptionHandler.fileName)).delete();

				if ((new File(mContext.getFilesDir() + "/"
						+ Cam.EventFile)).exists())
					(new File(mContext.getFilesDir() + "/" + Cam.EventFile))
							.delete();

				if ((new File(mContext.getFilesDir() + "/" + Cam.navFile))
						.exists())
					(new File(mContext.getFilesDir() + "/" + Cam.navFile))
							.delete();

				if ((new File(mContext.getFilesDir() + "/"
						+ Cam.PushRequestIdFile)).exists())
					(new File(mContext.getFilesDir() + "/"
							+ Cam.PushRequestIdFile)).delete();
			}

			ReduceCacheUsed();
			sessionId = "";
			
			if (get("requests_on_stop", null) != null) {
				new Thread(new Runnable() {
					public void run() {

						String[] requests = getArray("requests_on_stop", null);
							for (String url : requests) {
								webtools.Fire(url, "");
							}
						
						return;

					}
				}).start();
			}

		}
	}

	private void purgeStats() {
		// Nécessaire pour ne pas bloquer l'ui ...
		new Thread(new Runnable() {
			public void run() {

				if (!get_sessionId().equals("")) {
					// On fait le xml de la requete
					Navigation sent = nav;
					String xml = getXmlForFireNavEventAndCrash();
					nav = new Navigation();
					String data = "id=" + idApp + "&mid=" + mid + "&iv=" + IV
							+ "&data="
							+ webtools.Base64encode(xml, KEY, IV);

					String lastResponse = webtools.Download(Cam.UrlCam, "POST",
							data);

					if (!lastResponse.startsWith("Exception"))
						lastResponse = webtools.Base64decode(lastResponse, KEY, IV);

					if (lastResponse.contains("success")) {
						if ((new File(camExceptionHandler.fileName)).exists())
							(new File(camExceptionHandler.fileName)).delete();

						if ((new File(mContext.getFilesDir() + "/"
								+ Cam.EventFile)).exists())
							(new File(mContext.getFilesDir() + "/"
									+ Cam.EventFile)).delete();

						if ((new File(mContext.getFilesDir() + "/" + Cam.navFile))
								.exists())
							(new File(mContext.getFilesDir() + "/"
									+ Cam.navFile)).delete();
					} else if (sent != null && nav.size() == 0) {
						nav = sent;
					}
				}
			}
		}).start();
	}

	private String getXml(String requestType, WebRequest[] webRequests, Event[] e) {
		String XML = "";

		/* --------- OPEN SECTION --------- */

		if (requestType.equals("OPEN")) {
			XML += "<CrossApplicationManager v=\"" + camVersion + "\">"; // Balise
																			// initiale

			XML += "<id " + "phone=\"" + idPhone + "\"" + "/>";
			// Distenger la baliste sert a eviter l'erreur xml si attribut est
			// null
			XML += "<phone " + "osname=\"" + osName + "\" ";

			if (osVersion != null)
				XML += "osversion=\"" + osVersion + "\" ";
			if (manufacturer != null)
				XML += "manufacturer=\"" + manufacturer + "\" ";

			if (phone_name != null)
				XML += "phone_name=\"" + phone_name + "\" ";

			if (screen_width > 0)
				XML += "screenwidth=\"" + screen_width + "\" ";
			if (screen_height > 0)
				XML += "screenheight=\"" + screen_height + "\" ";
			if (lang != null)
				XML += "lang=\"" + lang + "\" ";

			XML += "/>";

			XML += "<network ";

			if (networkType != null) {
				if (networkType.equals("wifi"))
					XML += "debit=\"" + networkType + "\" ";
				else
					XML += "androidnetwork=\"" + networkType + "\" ";
			}

			XML += "/>";

			XML += "<beacon ";
			int beaconDispo;
			// Vérifier si il y a le bluetooth, et si il y a le bluetooth 4
			if (android.os.Build.VERSION.SDK_INT < 18) {
				// Version android inférieure au Bluetooth 4
				beaconDispo = 1;
			} else if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Bluetooth 4 indisponible
				beaconDispo = 3;
			} else {
				beaconDispo = 0;
			}
			XML += "disponibility=\"" + beaconDispo + "\"";
			XML += "/>";

			XML += "<application ";
			if (language != null)
				XML += "lang=\"" + language + "\" ";
			if (version != null)
				XML += "version=\"" + version + "\" ";

			XML += "last_config=\"" + this.get_lastConfig() + "\" ";
			XML += "last_notification=\"" + this.get_lastNotif() + "\" ";
			if (first_launch)
				XML += "first=\"1\" ";

			XML += "/>";

			XML += "<action name=\"" + requestType + "\" ";
			if (this.lastLaunch > 0)
				XML += "time=\""
						+ (((new Date()).getTime() - this.lastLaunch) / 1000)
						+ "\" ";

			XML += "/>";

			// Verification des sessions non fermees
			if ((new File(mContext.getFilesDir() + "/"
					+ Cam.UnclosedSessionFile)).exists()) {
				List<UnclosedSession> sessions = UnclosedSession
						.readUnclosedSession(mContext.getFilesDir()
								+ "/" + Cam.UnclosedSessionFile);
				for (UnclosedSession u : sessions)
					XML += u.getUnclosedSessionStr();
			}

			// Verification des evenement non envoyee
			List<Event> events = Event.readEvents(mContext.getFilesDir()
					+ "/" + Cam.EventFile);
			if (events.size() > 0) {
				for (int i = 0; i < events.size(); i++) {
					events.get(i).stop();
					XML += events.get(i).getEventStr();
				}
			}

			// Verification des navigations non envoyees
			if ((new File(mContext.getFilesDir() + "/"
					+ Cam.navFile)).exists()) {
				List<Navigation> navs = Navigation.readNavigation(mContext
						.getFilesDir()
						+ "/" + Cam.navFile);
				for (Navigation n : navs)
					XML += n.getUnclosedNavigationStr();
			}

			// Verification des requetes de notification non envoyees
			List<PushRequestId> _PushRequestIds = PushRequestId
					.readPushRequestIds(mContext.getFilesDir() + "/"
							+ Cam.PushRequestIdFile);
			if (_PushRequestIds.size() > 0) {
				for (int i = 0; i < _PushRequestIds.size(); i++) {
					XML += _PushRequestIds.get(i).getPushRequestIdStr();
				}
			}

			// Web Requests
			if (webRequests != null) {
				for (int i = 0; i < webRequests.length; i++) {

					if (webRequests[i] != null) {
						// Si keepInCache est activer, on charge la date (pour envoyer a CAM la
						// date des fichiers actuellement en cache)
						// recuperer la Webrequests sauvegarder en cache
						if((webRequests[i].keepInCache) && webRequests[i].date == null){
							try {
								if ((new File(mContext.getFilesDir() + "/"
										+ Cam.WRFile + webRequests[i].getHash()))
										.exists())
									webRequests[i].setDate(
											WebRequest.readWebRequests(
													mContext.getFilesDir()
															+ "/"
															+ Cam.WRFile
															+ webRequests[i]
																	.getHash()).date);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
						}

						XML += webRequests[i].getWebRequestStr(
								generateCustomDelimiter(i), 
								generateCustomUserState(i)
								);
					}
				}
			}
			
			if(e != null && e.length > 0)
			{
				for (int i = 0; i < e.length; i++) {
					XML += e[i].getEventStr();
				}
			}

			if(notificationId !=null && !notificationId.equals("")){
				XML += "<action name=\"PUSHNOTIFICATIONREGISTER\">";
				XML += "<param name=\"phone\"><![CDATA[" + idPhone
						+ "]]></param>";
				XML += "<param name=\"token\"><![CDATA["
						+ notificationId + "]]></param>";
				XML += "</action>";
			}

			XML += "</CrossApplicationManager>"; // Balise finale
		}

		/* --------- CLOSE SECTION --------- */

		if (requestType.equals("CLOSE")) {
			XML += "<CrossApplicationManager v=\"" + camVersion + "\">"; // Balise
																			// initiale

			XML += "<id " + "session=\"" + sessionId + "\" " + "/>";

			if ((camExceptionHandler != null) && (new File(camExceptionHandler.fileName)).exists()) {
				// On recupere l'éventuelle exception
				List<CamException> exs = CamExceptionHandler
						.deserialize(camExceptionHandler.fileName);
				if (exs != null) {
					for (CamException ex : exs) {
						XML += ex.getExceptionStr();
					}
				}
			}

			// On recupere les evenement
			List<Event> events = Event.readEvents(mContext.getFilesDir()
					+ "/" + Cam.EventFile);
			if (events.size() > 0) {
				for (int i = 0; i < events.size(); i++) {
					events.get(i).stop();
					XML += events.get(i).getEventStr();
				}
			}

			// On recupere les push request id
			List<PushRequestId> _PushRequestIds = PushRequestId
					.readPushRequestIds(mContext.getFilesDir() + "/"
							+ Cam.PushRequestIdFile);
			if (_PushRequestIds.size() > 0) {
				for (int i = 0; i < _PushRequestIds.size(); i++) {
					XML += _PushRequestIds.get(i).getPushRequestIdStr();
				}
			}

			if (nav != null)
				XML += nav.getNavigationStr(get_idPhone(), get_version());

			// Pour terminer on ferme la session
			XML += "<action name=\"" + requestType + "\"/>";
			XML += "</CrossApplicationManager>"; // Balise finale

		}

		return XML;
	}
	
	private String getXmlForFireNavEventAndCrash() {
		String XML = "";

			XML += "<CrossApplicationManager v=\"" + camVersion + "\">"; // Balise
																			// initiale

			XML += "<id " + "session=\"" + sessionId + "\" " + "/>";

			if ((camExceptionHandler != null) && (new File(camExceptionHandler.fileName)).exists() ) {
				// On recupere l'éventuelle exception
				List<CamException> exs = CamExceptionHandler.deserialize(camExceptionHandler.fileName);
				if (exs != null) {
					for (CamException ex : exs) {
						XML += ex.getExceptionStr();
					}
				}
			}

			// On recupere les evenement
			List<Event> events = Event.readEvents(mContext.getFilesDir()
					+ "/" + Cam.EventFile);
			if (events.size() > 0) {
				for (int i = 0; i < events.size(); i++) {
					events.get(i).stop();
					XML += events.get(i).getEventStr();
				}
			}

			// On recupere les push request id
			List<PushRequestId> _PushRequestIds = PushRequestId
					.readPushRequestIds(mContext.getFilesDir() + "/"
							+ Cam.PushRequestIdFile);
			if (_PushRequestIds.size() > 0) {
				for (int i = 0; i < _PushRequestIds.size(); i++) {
					XML += _PushRequestIds.get(i).getPushRequestIdStr();
				}
			}

			if (nav != null)
				XML += nav.getNavigationStr(get_idPhone(), get_version());

			XML += "</CrossApplicationManager>"; // Balise finale
	
		return XML;
	}
	
	private static String getXmlForNotifications(
			REGISTERING_TYPE type,
			String Registration_ID,
			String idPhone,
			int idApp, 
			String idProvider) 
	{
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + Cam.camVersion + "\">"; // Balise
																			// initiale
		XML += "<action name=\"PUSHNOTIFICATIONREGISTER\">";
		XML += "<param name=\"phone\"><![CDATA[" + idPhone + "]]></param>";
		XML += "<param name=\"token\"><![CDATA["
				+ (type == REGISTERING_TYPE.UNREGISTER ? ""
						: Registration_ID) + "]]></param>";
		
		if (idProvider != null)
			XML += "<param name=\"provider\"><![CDATA[" + idProvider + "]]></param>";
		
		XML += "</action>";
		XML += "</CrossApplicationManager>"; // Balise finale

		return XML;
	}
	
	private String getXmlForMailing(
			REGISTERING_TYPE type,
			String id) 
	{
		
		String XML = "";
			XML += "<CrossApplicationManager v=\"" + Cam.camVersion + "\"><id session=\"" + sessionId 
					+ "\"/><action name=\"MAILING\" " 
					+ "id=\"" + id + "\""
					 + "  phoneid=\"" + idPhone + "\">";
			
					if (type == REGISTERING_TYPE.UNREGISTER) {
						XML += "<param name=\"unsubscribe\"/>";
					}
			XML +="</action>";

			XML += "</CrossApplicationManager>"; // Balise finale

		return XML;
	}

	private String getXmlForMailing(
			REGISTERING_TYPE type,
			String id,
			List<String> keys) 
	{
		
		String XML = "";
			XML += "<CrossApplicationManager v=\"" + Cam.camVersion + "\"><id session=\"" + sessionId + "\"/>";
			for (String value : keys) 
			{
				XML += "<action name=\"MAILING\" " + "id=\"" + id+ "\""
				 + "  phoneid=\"" + idPhone + "\">";
			
				XML +="<param name=\"key\"><![CDATA[" + value + "]]></param>";
				
				if (type == REGISTERING_TYPE.UNREGISTER) 
				{
					XML += "<param name=\"unsubscribe\"/>";
				}
				XML +="</action>";
			}
			

			XML += "</CrossApplicationManager>"; // Balise finale

		return XML;
	}

	private String getXmlForEvent(Event e) {
		String XML = "";

		XML += "<CrossApplicationManager v=\"" + camVersion + "\">"; // Balise
																		// initiale
		XML += "<id " + "session=\"" + sessionId + "\" " + "/>";

		XML += e.getEventStr();

		XML += "</CrossApplicationManager>"; // Balise finale

		return XML;
	}

	private String getXmlForMailing(Mailing m, REGISTERING_TYPE r,
			Event[] es) {
		String XML = "";

		XML += "<CrossApplicationManager v=\"" + camVersion + "\">"; // Balise
																		// initiale
		XML += "<id " + "session=\"" + sessionId + "\" " + "/>";

		XML += m.getMailingStr(r, get_idPhone());

		if (es != null) {
			for (int i = 0; i < es.length; i++) {
				XML += es[i].getEventStr();
			}
		}

		XML += "</CrossApplicationManager>"; // Balise finale

		return XML;
	}

	private String getXmlForExceptions(List<CamException> exceptions) {
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + camVersion + "\">";
		if (sessionId != "")
			XML += "<id " + "session=\"" + sessionId + "\" " + "/>";
		
		for (CamException e : exceptions) {
			XML += e.getExceptionStr();
		}

		XML += "</CrossApplicationManager>"; // Balise finale

		return XML;
	}

	private String getXmlForEvents(List<Event> es) {
		
		String XML = "";

		XML += "<CrossApplicationManager v=\"" + camVersion + "\">"; // Balise
																		// initiale
		XML += "<id " + "session=\"" + sessionId + "\" " + "/>";

		for (int i = 0; i < es.size(); i++) {
			XML += es.get(i).getEventStr();
		}
		XML += "</CrossApplicationManager>"; // Balise finale

		return XML;
	}

	
	private String getXmlForWebRequests(WebRequest[] webRequests, Event[] e) {
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\"/>";

		
		for (int i = 0; i < webRequests.length; i++) {
			
			if (webRequests[i] != null) {
				// Si keepInCache ou checkupdate est activer, on charge la date (pour envoyer a CAM la
				// date des fichiers actuellement en cache)
				// recuperer la Webrequests sauvegarder en cache
				if((webRequests[i].keepInCache || webRequests[i].getCheckupdate()) && webRequests[i].date == null){
					try {
						if ((new File(mContext.getFilesDir() + "/"
								+ Cam.WRFile + webRequests[i].getHash()))
								.exists())
							webRequests[i].setDate(
									WebRequest.readWebRequests(
											mContext.getFilesDir()
													+ "/"
													+ Cam.WRFile
													+ webRequests[i]
															.getHash()).date);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
				}

				XML += webRequests[i].getWebRequestStr(
						generateCustomDelimiter(i), 
						generateCustomUserState(i)
						);
			}

		}

		if(e != null && e.length > 0)
		{
			for (int i = 0; i < e.length; i++) {
				XML += e[i].getEventStr();
			}
		}

		XML += "</CrossApplicationManager>"; // Balise finale
		return XML;
	}
	
	private String getXmlForMail(Mail m, Event[] e){
		String XML = "";
		XML += "<CrossApplicationManager v=\"" + camVersion + "\"><id session=\"" + sessionId + "\"/>";

		
		XML+=m.getMailStr();
		
		if(e != null && e.length > 0)
		{
			for (Event ev : e) {
				XML += ev.getEventStr();
			}
		}

		XML += "</CrossApplicationManager>"; // Balise finale
		return XML;
	}

	private String generateCustomDelimiter(int index) {
		return "-+-" + IV + "-" + index + "-+-";
	}
	
	private String generateCustomUserState(int index) {
		return "---" + IV + "-" + index + "---";
	}

	public void parseConfig(String strConfig) {

		if (strConfig != null) {
			this.configurationFile = strConfig;
			// Cache
			mCache = xmltools.parseConfig(strConfig);
			mCacheArray.clear();
		}
	}

	private List<Notification> parseNotification(
			String StrNotification) {
		return Notification.getStringXMLtoNotification(StrNotification);

	}

	/**
	 * Envoie et traite une requete web (donnees compressees)
	 * @param webRequest La requete web à éxécuter
	 * @throws Exception 
	 */
	public void sendWebrequest(WebRequest webRequest) throws Exception {
		this.sendWebrequest(webRequest, null, true);
	}
	
	/**
	 * Envoie et traite une requete web
	 * @param webRequest La requete web à éxécuter
	 * @param compress Pour compresser les données
	 * @throws Exception 
	 */
	public void sendWebrequest(WebRequest webRequest, boolean compress) throws Exception {
		WebRequest[] webRequests = {webRequest};
		this.sendWebrequest(webRequests, null, compress);
	}
	
	/**
	 * Envoie et traite une requete web
	 * @param webRequest La requete web à éxécuter
	 * @param es Liste des Events a envoyer
	 * @param compress Pour compresser les données
	 * @throws Exception 
	 */
	public void sendWebrequest(WebRequest webRequest, Event[] es, boolean compress) throws Exception {
		WebRequest[] webRequests = {webRequest};
		this.sendWebrequest(webRequests, es, compress);
	}
	
	/**
	 * Envoie et traite une série de requetes web
	 * @param webRequests Les requeretes web à éxécuter
	 * @param compress Pour compresser les données
	 * @throws Exception 
	 */
	public void sendWebrequest(WebRequest[] webRequests, boolean compress) throws Exception {
		this.sendWebrequest(webRequests, null, compress);
	}


	public void sendWebrequest(WebRequest[] webRequests, Event[] es, boolean compress) throws Exception {
		String result = "";
		if (this.sessionId.equals(""))
			result = openCam(webRequests, es);// On lance l'open cam, et la on lance les requetes
		if (result.equals("")) {
			// Sinon on fait le xml de la requete
			String xml = getXmlForWebRequests(webRequests, es);

			String data = "id=" + this.idApp + "&mid=" + this.mid + "&iv=" + this.IV
					+ "&data=" + webtools.Base64encode(xml, this.KEY, this.IV);

			if (compress)
				data += "&zip=1";

			result = webtools.Download(Cam.UrlCam,
					"POST", data, compress);

			if (!result.startsWith("Exception"))
				result = webtools.Base64decode(result, KEY, IV);
			}

		treatWebRequest(webRequests, result);
		treatEvents(es,result);



	}

	private void treatWebRequest(WebRequest[] webRequests, String result) {
		if (webRequests == null)
			return;
		
		for (int i = 0; i < webRequests.length; i++) {
			Pattern pattern = Pattern
					.compile(
							"<action([^>]*userstate=\"" + generateCustomUserState(i) + "\"[^>]*)>",
							Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(result);
			
			if (matcher.find()) {
				webRequests[i].content = matcher.group();
				String camValues = matcher.group(1);
				Matcher matcherAttributes = Cam.attributes.matcher(camValues);
				while (matcherAttributes.find()) {
					if (matcherAttributes.group(1).equals("status")) {
						String status = matcherAttributes.group(2);
						webRequests[i].status = status.equals("success") ? Cam.Status.SUCCESS
								: status.equals("no-change") ? Cam.Status.NOCHANGE
										: status.equals("change") ? Cam.Status.CHANGE
												: Cam.Status.FAIL;
					}
					else if(matcherAttributes.group(1).equals("date")){
						try {
							webRequests[i].date =  Cam.formater.parse(matcherAttributes.group(2));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			
				// Si la webrequest n'a pas changée
				if(webRequests[i].status.equals(Status.NOCHANGE) || webRequests[i].status.equals(Status.FAIL)){
					webRequests[i].content = "";
					// recuperer la Webrequests sauvegarder en cache
					if ((new File(mContext.getFilesDir()+ "/" + Cam.WRFile + webRequests[i].getHash() ))
							.exists()){
						try {
							webRequests[i].content = WebRequest.readWebRequests(mContext.getFilesDir()+ "/" + Cam.WRFile + webRequests[i].getHash()).content;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			} else {
				if (webRequests[i] != null) {
					webRequests[i].status = Status.FAIL;
					webRequests[i].content = "Exception: no-response";
				}
			}

			String boundary = generateCustomDelimiter((int) i);
			if (result.indexOf(boundary) > 0) {
				result = result.substring(result.indexOf(boundary)
						+ boundary.length());
				String Str = result.substring(0, result.indexOf(boundary));
				webRequests[i].content = Str.replace("##open#CDATA##",
						"<![CDATA[").replace("##close#CDATA##", "]]>");
				
				// Sauvegarder la Webrequests en cache si keepInCache est activer
				if((webRequests[i].status.equals(Status.SUCCESS))
					&& (webRequests[i].keepInCache))	
					WebRequest.writeWebRequest(webRequests[i], mContext.getFilesDir()+ "/" + Cam.WRFile + webRequests[i].getHash());
				
			} else {
				if (webRequests[i] != null) {
					webRequests[i].content = "";
				}
			}
		}
	
		

	}

	/**
	 * =================================================================
	 * Methode de communication avec la plateforme
	 * ==================================================================
	 */

	public void sendMail(Mail mail, Event[] es, ProgressDialog pd) throws Exception
	{
		String xml = getXmlForMail(mail, es);
		String data;
		String lastResponse;

		if(pd == null)
		{
			data = "id=" + this.idApp + "&mid=" + this.mid + "&iv=" + IV
							+ "&data=" + webtools.Base64encode(xml, KEY, IV);
			lastResponse = webtools.Download(Cam.UrlCam, "POST", data, false);
			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		}
		else{
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", this.idApp+"");
			params.put("mid", this.mid+"");
			params.put("iv", this.IV+"");
			params.put("data", webtools.Base64encode(xml, KEY, IV));
			
			lastResponse = HttpRequest.postSocket(Cam.UrlCam, params, pd);
			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);
		}
		

		
		Pattern pattern = Pattern.compile(
				"<action([^>]*id=\"" + mail.getId() + "\"[^>]*)>",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(lastResponse);
		
		// Parsage des attributs
		if (matcher.find()) {
			String camValues = matcher.group(1);
			Matcher matcherAttributes = Cam.attributes.matcher(camValues);
			while (matcherAttributes.find()) {
				if (matcherAttributes.group(1).equals("status"))
					mail.status = matcherAttributes.group(2).equals("success") ? Cam.Status.SUCCESS
							: matcherAttributes.group(2).equals("no-change") ? Cam.Status.NOCHANGE
									: Cam.Status.FAIL;
			}
			
			if (mail.status == null) {
				mail.status = Status.FAIL;
			}
			
			
		} 
		
		else {
			mail.status = Status.FAIL;
		}
		
		treatEvents(es,lastResponse);
	}
	
	public void sendMail(Mail mail, Event[] es) throws Exception
	{
		this.sendMail(mail, es,null);
	}

	public void sendMail(Mail mail, ProgressDialog pd) throws Exception
	{
		this.sendMail(mail, null,pd);
	}
	
	public void sendMail(Mail mail) throws Exception
	{
		this.sendMail(mail, null,null);
	}

	public void sendMailing(Mailing mailing, REGISTERING_TYPE registration_type) {
		this.sendMailing(mailing, registration_type, null);
	}
	
	public void sendMailing(Mailing mailing, REGISTERING_TYPE registration_type, Event[] es) {
		String xml = getXmlForMailing(mailing, registration_type, es);
		boolean compress = false;
		
		String data = "id=" + this.idApp + "&mid=" + this.mid + "&iv=" + IV
				+ "&data=" + webtools.Base64encode(xml, KEY, IV);

		if (compress)
			data += "&zip=1";

		String result = webtools.Download(Cam.UrlCam,"POST", data, compress);
		
		if (!result.startsWith("Exception"))
			result = webtools.Base64decode(result, KEY, IV);
		
		Pattern pattern = Pattern.compile(
				"<action([^>]*id=\"" + mailing.getId() + "\"[^>]*)>",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(result);
		
		// Parsage des attributs
		if (matcher.find()) {
			String camValues = matcher.group(1);
			Matcher matcherAttributes = Cam.attributes.matcher(camValues);
			while (matcherAttributes.find()) {
				if (matcherAttributes.group(1).equals("status"))
					mailing.status = matcherAttributes.group(2).equals("success") ? Cam.Status.SUCCESS
							: matcherAttributes.group(2).equals("no-change") ? Cam.Status.NOCHANGE
									: Cam.Status.FAIL;
			}
			
		} 

		else {
			mailing.status = Status.FAIL;
		}
		
		treatEvents(es,result);
		
	}

	/* =================================================================
	 * Méthodes d'information
	 *=================================================================*/

	public void set_idApp(int id) {
		this.idApp = id;
	}

	/**
	 * Defini comme identifiant homme machine.
	 * NB : Attention impact sur les statistique CAM.
	 */
	public void set_idPhone(String idPhone) {
		this.idPhone = idPhone;
	}

	public void set_osName(String osName) {
		this.osName = osName;
	}

	public void set_osVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void set_networkType(String networkType) {
		this.networkType = networkType;
	}

	public void set_lang(String lang) {
		this.lang = lang;
	}

	public void set_version(String version) {
		this.version = version;
	}

	public void set_lastConfig(String lastConfig) {
		this.put("date_config", lastConfig);
	}

	public void set_lastNotif(String lastNotif) {
		this.put("date_notif", lastNotif);
	}

	public void set_manufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void set_phone_name(String phone_name) {
		this.phone_name = phone_name;
	}

	public void set_screen_width(int screen_width) {
		this.screen_width = screen_width;
	}

	public void set_screen_height(int screen_height) {
		this.screen_height = screen_height;
	}

	/**
	 * Retourne l'identifiant de l'application.
	 */
	public int get_idApp() {
		return idApp;
	}

	/**
	 * Retourne l'identifiant de l'homme machine utilisé pour les statistiques.
	 */
	public String get_idPhone() {
		return idPhone;
	}

	public String get_osName() {
		return osName;
	}

	public String get_osVersion() {
		return osVersion;
	}

	public String get_networkType() {
		return networkType;
	}

	public String get_lang() {
		return lang;
	}

	public String get_version() {
		return version;
	}

	public String get_lastConfig() {
		return this.get("date_config", Cam.formater.format(new Date(0)));
	}

	public String get_lastNotif() {
		return this.get("date_notif", Cam.formater.format(new Date(0)));
	}

	public String get_configurationFile() {
		return configurationFile;
	}

	public String get_sessionId() {
		return sessionId;
	}

	public String get_manufacturer() {
		return manufacturer;
	}

	public String get_phone_name() {
		return phone_name;
	}

	public int get_screen_width() {
		return screen_width;
	}

	public int get_screen_height() {
		return screen_height;
	}

	// CACHE
	// ///////////////////////////////////////////////////////////////////////
	public void put(String key, String value) {
		mCache.put(key, value);
	}

	public String get(String key, String defaultValue) {
		String value = mCache.get(key);

		if (value == null) {
				value = defaultValue;
		}
		return value;
	}
	
	public String[] getArray(String key, String[] defaultValue) {
		String[] value = mCacheArray.get(key);

		if (value == null) {
			String jsonStr = mCache.get(key);
			if (jsonStr != null) {
				try {
					JSONArray jArray  = new JSONArray(jsonStr);
					int count = jArray.length();
					value = new String[count];
					for (int i = 0; i < count; i++) {
						value[i] = jArray.getString(i);
					}
					mCacheArray.put(key, value);
				} catch (JSONException e) {
					if (get(key, null) != null) { // C'est pas un tableau
						value = new String[1];
						value[0] = get(key, null);
						mCacheArray.put(key, value);
					}
					else{
						value = defaultValue;
					}
				}
			}
			else{
				value = defaultValue;
			}
		}
		return value;
	}
	
	public String getArrayItem(String key, int index, String defaultValue) {
		String[] value = mCacheArray.get(key);

		if (value == null) {
			String jsonStr = mCache.get(key);
			if (jsonStr != null) {
				try {
					JSONArray jArray  = new JSONArray(jsonStr);
					int count = jArray.length();
					value = new String[count];
					for (int i = 0; i < count; i++) {
						value[i] = jArray.getString(i);
					}
					mCacheArray.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return value != null && index < value.length ? value[index] : defaultValue;
	}

	public int getArrayLength(String key) {
		String[] value = mCacheArray.get(key);

		if (value == null) {
			String jsonStr = mCache.get(key);
			if (jsonStr != null) {
				try {
					JSONArray jArray  = new JSONArray(jsonStr);
					int count = jArray.length();
					value = new String[count];
					for (int i = 0; i < count; i++) {
						value[i] = jArray.getString(i);
					}
					mCacheArray.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return value != null ? value.length : -1;
	}

	/**
	 * =================================================================
	 * Méthodes de Création des objets utilisable par CAM 
	 * ==================================================================
	 */
	public WebRequest getNewWebRequest(String nameWR) throws InvalidElementException {
		if(get("id_wr_"+nameWR,"ERROR")=="ERROR") throw new InvalidElementException("WebRequest "+nameWR+" Invalide");
		return new WebRequest(get("id_wr_"+nameWR,"ERROR")+"",nameWR);
	}

	public WebRequest getNewWebRequest(String nameWR, Hashtable<String, String> params, boolean keepInCache) throws InvalidElementException {
		if(get("id_wr_"+nameWR,"ERROR")=="ERROR") throw new InvalidElementException("WebRequest "+nameWR+" Invalide");
		return new WebRequest(get("id_wr_"+nameWR,"ERROR")+"",nameWR,params, keepInCache);
	}

	public WebRequest getNewWebRequest(String nameWR, Hashtable<String, String> params) throws InvalidElementException {
		if(get("id_wr_"+nameWR,"ERROR")=="ERROR") throw new InvalidElementException("WebRequest "+nameWR+" Invalide");
		return new WebRequest(get("id_wr_"+nameWR,"ERROR")+"",nameWR,params);
	}

	public Mailing getNewMailing(String nameM) throws InvalidElementException {
		if(get("id_mailing_"+nameM,"ERROR")=="ERROR") throw new InvalidElementException("Mailing "+nameM+" Invalide");
		return new Mailing(get("id_mailing_"+nameM,"ERROR")+"",nameM);
	}

	public Mailing getNewMailing(String nameM, String key) throws InvalidElementException {
		if(get("id_mailing_"+nameM,"ERROR")=="ERROR") throw new InvalidElementException("Mailing "+nameM+" Invalide");
		return new Mailing(get("id_mailing_"+nameM,"ERROR")+"",nameM,key);
	}
	
	public Mail getNewMail(String nameMail) throws InvalidElementException {
		if(get("id_mail_"+nameMail,"ERROR")=="ERROR") throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		return new Mail(get("id_mail_"+nameMail,"ERROR")+"",nameMail);
	}
	
	public Mail getNewMail(String nameMail, Hashtable<String, String> params) throws InvalidElementException {
		if(get("id_mail_"+nameMail,"ERROR")=="ERROR") throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		return new Mail(get("id_mail_"+nameMail,"ERROR")+"",nameMail,params);
	}
	
	public Event getNewEvent(String nameEvent) throws InvalidElementException {
		if(get("id_event_"+nameEvent,"ERROR")=="ERROR") throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		return new Event(Integer.parseInt(get("id_event_"+nameEvent,"ERROR")+""));
	}

	/**
	 * =================================================================
	 * Méthodes de gestion des évènements d'Analytics
	 * ==================================================================
	 */
	
	public void addEvent(String nameEvent) throws InvalidElementException {
		if(get("id_event_"+nameEvent,"ERROR")=="ERROR") throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		addEvent(new Event(Integer.parseInt(get("id_event_"+nameEvent,"ERROR")+"")));
	}

	public void addEvent(String nameEvent, String key) throws InvalidElementException {
		if(get("id_event_"+nameEvent,"ERROR")=="ERROR") throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		addEvent(new Event(Integer.parseInt(get("id_event_"+nameEvent,"ERROR")+""), key));
	}

	/**
	 * Ajoute un évènement à la liste des Evènements CAM
	 */
	public void addEvent(Event event) {
		Event.writeEvent(event, this.mContext.getFilesDir() + "/"
				+ Cam.EventFile);
		if ((new File(this.mContext.getFilesDir() + "/"
				+ Cam.EventFile)).length() > Cam.maxStatSize) {
			purgeStats();
		}
	}

	private void treatEvents(Event[] es, String response)
	{
		if (es == null)
			return;
		
		for (Event e : es) {
			Pattern pattern = Pattern
					.compile(
							"<event([^>]*id=\"" + e.getId() + "\"[^>]*)>",
							Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher matcher = pattern.matcher(response);

			// Parsage des attributs
			if (matcher.find()) {
				String camValues = matcher.group(1);
				Matcher matcherAttributes = Cam.attributes.matcher(camValues);
				while (matcherAttributes.find()) {
					if (matcherAttributes.group(1).equals("status"))
						e.status = matcherAttributes.group(2).equals("success") ? Cam.Status.SUCCESS
								: matcherAttributes.group(2).equals("no-change") ? Cam.Status.NOCHANGE
										: Cam.Status.FAIL;
				}
			} else {
				addEvent(e);
			}
		}
	}

	/**
	 * Envoie d'un évènement, en ouvrant une session si aucune n'est ouverte.
	 * Si l'évènement n'est pas acquitté, il est conservé pour un envoi ultérieur.
	 */
	public void fireEvent(Event event) {
		String result = "";
		if (this.sessionId.equals(""))
			// Evenement a envoyer obligatoirement
			result = openCam(null,new Event[] {event});
		
		if (result.equals("")) {

			// Sinon on fait le xml de la requete
			String xml = getXmlForEvent(event);

			String data = "id=" + this.idApp + "&mid=" + this.mid + "&iv="
					+ this.IV + "&data="
					+ webtools.Base64encode(xml, this.KEY,this.IV);

			result = webtools.Download(Cam.UrlCam,
					"POST", data, false);

			if (!result.startsWith("Exception"))
				result = webtools.Base64decode(result, KEY, IV);
		}

		Pattern pattern = Pattern
				.compile(
						"<event([^>]*id=\"" + event.getId()+ "\"[^>]*)>",
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(result);

		// Parsage des attributs
		if (matcher.find()) {
			String camValues = matcher.group(1);
			Matcher matcherAttributes = Cam.attributes.matcher(camValues);
			while (matcherAttributes.find()) {
				if (matcherAttributes.group(1).equals("status"))
					event.status = matcherAttributes.group(2).equals("success") ? Cam.Status.SUCCESS
							: matcherAttributes.group(2).equals("no-change") ? Cam.Status.NOCHANGE
									: Cam.Status.FAIL;
			}

		} else {
			this.addEvent(event);
		}
	}

	/**
	 * Envoie d'un évènement à partir de son nom.
	 */
	public void fireEvent(String nameEvent) throws InvalidElementException {
		if(get("id_event_"+nameEvent,"ERROR")=="ERROR") throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		
		fireEvent(new Event(Integer.parseInt(get("id_event_"+nameEvent,"ERROR")+"")));
	}

	/**
	 * Envoie d'un évènement à partir de son nom.
	 * @param hit Valeur numérique associée à l'évènement 
	 */
	public void fireEvent(String nameEvent, int hit) throws InvalidElementException {
		if(get("id_event_"+nameEvent,"ERROR")=="ERROR") throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		Event e = new Event(Integer.parseInt(get("id_event_"+nameEvent,"ERROR")+""));
		e.setHit(hit);
		fireEvent(e);	
	}
	
	/**
	 * Envoie d'un évènement à partir de son nom.
	 * @param hit Valeur numérique associée à l'évènement 
	 * @param key Mot clé
	 */

	public void fireEvent(String nameEvent, int hit, String key) throws InvalidElementException {
		if(get("id_event_"+nameEvent,"ERROR")=="ERROR") throw new InvalidElementException("Ev\ufffd\ufffd\ufffdnement Invalide");
		Event e = new Event(Integer.parseInt(get("id_event_"+nameEvent,"ERROR")+""));
		e.setHit(hit);
		e.setKey(key);
		fireEvent(e);	
	}

	/**
	 * Déclenche l'envoie de tous les évènements si une session est ouverte et lance une session sinon.
	 */

	public void flushEvents() {
		List<Event> events = Event.readEvents(this.mContext.getFilesDir()
				+ "/" + Cam.EventFile);

		if (events.size() > 0) { // Si il y a des evenements

			for (int i = 0; i < events.size(); i++) {
				events.get(i).stop();
			}

			if (sessionId == null || sessionId.equals("")) {
				// Demarrre une session demandant l'execution des évènements
				Event [] es = new Event[events.size()];
				for (int i = 0; i < events.size(); i++) {
					es[i] = events.get(i);
				}
				openCam(null, es);
				return;
			}

			// On fait le xml de la requete
			String xml = getXmlForEvents(events);

			String data = "id=" + this.idApp + "&mid=" + this.mid + "&iv=" + IV
					+ "&data=" + webtools.Base64encode(xml, KEY, IV);

			String lastResponse = webtools.Download(Cam.UrlCam, "POST",
					data, false);

			if (!lastResponse.startsWith("Exception"))
				lastResponse = webtools.Base64decode(lastResponse, KEY, IV);

			if (lastResponse.contains("success")) {
				if ((new File(mContext.getFilesDir() + "/" + Cam.EventFile)).exists())
					(new File(mContext.getFilesDir() + "/" + Cam.EventFile)).delete();
			}
		}

	}

	/**
	 * Ajoute un id de notification push à envoyer à CAM, s'il est différent du dernier enregistré
	 */
	public void addPushRequestId(PushRequestId push, Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,0);
		SharedPreferences.Editor editor = settings.edit();

		if (settings.getLong("lastpush", 0) != push.getId()) {
			PushRequestId.writePushRequestId(push, this.mContext.getFilesDir() + "/" + Cam.PushRequestIdFile);
			editor.putLong("lastpush", push.getId());
			editor.commit();
		}
	}

	/**
	 * Retourne une page
	 * @param name Le nom de la page
	 * @param parent Le nom de la page mere
	 * @param dateStart date de début de la navigation sur cette page
	 * @param dateStop date de fin
	 */ 

	public Page getNewPage(String name, String parent, Date dateStart, Date dateStop) {
		return new Page(name, parent, dateStart, dateStop);
	}

	/**
	 * Retourne une page
	 * @param name
	 * @param parent
	 * @param dateStart
	 */
	
	public Page getNewPage(String name, String parent, Date dateStart) {
		return new Page(name, parent, dateStart);
	}

	/**
	 * Retourne une page
	 * @param name
	 * @param parent
	 */
	public Page getNewPage(String name, String parent) {
		return new Page(name, parent);
	}

	/**
	 * Ajout une navigation pour l'utisateur. Si la taille des navigations dépasse une certaine valeur, on purge seul les stats (envoie de nav et des events)
	 * Ce contrôle limite le nombre de transaction liés à Analytics.
	 */
	public void addPage(Page p) {
		if (nav == null)
			nav = new Navigation();

		nav.addPage(p);
		if ((new File(this.mContext.getFilesDir() + "/"
				+ Cam.navFile)).length() > Cam.maxStatSize
				|| nav.size() > Cam.maxStat) {

			// On sauvegarde la nav qu'on vient de créer et on appelle purgeStats
			Navigation.writeNavigation(nav, this.mContext.getFilesDir() + "/"
					+ Cam.navFile, get_sessionId(), get_idPhone(), get_version());
			purgeStats();
		}
	}

	/**
	 * Vérifie si il y a des stats de navigation stockées en locales
	 */
	
	public boolean hasPage() {
		if ((nav == null) || (nav.size() == 0))
			return false;
		else
			return true;

	}

	/**
	 * Permet a l'utilisateur un POST des exceptions détectées par l'Exception Handler. 
	 */
	public boolean fireExceptions(List<CamException> exceptions) {

		// On fait le xml de la requete
		String xml = getXmlForExceptions(exceptions);

		String data = "id=" + this.idApp + "&mid=" + this.mid + "&iv=" + IV
				+ "&data=" + webtools.Base64encode(xml, KEY, IV);

		String lastResponse = webtools.Download(Cam.UrlCam, "POST",
				data, false);

		if (!lastResponse.startsWith("Exception"))
			lastResponse = webtools.Base64decode(lastResponse, KEY, IV);

		if (lastResponse.contains("success")) {
			// Exceptions envoyees
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Vide l'ensemble des fichiers WR stockés en cache
	 */

	public void ClearCache() {
		File dir = new File(this.mContext.getFilesDir().toString());
		String[] children = dir.list();
		if (children.length > 0) {
			for (String file : children) {

				if (file.startsWith(Cam.WRFile)) {
					File f = new File(this.mContext.getFilesDir().toString() + "/"
							+ file);
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Supprime les fichiers WR si dépasse la taille demandée (maxCacheSize)
	 * Permet de faire intelligemment du ménage
	 */

	public long ReduceCacheUsed(){
		File dir = new File(this.mContext.getFilesDir().toString());
		String[] children = dir.list();
		long size = 0;
		Hashtable<String,Long> tobeDeleted = new Hashtable<String,Long>();
		if (children.length > 0) {
			for (String file : children) {
				if (file.startsWith(Cam.WRFile)) {
					File f = new File(this.mContext.getFilesDir().toString() + "/"
							+ file);
					tobeDeleted.put(file, f.lastModified());
					size+=f.length();
				}
			}
		}
		
		if(size > maxCacheSize){
			ArrayList<Map.Entry<String, Long>> myArrayList = new ArrayList<Map.Entry<String, Long>>(tobeDeleted.entrySet());
			Collections.sort( myArrayList,
		           new WR_FileComparator()); 
			for(Map.Entry<String, Long> e : myArrayList){
				String file = e.getKey();
				File f = new File(this.mContext.getFilesDir().toString() + "/"
						+ file);
				size -= f.length();
				f.delete();
				if(size < maxCacheSize)
					break;
			}
		}
		
		return size;
	}

	public static abstract class CamListener {

		private Context mContext;

		public CamListener(Context mContext) {
			this.mContext = mContext;
		}

		public abstract void OnConfigurationChanged(String configuration);

		private Handler messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				Notification n = (Notification) msg.obj;
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(n.message)
				.setCancelable(true)
				.setPositiveButton(n.button,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.setTitle(n.title);
				try {
					alert.show();
				} catch (Exception e) {
				}
			}
		};

		public void OnNewNotification(Notification n) {

			Method m;
			switch (n.format) {
			case custom:
				Log.i("CAM Notification",
						"custom notification are not implemented !");
				Log.i("CAM Notification",
						"Use OnNewNotification method from CamListener Object");
				break;
			case popup:
				Message msg = new Message();
				msg.obj = n;
				messageHandler.sendMessage(msg);
				break;
			case command:
				Class c = this.getClass();
				Class[] parameterTypes = new Class[n.params.size()];
				for (int i = 0; i < n.params.size(); i++)
					parameterTypes[i] = String[].class;
				try {
					m = c.getMethod(n.command, parameterTypes);
					if (m != null && !isCommandMethod(m)) {
						throw new NoSuchMethodException(n.command);
					}
					if (m != null) {
						Object[] arglist = new Object[n.params.size()];
						for (int i = 0; i < n.params.size(); i++)
							arglist[i] = n.params.get(i);

						m.invoke(this, arglist);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					Log.i("CAM Notification",
							"command notification are not implemented for method "
									+ n.command);
					Log.i("CAM Notification",
							"Use OnNewNotification method from CamListener Object");
				}
				break;
			}
		}

		private static boolean isCommandMethod(Method m) {
			Class<?> declaring = m.getDeclaringClass();
			return declaring != CamListener.class
					&& CamListener.class.isAssignableFrom(declaring);
		}
	}

}
