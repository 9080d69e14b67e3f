package fr.zenrevan.nrjcore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.zenrevan.adshift.sdk.Corner;
import com.zenrevan.adshift.sdk.Curtain;
import com.zenrevan.adshift.sdk.Drift;
import com.zenrevan.adshift.sdk.Gate;
import com.zenrevan.adshift.sdk.Interstitiel;
import com.zenrevan.adshift.sdk.Scratch;
import com.zenrevan.adshift.sdk.Spot;
import com.stickyadstv.arnage.AdView;
import com.stickyadstv.arnage.LibManager;
import com.stickyadstv.arnage.common.IAdView;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.adapter.AutreAdapter;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.util.AdServerUtil;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.Hashtable;
import java.util.StringTokenizer;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;

/**
 * Activité principale qui sert de 'host' aux autres activités selon les onglets
 * cliqués
 *
 */
public class MainTabActivity extends TabActivity implements TabHost.OnTabChangeListener
{
	static final String TAG = MainTabActivity.class.getName();
	
	// Flag de choix de dialog possible
	public static final int DIALOG_INFOS = 0;
	public static final int DIALOG_ERROR_PUSH = 1;
	public static final int DISMISS_DIALOG = 2;
	
	// L'adapter de la liste Autre et sa liste
	private AutreAdapter mAdapterListAutre;
	private ListView mListViewAutre;
	
	// La dialog des autres infos
	static Dialog mDialog;
	
	// Le context de l'activité
	static Context mContext;
	
	// La barre de progression grisée pour ne pas permettre de cliquer
	// tant qu'elle bouge
	private ProgressBar mBufferBar;
	
	// L'index de l'onglet actuel
	public static int lastTabIndex;
	
	private static final String PRETAG_STICKYADS 			= "AdView -> ";
	private static AdView         mAdView             		= null;
	private static FrameLayout    mFrameLayoutContainer		= null;
	/**
	 * Read from onKeyDown and written in the ad callbacks. volatile makes each write visible to
	 * the next read.
	 */
	private static volatile boolean adRunning = false;

	// Le handler qui traite les messages envoyés à l'activité
	public static Handler messageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Only DIALOG_ERROR_PUSH and DISMISS_DIALOG are handled. Any other what value is
			// ignored.
			switch (msg.what)
			{
				// Le cas DIALOG_ERROR_PUSH de myhandler
				case DIALOG_ERROR_PUSH:
					RSLog.v(TAG, "message DIALOG_ERROR_PUSH");
					// The builder uses mContext, so the alert attaches to this activity's window.
					AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
					alertbox.setMessage("Une erreur est survenue lors de l'activation des notifications.");
					alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
						/**
						 * Rien à faire, juste permettre au Neutaral Button de
						 * cancel la dialog
						 * 
						 * @param arg0
						 * @param arg1
						 */
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					});
					
					alertbox.show();
					
					break;
				// Le cas DISMISS_DIALOG de myhandler
				case DISMISS_DIALOG:
					RSLog.v(TAG, "message DISMISS_DIALOG");
					if (mDialog != null)
					{
						mDialog.dismiss();
					}
					
					break;
					
			}
		}
	};
	private CamHandlerService camHandlerService;
	
	@Override
	protected void onDestroy()
	{
		RSLog.v(TAG, "onDestroy");
		// Undoes the bind made in attachCamHandler from onCreate. Without it the connection would
		// outlive the activity.
		unbindService(camConnection);
		super.onDestroy();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		RSLog.v(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Initialize ImageLoader
		ImageUtil.prepareImageLoader(this);
		
		setContentView(R.layout.tab_activity_main);
		
		// Initialize StickyAds
		mFrameLayoutContainer = (FrameLayout) findViewById(R.id.container_adswizz_preroll);
		// The static helpers cast mContext to MainTabActivity, TabActivity or Activity. It must
		// therefore be this activity instance, set before any of them runs.
		mContext = this;
		try {
			// A failure while the ad library starts is only logged, so the activity still opens
			// without ads.
			LibManager.getInstance().init(this);
		} catch (Exception ex) {
			RSLog.w(TAG, "crash catched when StickyAds tryed to initialize : " + ex);
		}
		
		// Activate toast debug for tracking tests if debug version
		AdServerUtil.echoIfDebug(this);
		
		// Attach CamHandlerService to receive notifications (alarm)
		attachCamHandler();
		
		// Oguri init
		if (AdServerUtil.isOguriEnabled(this)) {
			RSLog.i(TAG, "Start Ogury");
			io.presage.Presage.getInstance().setContext(getBaseContext());
			io.presage.Presage.getInstance().start();
		}
		
	}
	
	// Called by camConnection when CamHandlerService is connected
	@SuppressWarnings("deprecation")
	private void create()
	{
		// Préparation des ressources
		Resources res = getResources();
		
		// On récupère l'objet TabHost
		TabHost tabHost = getTabHost();
		
		// Listener sur changement de tabs, afin d'utiliser image header tabbhost
		// propre pour chaque tab
		tabHost.setOnTabChangedListener(this);

		// Début création des onglets
		Class<?> RadioTabActivity = null;
		try
		{
			// The radio class is chosen from resource booleans. When that class is absent, the
			// core RadiosActivity is used instead.
			if (res.getBoolean(R.bool.is_nrj) && res.getBoolean(R.bool.is_smartphone))
			{
				RadioTabActivity = Class.forName("fr.zenrevan.nrj.activity.RadioTabActivity");
			}
			else if (res.getBoolean(R.bool.is_nrj))
			{
				RadioTabActivity = Class.forName("fr.zenrevan.NRJTab.activity.RadioTabActivity");
			}
			else
			{
				RadioTabActivity = Class.forName(getPackageName() + ".activity.RadioTabActivity");
			}
		} catch (ClassNotFoundException e1)
		{
			RSLog.w(TAG, "pas de classe RadioTabActivity"
					+ " => on prend RadioActivity dans NRJCore");
			try
			{
				RadioTabActivity = Class.forName("fr.zenrevan.nrjcore.activity.RadiosActivity");
			} catch (Exception e2)
			{
				RSLog.w(TAG, "pas de classe RadioTabActivity");
			}
		}
		
		// Ajout spec et contenu pour Radios
		Intent intent = new Intent().setClass(this, RadioTabActivity);
		// Alarm and push extras are copied to the radio tab. alarmId defaults to 0 when absent.
		intent.putExtra("alarmId", getIntent().getIntExtra("alarmId", 0));
		intent.putExtra("notificationMessage", getIntent().getStringExtra("notificationMessage"));
		intent.putExtra("notificationButton", getIntent().getStringExtra("notificationButton"));

		// On regarde si l'on est running sur une tablette
		boolean is_tablet = res.getBoolean(R.bool.is_tablet);
		
		TabHost.TabSpec spec = tabHost.newTabSpec("radio")
				.setIndicator(buildDrawableIndicator(res.getDrawable(R.drawable.icon_tabbar_radio), is_tablet))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Ajout spec et contenu pour Medias

		boolean add_tv = true;
		Class<?> nrjTab = null;
		
		try
		{
			if (res.getBoolean(R.bool.is_nrj) && !res.getBoolean(R.bool.is_france) && res.getBoolean(R.bool.is_smartphone))
			{
				nrjTab = Class.forName("fr.zenrevan.nrj.activity.TVActivity");
			}
			else if (res.getBoolean(R.bool.is_nrj) && !res.getBoolean(R.bool.is_france))
			{
				nrjTab = Class.forName("fr.zenrevan.NRJTab.activity.TVActivity");

			}
			else if (res.getBoolean(R.bool.is_nrj) && res.getBoolean(R.bool.is_tablet))
			{
				nrjTab = Class.forName("fr.zenrevan.NRJTab.activity.MediasTabActivity");
			}
			else 
			{
				nrjTab = Class.forName(getPackageName() + ".activity.MediasTabActivity");
			}
		} catch (ClassNotFoundException e)
		{
			RSLog.w(TAG, "pas de classe MediasTabActivity => on prend MediasTabActivity dans NRJCore");
			try
			{
				nrjTab = Class.forName("fr.zenrevan.nrjcore.activity.PodcastsActivityGroup");
			} catch (ClassNotFoundException e1)
			{
				RSLog.w(TAG, "pas de classe MediasTabActivity");
			}
		}
		
		// add_tv is never reassigned, so the medias tab is always added. The infos tab is then the
		// fourth child, index 3.
		if (add_tv)
		{
			intent = new Intent().setClass(this, nrjTab);
			spec = tabHost.newTabSpec("medias")
					.setIndicator(buildDrawableIndicator(res.getDrawable(R.drawable.icon_tabbar_medias), is_tablet))
					.setContent(intent);
			
			tabHost.addTab(spec);
		}
		
		// Reset so that a failed news lookup cannot reuse the medias class.
		nrjTab = null;

		try
		{
			// Ajout spec et contenu pour News
			if (res.getBoolean(R.bool.is_nrj) && res.getBoolean(R.bool.is_tablet))
			{
				nrjTab = Class.forName("fr.zenrevan.NRJTab.activity.NewsTabActivity");
			}
			else
			{
				nrjTab = Class.forName(getPackageName() + ".activity.NewsTabActivity");
			}
		} catch (ClassNotFoundException e)
		{
			RSLog.w(TAG, "pas de classe NewsTabActivity => on prend NewsTabActivity dans NRJCore");
			try
			{
				nrjTab = Class.forName("fr.zenrevan.nrjcore.activity.NewsTabActivity");
			} catch (ClassNotFoundException e1)
			{
				RSLog.w(TAG, "pas de classe NewsTabActivity dans NRJCore");
			}
		}
		intent = new Intent().setClass(this, nrjTab);
		spec = tabHost.newTabSpec("news")
				.setIndicator(buildDrawableIndicator(res.getDrawable(R.drawable.icon_tabbar_news), is_tablet))
				.setContent(intent);
		
		tabHost.addTab(spec);
		
		// Ajout spec et contenu pour Autre
		intent = new Intent().setClass(this, AutreActivity.class);
		// The infos tab always gets no separator. The other tabs show one only on tablets.
		spec = tabHost.newTabSpec("infos")
				.setIndicator(buildDrawableIndicator(res.getDrawable(R.drawable.icon_tabbar_autre), false))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Sur tab 'Autre', on lance une dialog
		if (CommonData.runOnTablet)
		{
			if (add_tv) 
			{
				// Index 3 is the infos tab indicator. Setting this listener replaces the tab
				// widget's own click handling. On tablets, tapping it therefore opens the dialog
				// instead of switching tabs.
				getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						RSLog.v(TAG, "Infos tab clicked");
						showDialog(DIALOG_INFOS);
						AppService.performNav(MainTabActivity.this, "Autre");
					}
				});
			}
			else
			{
				getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						RSLog.v(TAG, "Infos tab clicked");
						showDialog(DIALOG_INFOS);
						AppService.performNav(MainTabActivity.this, "Autre");
					}
				});
			}
		}
		
		// On resize les boutons selon l'écran pour qu'il
		// prennent toute la largeur
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Width 0 with weight 1 makes all tab indicators share the widget width equally. One
		// params object is shared by every child.
		param.weight = 1;
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
		{
			tabHost.getTabWidget().getChildAt(i).setLayoutParams(param);
		}
		
		// Facebook
		int idRadioToLaunch = getRadioIdFromFacebookDeepLinking();
		// 0 means no id was found. The static field is only written when an id exists, so an
		// earlier value stays otherwise.
		if(idRadioToLaunch != 0) {
			RadiosActivity.ID_RADIO_PRG_LIVE_TO_LAUNCH = idRadioToLaunch;
		}
		
		// Par defaut on reste sur l'onglet de la Radio
		setDefaultTab(0);
	}
	
	/**
	 * Lance le preroll StickyAds ; le listener est prévenu quand le spot
	 * démarre et quand il se termine
	 * 
	 * @param listener the listener
	 */
	public static void launchPreroll(final OnPrerollListener listener)
	{
		// t0 is captured once per call. Every callback below logs its delay from this same start
		// time.
		final long t0 = SystemClock.uptimeMillis();
		
		String zoneId = "ERROR";
		// adswizz_zone_id_v2 needed by StickyAds
		if (CamHandlerService.getCamInstance(mContext) != null)
			zoneId = CamHandlerService.getCamInstance(mContext).get("adswizz_zone_id_v2", "ERROR");
		RSLog.v(TAG, PRETAG_STICKYADS + "launchPreroll() zoneId=" + zoneId);
		
		// "ERROR" is the fallback used when no config value exists. A zone id containing "disable"
		// also skips the ad. Either way onPrerollEnds is called at once, before returning, and
		// onPrerollStarts is never called.
		if (zoneId.equals("ERROR") || zoneId.contains("disable"))
		{
			RSLog.e(TAG, PRETAG_STICKYADS + "zoneId is invalide (zoneId = " + zoneId + ")");
			// Call the callback listener let the app know the play engine preroll is over
			listener.onPrerollEnds();
			return;
		}
		
		// Start Ad from Stickyads
		mAdView = new AdView(mContext);
		mAdView.setOnReadyListener(new IAdView.OnReadyListener()
		{
			@Override
			public void onReady()
			{
				// To figure out how much time the AdView take to get this callback
				RSLog.i(TAG, PRETAG_STICKYADS + "onReady -> took "
						+ (SystemClock.uptimeMillis() - t0) + " ms since launchPreroll");
			}
		});
		mAdView.setOnLoadedListener(new IAdView.OnLoadedListener()
		{
			// playing
			@Override
			public void onLoaded()
			{
				RSLog.i(TAG, PRETAG_STICKYADS + "onLoaded -> took "
						+ (SystemClock.uptimeMillis() - t0) + " ms since launchPreroll");
				mFrameLayoutContainer.setVisibility(View.VISIBLE);
				mFrameLayoutContainer.addView(mAdView);
				// adRunning is set before startAd so the back key can cancel the ad from its first
				// frame. It is volatile because onKeyDown reads it outside these callbacks.
				adRunning = true;
				mAdView.startAd();
				
				listener.onPrerollStarts();
			}
		});
		final IAdView.OnCompleteListener onCompleteListener = new IAdView.OnCompleteListener()
		{
			// end
			@Override
			public void onComplete()
			{
				RSLog.i(TAG, PRETAG_STICKYADS + "onComplete -> took "
						+ (SystemClock.uptimeMillis() - t0) + " ms since launchPreroll");
				
				mFrameLayoutContainer.removeAllViews();
				mFrameLayoutContainer.setVisibility(View.GONE);
				adRunning = false;
				
				listener.onPrerollEnds();
			}
		};
		mAdView.setOnCompleteListener(onCompleteListener);
		
		mAdView.setOnErrorListener(new IAdView.OnErrorListener()
		{
			
			@Override
			public void onError(int arg0, String arg1)
			{
				RSLog.e(TAG, PRETAG_STICKYADS + "onError: " + arg1+" => onComplete");
				// An error ends the preroll through the same path as completion. The container is
				// emptied and hidden, adRunning is cleared and onPrerollEnds is called.
				onCompleteListener.onComplete();
			}
		});

		// CONFIG
		Bundle config = new Bundle();
		config.putString("environment/zoneId", zoneId);
		config.putString("remainingAdTime", ""); // "" means don't display
		config.putBoolean("debug", false); // show lots of console logs
		
		RSLog.i(TAG, PRETAG_STICKYADS + "config AdView Stickyads");
		for (String key : config.keySet())
		{
			if (key != null)
			{
				Object value = config.get(key);
				RSLog.i(TAG, PRETAG_STICKYADS + "  key=" + key + ", value=" + value
						+ ((value != null) ? (", instanceof=" + value.getClass().getSimpleName()) : ""));
			}
		}

		// The cast needs mContext to be an Activity, so this can only run after onCreate has set
		// it.
		mAdView.init((Activity) mContext, config);
	}
	
	/**
	 * Callback interface if you need to know when the preroll ends
	 */
	public interface OnPrerollListener
	{
		
		public void onPrerollStarts();
		
		// When the preroll ends, also when an error occurs or zoneId is invalide
		public void onPrerollEnds();
	}
	
	/*
	 * Creation de la dialog
	 * 
	 * {non-Javadoc}
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		RSLog.v(TAG, "onCreateDialog : " + id);
		switch (id)
		{
			case DIALOG_INFOS:
				// On prépare la dialog et les éléments de l'interface à appeler au bon moment
				mDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
				// The layout is looked up by name in the app package. getIdentifier returns 0 when
				// no resource has that name.
				int id_layout_dialog_autre = getResources().getIdentifier("dialog_autre", "layout", getApplicationInfo().packageName);
				mDialog.setContentView(id_layout_dialog_autre);
				
				// à l'affichage on se reset en haut de la liste
				// on récupère l'index de l'onglet de en cours
				mDialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					public void onShow(DialogInterface arg0)
					{
						RSLog.v(TAG, "onShow dialog");
						mListViewAutre.setSelection(0);
						// The current tab is saved before infos is highlighted, so that dismissing
						// the dialog can return to it. Only the widget is switched to 3; the
						// hosted content stays on the current tab.
						lastTabIndex = getTabHost().getCurrentTab();
						getTabWidget().setCurrentTab(3);
					}
				});
				
				// à la fermeture on met à jour l'index de l'onglet
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface arg0)
					{
						RSLog.v(TAG, "onDismiss dialog");
						// No tab change when the saved tab is already infos.
						if (lastTabIndex != 3)
						{
							setCurrentTab(lastTabIndex);
						}
					}
				});
				
				// En cliquant sur le reste de l'écran on quitte et relance l'onglet
				int id_relativelayout_dialog_autre_main = getResources().getIdentifier("relativelayout_dialog_autre_main", "id", getApplicationInfo().packageName);
				RelativeLayout layoutMain = (RelativeLayout) mDialog.findViewById(id_relativelayout_dialog_autre_main);
				layoutMain.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mDialog.dismiss();
						
					}
					
				});
				
				// On prend la listView
				int id_listview_autre = getResources().getIdentifier("listview_dialog_autre", "id", getApplicationInfo().packageName);
				mListViewAutre = (ListView) mDialog.findViewById(id_listview_autre);
				
				// On prend la barre de chargement pour l'activer et la griser
				int id_progressbar_autre_progress = getResources().getIdentifier("progressbar_buffer_dialog_autre",
						"id", getApplicationInfo().packageName);
				mBufferBar = (ProgressBar) mDialog.findViewById(id_progressbar_autre_progress);
				// The bar stays visible until the content callback hides it. That callback is also
				// where the list gets its adapter.
				mBufferBar.setVisibility(View.VISIBLE);
				
				// On charge la liste et on la lance une fois prête
				AutreActivity.getContent(mContext, new AutreActivity.OnContentLoadedAutre()
				{
					// Une fois la liste chargée, on peut la montrer
					public void onContentLoadedAutre()
					{
						RSLog.v(TAG, "onContentLoadedAutre");
						mAdapterListAutre = new AutreAdapter(mContext);
						mListViewAutre.setAdapter(mAdapterListAutre);
						AutreActivity.manageListView(mContext, mListViewAutre, mAdapterListAutre);
						mBufferBar.setVisibility(View.INVISIBLE);
					}
				});
				
				break;
		}
		return mDialog;
	};
	
	/*
	 * S'occupe d'envoyer le tag Xiti Autre dès que la dialog est activée
	 * 
	 * {non-Javadoc}
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_INFOS:
				try
				{
					@SuppressWarnings("unchecked")
					Hashtable<String, String> xitiTagAutre = (Hashtable<String, String>) AppService.getXitiTags().get("autre");
					// The tag is the "autre" and "autre_home" values joined together. Any failure
					// here is caught and only printed, so the dialog still shows.
					AppService.performXiti(xitiTagAutre.get("autre") + xitiTagAutre.get("autre_home"), xitiTagAutre.get("xtn2"), false);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
				break;
		}
	}
	
	/*
	 * Déclenche l'alerte d'erreur lors de l'activation des notifications
	 */
	public static void showAlertPopUp(String message)
	{
		RSLog.v(TAG, "showAlertPopUp");
		// The alert is built later by messageHandler with fixed text. The message argument is not
		// used for it.
		messageHandler.sendEmptyMessage(DIALOG_ERROR_PUSH);
	}
	
	/*
	 * Déclenche le toast d'information.
	 */
	public static void showToast(String message)
	{
		RSLog.v(TAG, "showToast");
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}
	
	/*
	 * Cache la dialog des autres informations
	 */
	public static void dismissDialogAutre()
	{
		RSLog.v(TAG, "dismissDialogAutre");
		mDialog.dismiss();
	}
	
	public static void setCurrentTab(int index)
	{
		((TabActivity) mContext).getTabHost().setCurrentTab(index);
		((TabActivity) mContext).getTabWidget().setCurrentTab(index);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		CamHandlerService.onNewIntent(this, intent);
		
		RSLog.v(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// getRadioIdFromFacebookDeepLinking reads getIntent(): it must be this new intent
		setIntent(intent);
		
		// The "now listening" flag takes priority. A deep link comes next. Alarm and push are
		// handled only when neither applies.
		if (intent.getExtras() != null && intent.getBooleanExtra("extra_notif_vous_ecoutez", false))
		{
			SharedMenu.goToWhatIsBeeingListened(this);
		}
		else
		{
			// Facebook
			int idRadioToLaunch = getRadioIdFromFacebookDeepLinking();
			if(idRadioToLaunch != 0) {
				RadiosActivity.ID_RADIO_PRG_LIVE_TO_LAUNCH = idRadioToLaunch;
				this.setCurrentTab(0);
			} else {
		
				// Alarme
				try
				{
					// alarmId defaults to 0 when absent. A NullPointerException from the call is
					// caught so that the push handling below still runs.
					RadiosActivity.fireAlarmWithId(intent.getIntExtra("alarmId", 0));
				} catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				
				// Push
				String message = intent.getStringExtra("notificationMessage");
				String button = intent.getStringExtra("notificationButton");
				// The push is shown only when both message and button text are non-empty.
				if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(button))
				{
					RadiosActivity.showPushNotification(message, button);
				}
			}
		}
	}

	/**
	 * Retrieve a radio Id from Facebook deeplinking url containing a radio Id
	 * @return radioId, 0 if nothing found.
	 */
	private int getRadioIdFromFacebookDeepLinking() {
		// Only the intent returned by getIntent() is read. The path is split on '-', and the first
		// piece that parses as an int wins. For example, "/nrj-12-live" gives the pieces "/nrj",
		// "12" and "live", so the result is 12. A path like "/42" gives 0, because the slash stays
		// in the piece.
		Uri targetUri = getIntent().getData();
		int res = 0;
		if (targetUri != null)
		{
			Log.e(TAG, "DEEP LINKING = " + targetUri.toString());
			String path = targetUri.getPath();
			if (path != null) {
			    StringTokenizer st = new StringTokenizer(path, "-");
			    while(st.hasMoreTokens()) {
			    	String potId = st.nextToken();
				    try {
				    	// Pieces that are not numbers, or that overflow an int, throw and are
				    	// skipped. '-' is the delimiter, so a negative id cannot come out of this.
				    	res = Integer.parseInt(potId);
				    	break;
				    }
				    catch (NumberFormatException nfe) {
				    	}
			    }
			    
			}
		}
		return res;
	}
	
	/**
	 * Onglets menu buttons 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	// Délègue la sélection au menu partagé
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shared menu handles the item first. The default handling runs only when it returns
		// false.
		return SharedMenu.onOptionsItemSelected(this, item) ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		RSLog.v(TAG, "onActivityResult request code : " + requestCode + " result code : " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded, whatever its request code.
		RadiosActivity.getFacebook().authorizeCallback(requestCode, resultCode, data);
	}
	
	// IMAGE HEADER sur onglets
	private View buildDrawableIndicator(Drawable drawable, boolean separator)
	{
		// On rempli les éléments relatifs à l'image miniature
		RelativeLayout li = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_indicator_image, getTabWidget(), false);
		
		ImageView tabImgView = (ImageView) li.findViewById(R.id.tab_image);
		RelativeLayout.LayoutParams currentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tabImgView.setLayoutParams(currentParam);
		// CENTER draws the icon at its own size, with no scaling, across the full-width image
		// view.
		tabImgView.setScaleType(ImageView.ScaleType.CENTER);
		
		((ImageView) li.findViewById(R.id.tab_image)).setImageDrawable(drawable);
		
		// On affiche le séparateur si demandé
		if (separator)
		{
			((ImageView) li.findViewById(R.id.sepline_header)).setVisibility(View.VISIBLE);
		}
		
		return li;
	}
	
	// Called when user presses the alarm button
	public void onClickButtonAlarm(View v)
	{
		RSLog.v(TAG, "onClickButtonAlarm");
		RadiosActivity.onClickButtonAlarm(v);
	}
	
	// Hides the alarm button
	public static void hideAlarmButton()
	{
		RSLog.v(TAG, "hideAlarmButton");
		setAlarmButtonVisibility(View.GONE);
	}
	
	// Shows the alarm button
	public static void showAlarmButton()
	{
		RSLog.v(TAG, "hideAlarmButton");
		setAlarmButtonVisibility(View.VISIBLE);
	}
	
	// Generic updater of alarm button visibility (View.INVISIBLE, View.GONE, View.VISIBLE)
	private static void setAlarmButtonVisibility(int visibility)
	{
		RSLog.v(TAG, "setAlarmButtonVisibility " + visibility);
		// On récupère le bouton
		int id = mContext.getResources().getIdentifier("button_reveil", "id", mContext.getApplicationInfo().packageName);
		// The cast requires mContext to be a MainTabActivity. A layout without button_reveil makes
		// the next line throw.
		ImageButton button = (ImageButton) ((MainTabActivity) mContext).findViewById(id);
		button.setVisibility(visibility);
	}
	
	// MODIFIE LE DRAWABLE DE L'IMAGE HEADER SELON L'ONGLET
	@Override
	public void onTabChanged(String tabId)
	{
		RSLog.v(TAG, "onTabChanged + id = " + tabId);
		if (CommonData.runOnTablet)
		{
			RelativeLayout.LayoutParams rl_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl_param.setMargins(0, 0, 0, 0);
			
			// All view and drawable lookups are inside this try. A missing resource only prints a
			// stack trace and leaves the header as it was.
			try
			{
				// FIND IMAGE VIEW
				int id_imageview = getResources().getIdentifier("imageview_tabbar_header_text", "id",
						getApplicationInfo().packageName);
				ImageView iv = (ImageView) findViewById(id_imageview);
				iv.setLayoutParams(rl_param);
				
				// FIND BOUTON REVEIL
				int id_bouton = getResources().getIdentifier("button_reveil", "id", getApplicationInfo().packageName);
				ImageButton button = (ImageButton) findViewById(id_bouton);
				
				// CHANGE DRAWABLES
				int id_drawable;
				// The ids compared here are the tab tags set in create(): "radio", "medias",
				// "news" and "infos".
				if (tabId.equalsIgnoreCase("radio"))
				{
					id_drawable = getResources().getIdentifier("header_radio", "drawable", getApplicationInfo().packageName);
					iv.setImageDrawable(getResources().getDrawable(id_drawable));
					// On the radio tab, the alarm button is shown only when neither the splash
					// screen nor the interstitial is displayed.
					if(!RadiosActivity.isDisplayingSplashScreen && !RadiosActivity.isDisplayingInterstitiel) {

						// Show alarm Button
						button.setVisibility(View.VISIBLE);
					}
				}
				if (tabId.equalsIgnoreCase("medias"))
				{
					if (getResources().getBoolean(R.bool.is_nrj))
					{
						id_drawable = getResources().getIdentifier("header_transparent", "drawable", getApplicationInfo().packageName);
						iv.setImageDrawable(getResources().getDrawable(id_drawable));
					}
					else
					{
						id_drawable = getResources().getIdentifier("header_podcasts", "drawable", getApplicationInfo().packageName);
						iv.setImageDrawable(getResources().getDrawable(id_drawable));
					}
					
					// Podcast tab
					button.setVisibility(View.GONE);
				}
				if (tabId.equalsIgnoreCase("news"))
				{
					id_drawable = getResources().getIdentifier("header_news", "drawable", getApplicationInfo().packageName);
					iv.setImageDrawable(getResources().getDrawable(id_drawable));
					button.setVisibility(View.GONE);
				}
				if (tabId.equalsIgnoreCase("infos"))
				{
					id_drawable = getResources().getIdentifier("header_autre", "drawable", getApplicationInfo().packageName);
					iv.setImageDrawable(getResources().getDrawable(id_drawable));
					button.setVisibility(View.GONE);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// Really shows the header
	public static void displayTabBarTop()
	{
		RSLog.v(TAG, "displayTabBarTop");
		MainTabActivity mainTabActivity = ((MainTabActivity) mContext);
		Resources res = mainTabActivity.getResources();
		
		int id = res.getIdentifier("button_reveil", "id",
				mainTabActivity.getApplicationInfo().packageName);
		((ImageButton) mainTabActivity.findViewById(id)).setVisibility(View.VISIBLE);

		id = res.getIdentifier("imageview_tabbar_header", "id",
				mainTabActivity.getApplicationInfo().packageName);
		((ImageView) mainTabActivity.findViewById(id)).setVisibility(View.VISIBLE);

		id = res.getIdentifier("imageview_tabbar_header_text", "id",
				mainTabActivity.getApplicationInfo().packageName);
		((ImageView) mainTabActivity.findViewById(id)).setVisibility(View.VISIBLE);

		id = res.getIdentifier("layout_tabbar_top_tab_widget", "id",
				mainTabActivity.getApplicationInfo().packageName);
		((RelativeLayout) mainTabActivity.findViewById(id)).setVisibility(View.VISIBLE);
	}
	
	// Sets the header text image view
	public static void displayHeaderTextImageview(Drawable theDrawable)
	{
		RSLog.v(TAG, "displayHeaderTextImageview");
		MainTabActivity mainTabActivity = ((MainTabActivity) mContext);
		Resources res = mainTabActivity.getResources();
		
		int id = res.getIdentifier("imageview_tabbar_header_text", "id",
				mainTabActivity.getApplicationInfo().packageName);

		ImageView iv = (ImageView) mainTabActivity.findViewById(id);

        RelativeLayout.LayoutParams rl_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl_param.setMargins(0, 0, 0, 0);
        iv.setLayoutParams(rl_param);
		iv.setImageDrawable(theDrawable);
	}
	
	/**
	 * Sets the header text image view
	 */
	public static void displayHeaderTextImageview(Drawable theDrawable, int marginLeft, int marginTop)
	{
		RSLog.v(TAG, "displayHeaderTextImageview with margins");
		MainTabActivity mainTabActivity = ((MainTabActivity) mContext);
		Resources res = mainTabActivity.getResources();
		
		int id = res.getIdentifier("imageview_tabbar_header_text", "id",
				mainTabActivity.getApplicationInfo().packageName);

		ImageView iv = (ImageView) mainTabActivity.findViewById(id);

        RelativeLayout.LayoutParams rl_param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl_param.setMargins(marginLeft, marginTop, 0, 0);
        iv.setLayoutParams(rl_param);
		iv.setImageDrawable(theDrawable);
	}
	
	// Resets the header text image view
	public static void resetMarginsHeaderTextImageview()
	{
		RSLog.v(TAG, "resetMarginsHeaderTextImageview()");
		
		// Reset margins (the image view is sometimes unfortunatly already displayed
		// with playing--> player margins...)
		MainTabActivity mainTabActivity = ((MainTabActivity) mContext);
		Resources res = mainTabActivity.getResources();
		
		int id = res.getIdentifier("imageview_tabbar_header_text", "id",
				mainTabActivity.getApplicationInfo().packageName);
		
		ImageView iv = (ImageView) mainTabActivity.findViewById(id);
		// Hidden while the margins are reset, then shown again with zero margins.
		iv.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams rl_param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl_param.setMargins(0, 0, 0, 0);
		
		iv.setLayoutParams(rl_param);
		
		iv.setVisibility(View.VISIBLE);
	}
	
	public static void launchCornerAd()
	{
		RSLog.v(TAG, "launchCornerAd");
		MainTabActivity act = ((MainTabActivity) mContext);
		Corner corner = (Corner) act.findViewById(R.id.Corner);
		corner.launch();
	}
	
	public static void launchCurtainAd()
	{
		RSLog.v(TAG, "launchCurtainAd");
		MainTabActivity act = ((MainTabActivity) mContext);
		Curtain curtain = (Curtain) act.findViewById(R.id.Curtain);
		curtain.launch();
	}
	
	public static void launchDriftAd()
	{
		RSLog.v(TAG, "launchDriftAd");
		MainTabActivity act = ((MainTabActivity) mContext);
		Drift drift = (Drift) act.findViewById(R.id.Drift);
		drift.launch();
	}
	
	public static void launchGateAd()
	{
		RSLog.v(TAG, "launchGateAd");
		MainTabActivity act = ((MainTabActivity) mContext);
		Gate gate = (Gate) act.findViewById(R.id.Gate);
		gate.launch();
	}
	
	public static void launchScratchAd()
	{
		RSLog.v(TAG, "launchScratchAd");
		MainTabActivity act = ((MainTabActivity) mContext);
		Scratch scratch = (Scratch) act.findViewById(R.id.Scratch);
		scratch.launch();
	}
	
	public static void launchSpotAd()
	{
		RSLog.v(TAG, "launchSpotAd");
		MainTabActivity act = ((MainTabActivity) mContext);
		Spot spot = (Spot) act.findViewById(R.id.Spot);
		spot.launch();
	}
	
	public static void launchInterstitielAd()
	{
		RSLog.v(TAG, "launchInterstitielAd");
		MainTabActivity act = ((MainTabActivity) mContext);
		Interstitiel interstitiel = (Interstitiel) act.findViewById(R.id.Interstitiel);
		interstitiel.launch();
	}
	
	/**
	 * Only when an ad is running does the back key stop the ad, and the event is consumed. Other
	 * keys, or back with no ad, go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// kill StickyAds ad if running
		if (adRunning && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			RSLog.i(TAG, "AdView -> click BACK BUTTON to cancel the ad");
			mAdView.stopAd();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void attachCamHandler()
	{
		// The configuration callback is left empty, so config changes trigger nothing here.
		CamHandlerService.setCamListener(new Cam.CamListener(this)
		{

			@Override
			public void OnConfigurationChanged(String strConfig)
			{
			}
		});
		
		Intent camService = new Intent(this, CamHandlerService.class);
		// Extras and flags of the launching intent are passed on, so the service sees the same
		// alarm and notification data as this activity.
		if (getIntent().getExtras() != null)
			camService.putExtras(getIntent().getExtras());
		camService.setFlags(getIntent().getFlags());
		// BIND_AUTO_CREATE starts the service if it is not running. This bind pairs with the
		// unbindService call in onDestroy.
		bindService(camService, camConnection, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection camConnection = new ServiceConnection()
	{
		// Tabs are built only here, after the service binds, because create() needs the service.
		// Until then the activity shows no tabs.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// get a local instance of CamHandlerService without serialization (only localy)
			camHandlerService = ((CamHandlerService.LocalBinder) service).getService();
			
			// CREATE WHAT REQUIRES THE SERVICE
			create();
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			// Cleared on disconnect. The tabs built by create() stay in place.
			camHandlerService = null;
		}
	};
	
}
