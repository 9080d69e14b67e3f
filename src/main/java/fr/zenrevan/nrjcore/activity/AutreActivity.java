/*
 * Builds the "other" tab: a list that mixes websites, partner applications and legal mentions with
 * fixed entries (alarm, frequencies, settings), plus inner pages in a ViewFlipper for frequencies,
 * a mention's HTML and settings. onCreate starts the app service, binds the Cam handler service,
 * wires the views and, on phones, loads content on a worker thread. getContent reuses the cached
 * JSON file or downloads it through getInfos, then getContent_end builds the item list on the UI
 * thread, stores it in CommonData and fires the callback. manageListView dispatches clicks by item
 * type; the frequencies entry runs setFrequences, which reads cached or fresh XML, parses it with
 * a SAX handler and fills an alphabet-indexed list or grid. Views and adapters sit in static
 * fields so the static methods can reach them; each onCreate overwrites them with the newest
 * instance's views.
 */
package fr.zenrevan.nrjcore.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.adapter.AutreAdapter;
import fr.zenrevan.nrjcore.adapter.FrequenceAdapter;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.model.Application;
import fr.zenrevan.nrjcore.model.Frequence;
import fr.zenrevan.nrjcore.model.Mention;
import fr.zenrevan.nrjcore.model.Website;
import fr.zenrevan.nrjcore.push.PushHelper;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import fr.zenrevan.nrjcore.ui.AlphabetBar;
import fr.zenrevan.nrjcore.util.Geolocalisation;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.io.CharArrayReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.WebRequest;
import redshift.tools.webtools;
import redshift.tools.xmltools;

public class AutreActivity extends BaseActivity implements View.OnClickListener{

	final static String LOG_TAG = AutreActivity.class.getName();

	public final static String PREFS_NAME = "PushPrefs";

	private static AutreAdapter mAutreAdapter;
	static ListView mListViewFrequences;
	static TextView mTextViewFrequenceHeaderList;
	static AbsListView mAbsListViewFrequences;		//commun entre gridview pour la tablette et listview pour le smartphone
	static GridView mGridViewFrequences;
	static AlphabetBar mAlphabetBar;
	static ProgressBar mBufferProgressBar;
	static FrequenceAdapter mFrequencesAdapter;
	private static ListView mListView;
	private static WebView mWebView;
	private static ViewFlipper mViewFlipper;
	private static TextView mTextViewFrequenceHeader;
	private static CheckBox mCheckBoxPushNotif;
	private static CheckBox mCheckBoxGeoloc;
	/**
	 * Local cache files: infos.json holds the raw response saved by getInfos and frequences.xml
	 * the one saved by updateFreq; the date stored with each file decides whether it is reused.
	 */
	private static final String infosFilename = "infos.json";
	private static final String frequencesFilename = "frequences.xml";
	private static final int animationLength = 500;
	/**
	 * Starts at the epoch, so if the Cam date never parses, any stored file date compares as not
	 * older and the cached infos file is reused.
	 */
	private static Date infos_date = new Date(0);
	/**
	 * Shared pattern for the Cam "date_infos" value and every "date_create" field in the JSON
	 * lists.
	 */
	private static final SimpleDateFormat sd = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	/**
	 * Dialog id shown when the tab is clicked on a layout that is not flagged as smartphone.
	 */
	private static final int DIALOG_INFOS = 0;
	private static Context mContext;
	private Intent mNRJService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RSLog.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mContext = this;

		// The same intent is handed to CommonData as well as started, so other code can reach the
		// running service through it.
		mNRJService = new Intent(this, AppService.class);
		CommonData.setAppServiceIntent(mNRJService);
		startService(mNRJService);
		// BIND_AUTO_CREATE creates the Cam handler service if needed; onDestroy undoes this
		// binding with unbindService.
		attachCamHandler();
		setContentView(R.layout.activity_autre);
		// Must follow setContentView, since initUI looks up views in this layout.
		initUI();
		// Tablets skip loading here; only the phone layout has the list that this callback fills.
		if (!CommonData.runOnTablet){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Both paths of getContent end in getContent_end, which posts to the UI
					// thread, so this callback already runs there; the adapter work is posted to
					// the UI thread once more.
					getContent(mContext, new OnContentLoadedAutre() {
						@Override
						public void onContentLoadedAutre() {
							RSLog.v(LOG_TAG, "onContentLoadedAutre");
							AutreActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									mAutreAdapter = new AutreAdapter(mContext);
									// The click listener is installed before the adapter is set;
									// the progress bar is hidden only once the list has its data.
									manageListView(mContext, mListView, mAutreAdapter);
									mListView.setAdapter(mAutreAdapter);
									mBufferProgressBar.setVisibility(View.INVISIBLE);
								}
							});}
					});
				}
			}).start();
		}
	}

	/**
	 * Caches view references into the static fields; the phone branch wires a ListView, the tab
	 * click handler and the settings widgets, the tablet branch a GridView with adjusted alphabet
	 * bar margins.
	 */
	public void initUI() {
		RSLog.v(LOG_TAG, "initUI");

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewflipper_infos);
		mTextViewFrequenceHeader = (TextView) findViewById(R.id.frequence_header);
		mTextViewFrequenceHeaderList = (TextView) findViewById(R.id.cell_freq_headerlist);
		mBufferProgressBar = ((ProgressBar) findViewById(R.id.progressbar_autre));
		mAlphabetBar = (AlphabetBar) findViewById(R.id.alphabet_bar);
		// Kept hidden until setFrequences has items to index.
		mAlphabetBar.setVisibility(View.INVISIBLE);
		mWebView = (WebView) findViewById(R.id.webview_infos);

		if (!CommonData.runOnTablet){
			// getIdentifier resolves the id by name in this package at run time and returns 0 when
			// no such name exists.
			int listViewAutreId = getResources().getIdentifier("listview_autre", "id", getApplicationInfo().packageName);
			mListView = (ListView) findViewById(listViewAutreId);

			int checkBoxPushNotif = getResources().getIdentifier("check_box_push_notif", "id", getApplicationInfo().packageName);
			mCheckBoxPushNotif = (CheckBox) findViewById(checkBoxPushNotif);

			int listViewId = getResources().getIdentifier("listview_frequences", "id", getApplicationInfo().packageName);
			mListViewFrequences = (ListView) findViewById(listViewId);
			// The same view is held twice: as ListView for adapter and setSelectionFromTop, and as
			// AbsListView for the scroll listener shared with the tablet grid.
			mAbsListViewFrequences = (AbsListView) findViewById(listViewId);

			// Assumes this activity is hosted in a TabActivity; tab child 3 is replaced with this
			// listener, so a click on the already open tab brings the flipper back to the list
			// page (displayChild(0)) on the smartphone layout, or opens the info dialog otherwise.
			final TabActivity mainTab = (TabActivity) getParent();
			mainTab.getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener (){
				@Override
				public void onClick(View v) {
					RSLog.v(LOG_TAG, "onClick AutreTab");
					if (getResources().getBoolean(R.bool.is_smartphone)) {
						mainTab.getTabHost().setCurrentTab(3);
						displayChild(0);
					}
					else showDialog(DIALOG_INFOS);
				}
			});

			//check geoloc si activee dans les settings.
			if (Geolocalisation.isGeolocEnabled()){
				// The geoloc row is shown and its checkbox assigned only when geolocation is
				// enabled; otherwise mCheckBoxGeoloc stays null.
				findViewById(R.id.relative_layout_geoloc).setVisibility(View.VISIBLE);
				mCheckBoxGeoloc = (CheckBox) findViewById(R.id.check_box_geoloc);
			}
		}
		else {
			//tablette
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAlphabetBar.getLayoutParams();
			// Margins are scaled by ImageUtil from base values 2 on three sides and 22 at the
			// bottom.
			int mLeftMargin = ImageUtil.getScaledDimension(mContext, 2);
			int mRightMargin = ImageUtil.getScaledDimension(mContext, 2);
			int mTopMargin = ImageUtil.getScaledDimension(mContext, 2);
			int mBottomMargin = ImageUtil.getScaledDimension(mContext, 22);
			params.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
			mAlphabetBar.setLayoutParams(params);

			int gridViewId = getResources().getIdentifier("gridview_frequences", "id", getApplicationInfo().packageName);
			mGridViewFrequences = (GridView) findViewById(gridViewId);
			// Grid held twice, like the phone ListView, so the scroll listener can use the common
			// AbsListView type.
			mAbsListViewFrequences = (AbsListView) findViewById(gridViewId);
		}
	}
	/**
	 * Chooses the action from the runtime type of the clicked item: Website, Application, Mention,
	 * or else a String matched by substring, e.g. "Fréquences <app name>" matches "Fréquence" and
	 * "Radio Réveil" matches "Réveil". Any other type fails the String cast. The tablet-only
	 * "Géoloc" entry matches no branch, so clicking it does nothing here.
	 */
	public static void manageListView (final Context ctx, ListView listView, final AutreAdapter adapter){
		RSLog.v(LOG_TAG, "manageListView");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressLint("NewApi")
			@Override public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				RSLog.v (LOG_TAG, "onItemClick");
				Object obj = adapter.getItem(position);
				Hashtable<String, String>	xitiTags = null;
				// If the tags can't be read, xitiTags stays null; each tracking call below sits in
				// its own try, so the failure is printed and navigation still goes ahead.
				try { xitiTags = AppService.getXitiTags().get("autre"); } catch (Exception e1) { e1.printStackTrace(); }

				if (obj instanceof Website){
					try { AppService.performXiti(((Website)obj).xtpage, xitiTags.get("xtn2"), false); } catch (Exception e) { e.printStackTrace(); }
					// Websites open in whatever app handles ACTION_VIEW for their url.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(((Website)obj).url));
					ctx.startActivity(intent);
				}
				else if (obj instanceof Application){
					Application a = (Application)obj;
					try { AppService.performXiti(a.xtpage, xitiTags.get("xtn2"), false); } catch (Exception e1) { e1.printStackTrace(); }
					// The app is launched through its scheme only when it is installed and the
					// scheme contains "://"; if no activity handles that URI, the store link is
					// tried instead. An uninstalled app opens its store link unless that link is
					// the text "null".
					if ((a.isInstalled) && (a.android_scheme.contains("://")) ){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						RSLog.v(LOG_TAG, "android scheme = " + a.android_scheme);
						intent.setData(Uri.parse(a.android_scheme));
						try { ctx.startActivity(intent); }
						catch (ActivityNotFoundException e)
						{
							Intent intent2 = new Intent(Intent.ACTION_VIEW);
							intent2.setData(Uri.parse(a.android_market));
							try { ctx.startActivity(intent2); } catch (Exception e2) { e2.printStackTrace(); }
						}
					}
					else if (!"null".equals(a.android_market)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(a.android_market));
						try { ctx.startActivity(intent); } catch (Exception e) { e.printStackTrace(); }
					}
				}
				else if (obj instanceof Mention){
					try { AppService.performXiti(xitiTags.get("autre") + xitiTags.get("mentions"), xitiTags.get("xtn2"), false); } catch (Exception e) { e.printStackTrace(); }
					// On tablets the main tab is forced to index 3, the Autre dialog dismissed and
					// the flipper switched without animation to child 1; phones slide to child 2
					// instead, so page indices differ between the two layouts.
					if (ctx.getResources().getBoolean(R.bool.is_tablet)){
						MainTabActivity.setCurrentTab(3);
						MainTabActivity.lastTabIndex = 3;
						MainTabActivity.dismissDialogAutre();
						mBufferProgressBar.setVisibility(View.INVISIBLE);
						mViewFlipper.setDisplayedChild(1);
						displayAd();
						//Android 2.2 a 3.x : remplacement de la taille de police en dur
						if ((Build.VERSION_CODES.FROYO <= android.os.Build.VERSION.SDK_INT) && (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
							((Mention)obj).html_android = ((Mention)obj).html_android.replace("font-size:14px", "font-size:18px");
						}
					}
					else displayChild(2);
					// A fixed base URL is given so the mention HTML is loaded as if from that
					// origin; the history URL is null.
					mWebView.loadDataWithBaseURL("http://fake.url.net/", ((Mention) obj).html_android, "text/html", "UTF-8", null);
					mWebView.setBackgroundColor(Color.TRANSPARENT);
					// setLayerType exists from API 11 on, hence the version check.
					if (Build.VERSION.SDK_INT >= 11) mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				else if (((String) obj).contains("Fréquence")){
					try { AppService.performXiti(xitiTags.get("autre") + xitiTags.get("frequences"), xitiTags.get("xtn2"), false); } catch (Exception e) { e.printStackTrace(); }
					// Tablets show frequencies in flipper child 0; phones slide to child 1.
					if (ctx.getResources().getBoolean(R.bool.is_tablet)){
						MainTabActivity.setCurrentTab(3);
						MainTabActivity.lastTabIndex = 3;
						MainTabActivity.dismissDialogAutre();
						mViewFlipper.setDisplayedChild(0);
						displayAd();
					}
					else displayChild(1);

					// Frequencies load only while no adapter exists; setFrequences leaves it null
					// when parsing yields no items, so a later click tries again.
					if (mFrequencesAdapter == null){
						mBufferProgressBar.setVisibility(View.VISIBLE);
						setFrequences(ctx);

						String frequenceHeader = "Retrouvez la fréquence ";										//Retrouvez la fréquence 
						// Chooses the elided French article "d'" or "de " from the is_nrj flag
						// before the app name.
						frequenceHeader += (ctx.getResources().getBoolean(R.bool.is_nrj)) ? "d'" : "de ";
						frequenceHeader += ctx.getString(R.string.app_name) + " pour votre ville :"; 				//pour votre ville :
						mTextViewFrequenceHeader.setText(frequenceHeader);
					}
				}
				else if (((String) obj).contains("Réveil")){
					ctx.startActivity(new Intent(ctx, AlarmActivity.class));
				}

				//Les boutons du bas
				else if (!CommonData.runOnTablet && ((String) obj).contains("Paramètres")){

					// Settings are reachable only from the phone list; the branch fills both
					// checkboxes from stored state before sliding to page 3.
					try { AppService.performXiti(xitiTags.get("autre") + xitiTags.get("autre_param"), xitiTags.get("xtn2"), false); } catch (Exception e) { e.printStackTrace(); }
					if (PushHelper.isNotificationsAvailable(ctx)){
						// Push counts as on when a non-empty "pushToken" is stored; when push is
						// unavailable the checkbox is removed from the layout.
						if (CommonData.getPreferences(ctx).getString("pushToken", "").length() > 0) mCheckBoxPushNotif.setChecked(true);	//push activees
						else mCheckBoxPushNotif.setChecked(false);
					}
					else mCheckBoxPushNotif.setVisibility(View.GONE);
					if (Geolocalisation.isGeolocEnabled()){
						// Mirrors the value saved by onClick under "geoloc_enable_key", defaulting
						// to off.
						if (CommonData.getPreferences(mContext).getBoolean("geoloc_enable_key", false)) mCheckBoxGeoloc.setChecked(true);		//geoloc activee
						else mCheckBoxGeoloc.setChecked(false);
					}
					displayChild(3);
				}
			}
		});
	}
	/**
	 * Casts the static context to Activity, so it acts on the layout of the most recently created
	 * instance.
	 */
	public static void displayAd() {
		((AdSlidingDrawer)((Activity)mContext).findViewById(R.id.ad_slidingdrawer)).displayAd();
	}
	/**
	 * Runs on a worker thread: reuse or download the XML, parse, sort, build the adapter, then
	 * hand view changes to the UI thread. The cache window comes in hours from the Cam key
	 * "cache_artiste" (0 when it is "ERROR"). With 2 hours, 2*60*60*1000 = 7,200,000 ms, so a file
	 * stamped 1 hour ago is read from disk and one stamped 3 hours ago is fetched again.
	 */
	private static void setFrequences (final Context ctx){
		RSLog.v(LOG_TAG, "setFrequences");
		new Thread(new Runnable(){
			@Override public void run() {
				Date last_infos_date = xmltools.GetDateFromFile(frequencesFilename, ctx);
				int cache = Integer.parseInt(CamHandlerService.getCamInstance(ctx).get("cache_artiste", "ERROR").equals("ERROR") ? "0" : "" + CamHandlerService.getCamInstance(ctx).get("cache_artiste", "ERROR"));
				String infosStr;

				if ((last_infos_date != null) && (last_infos_date.getTime() + cache*60*60*1000 >= new Date().getTime())) infosStr = xmltools.ReadFile(frequencesFilename, ctx);
				else infosStr = updateFreq(ctx);
				List<Frequence> frequences = getFrequences(infosStr, ctx);

				// Sorted by Frequence's natural ordering before the adapter is built.
				Collections.sort(frequences);
				mFrequencesAdapter = frequences.isEmpty() ? null : new FrequenceAdapter (ctx, frequences);

				// With no items, only the progress bar is hidden; the alphabet bar stays
				// invisible.
				if (frequences.isEmpty()) ((Activity)ctx).runOnUiThread(new Runnable(){ public void run() { mBufferProgressBar.setVisibility(View.INVISIBLE); } });
				if (!frequences.isEmpty()){
					// The listener is set from the worker thread but only runs later, on clicks,
					// on the UI thread.
					mAlphabetBar.setLabelClickListener(new View.OnClickListener(){
						@Override public void onClick(View v){
							TextView tv = (TextView) v;
							String item = (String) tv.getText();
							tv.setText(item);
							RSLog.v("Click", (String) tv.getText());
							//s'il s'agit d'une tablette, il s'agit d'une gridview.
							if (CommonData.runOnTablet){
								FrequenceAdapter adapter  = (FrequenceAdapter) mGridViewFrequences.getAdapter();
								int position = adapter.getPositionForSection(item);
								RSLog.v(LOG_TAG, "position : " + position);
								mGridViewFrequences.setSelection(position);
							}
							else{
								// On phones "a" puts its row at the top, while other letters start
								// the row the measured header height above it, e.g. a 40 px header
								// gives an offset of -40.
								int shift = (item.equalsIgnoreCase("a")) ? 0 : - (int) mTextViewFrequenceHeaderList.getMeasuredHeight();
								FrequenceAdapter adapter  = (FrequenceAdapter) mListViewFrequences.getAdapter();
								int position = adapter.getPositionForSection(item);
								mListViewFrequences.setSelectionFromTop(position, shift);
							}
							// Marks the tapped letter on the bar, as the scroll listener does
							// while the bar is not pressed.
							mAlphabetBar.setSelected(item);
						}
					});

					((Activity)ctx).runOnUiThread(new Runnable(){
						public void run() {
							mAlphabetBar.setVisibility(View.VISIBLE);
							mBufferProgressBar.setVisibility(View.INVISIBLE);
							if (CommonData.runOnTablet) mGridViewFrequences.setAdapter(mFrequencesAdapter);
							else mListViewFrequences.setAdapter(mFrequencesAdapter);

							// Keeps the floating header and the alphabet bar on the first letter
							// of a visible city as the user scrolls.
							mAbsListViewFrequences.setOnScrollListener(new AbsListView.OnScrollListener() {
								@Override
								public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
									int addOffsetItemCount = 0;
									String item;
									if (!CommonData.runOnTablet) item = mFrequencesAdapter.getItem(firstVisibleItem).ville.substring(0, 1);
									else {
										// Tablet pick: top row gives item 0, the end of the grid
										// gives the last item, else firstVisibleItem + 6; e.g.
										// first 12, visible 18, total 100 gives item 18, and first
										// 82, visible 18, total 100 gives item 99.
										if (firstVisibleItem == 0) addOffsetItemCount = 0;
										else if (firstVisibleItem + visibleItemCount == totalItemCount) addOffsetItemCount = totalItemCount -1;
										else addOffsetItemCount = firstVisibleItem + 6;
										item = mFrequencesAdapter.getItem(addOffsetItemCount).ville.substring(0, 1);
									}
									// The bar's selection is left alone while it is pressed
									// (isDown), so a drag on it is not overridden by the scroll.
									if (!mAlphabetBar.isDown) mAlphabetBar.setSelected(item);
									mTextViewFrequenceHeaderList.setText(item);
								}
								@Override
								public void onScrollStateChanged(AbsListView view, int scrollState) {}
							});
						}
					});
				}
			}
		}).start();
	}
	@Override
	public void onResume() {
		super.onResume();
		// On phones each return to the tab shows the ad and records the Autre home page; any
		// failure, such as missing tags, is only printed.
		if (!CommonData.runOnTablet) {
			displayAd();
			try {
				Hashtable<String, Hashtable<String, String>> xitiTags = AppService.getXitiTags();
				Hashtable<String, String>					tags = xitiTags.get("autre");
				AppService.performXiti(tags.get("autre") + tags.get("autre_home"), tags.get("xtn2"), false);
				AppService.performNav(this, "Autre");
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	@Override
	public void onClick(View v) {
		// Only the geoloc checkbox is handled; the stored value is what the settings page reads
		// back when it opens.
		if (v == mCheckBoxGeoloc){
			if (mCheckBoxGeoloc.isChecked()) CommonData.getPreferences(this).putBoolean("geoloc_enable_key", true);
			else CommonData.getPreferences(this).putBoolean("geoloc_enable_key", false);
		}
	}
	/**
	 * A failed register is logged and unchecks the checkbox; a failed unregister is only logged.
	 */
	public void onClickCheckBoxPushNotifications(View v) throws Throwable {
		RSLog.v(LOG_TAG, "onClickCheckBoxPushNotifications");
		CheckBox checkBox = (CheckBox) v;
		// Activation / desactivation des notifications Push
		if (checkBox.isChecked()) {
			RSLog.v(LOG_TAG, "is checked");
			// Registration throws NotificationsNotAvailable when push can't be used, and the box
			// is then reset.
			try { PushHelper.register(this); } catch (PushHelper.NotificationsNotAvailable e) { e.printStackTrace(); checkBox.setChecked(false); }
		}
		else {
			RSLog.v(LOG_TAG, "is unchecked");
			try { PushHelper.unregister(this); } catch (PushHelper.NotificationsNotAvailable e) { e.printStackTrace(); }
		}
	}
	/**
	 * Does nothing on layouts where the push checkbox was never assigned; posting via
	 * runOnUiThread lets it be called from a thread other than the UI thread.
	 */
	public static void onPushRegistrationFailed() {
		if (mCheckBoxPushNotif != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					mCheckBoxPushNotif.setChecked(false);
				}
			});
		}
	}
	/**
	 * Any index above 0 slides the new page in from the right (offset 1.0 of its own width to 0)
	 * and the old one out to the left, over 500 ms. Index 0 slides the other way, and only when
	 * another page is showing, so a return to the list while already there does nothing.
	 */
	private static void displayChild(int index){
		Animation anim;
		if (index > 0) {
			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(animationLength);
			mViewFlipper.setInAnimation(anim);

			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(animationLength);
			mViewFlipper.setOutAnimation(anim);

			mViewFlipper.setDisplayedChild(index);
		}
		else if (mViewFlipper.getDisplayedChild() != 0) {
			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(animationLength);
			mViewFlipper.setInAnimation(anim);

			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(animationLength);
			mViewFlipper.setOutAnimation(anim);

			mViewFlipper.setDisplayedChild(index);
		}
	}

	/**
	 * Compares the "date_infos" value from Cam with the date stored for infos.json; if the file is
	 * not older it is read and finished on the calling thread, else a new thread downloads it. A
	 * missing Cam value becomes the text "null" through "" + concatenation, fails to parse and
	 * leaves infos_date at its previous value.
	 */
	public static void getContent (final Context ctx, final OnContentLoadedAutre listener){
		try { infos_date = sd.parse("" + CamHandlerService.getCamInstance(ctx).get("date_infos", "ERROR")); }
		catch (ParseException e) { e.printStackTrace(); }
		catch (Exception e) { e.printStackTrace(); }

		Date last_infos_date = xmltools.GetDateFromFile(infosFilename, ctx);
		String infosStr;

		if ((last_infos_date != null) && (last_infos_date.compareTo(infos_date) >= 0)){
			infosStr = xmltools.ReadFile(infosFilename, ctx);
			getContent_end (ctx, infosStr, listener);
		}
		else {
			new Thread(new Runnable() {
				@Override public void run() {
					String infosStr = getInfos(ctx);
					getContent_end (ctx, infosStr, listener);
				}
			}).start();
		}
	}
	/**
	 * Item order: websites, "Radio Réveil", "Fréquences <app name>", applications, mentions,
	 * "Paramètres", and "Géoloc" on tablets only. When infosStr isn't valid JSON (e.g. "Exception
	 * : ..."), the three parsers return empty lists and only the fixed entries remain.
	 */
	public static void getContent_end (final Context ctx, final String infosStr, final OnContentLoadedAutre listener){
		((Activity)ctx).runOnUiThread(new Runnable(){
			@Override public void run() {
				List<Object> listItems = new ArrayList<Object>();
				listItems.addAll(getWebsites(infosStr));
				listItems.add("Radio Réveil");
				listItems.add("Fréquences " + ctx.getString(R.string.app_name));
				listItems.addAll(getApplications(ctx, infosStr));
				listItems.addAll(getMentions(infosStr));

				listItems.add("Paramètres");
				if (CommonData.runOnTablet) listItems.add("Géoloc");
				CommonData.setAutreListItems(listItems);
				// Runs after the list is stored in CommonData, so the listener can read it.
				if (listener != null) listener.onContentLoadedAutre();
			}
		});
	}
	/**
	 * The try wraps the whole loop, so the first bad entry stops parsing and only the websites
	 * before it are returned.
	 */
	public static List<Website> getWebsites (String JsonStr){
		List<Website> websites = new ArrayList<Website>();

		try {
			JSONArray JSON_websites = new JSONObject(JsonStr).getJSONObject("websites").getJSONArray("list");
			for (int i=0; i<JSON_websites.length(); i++) {
				JSONObject		website_obj = JSON_websites.getJSONObject(i);
				Website w = new Website();
				w.id = website_obj.getInt("id");
				w.idx = website_obj.getInt("idx");
				w.label =website_obj.getString("label");
				w.url =website_obj.getString("url");
				w.xtpage =website_obj.getString("xtpage");
				w.date_create = sd.parse(website_obj.getString("date_create"));
				websites.add(w);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return websites;
	}
	public static List<Application> getApplications(Context ctx, String JsonStr){
		List<Application> apps = new ArrayList<Application>();
		try {
			final PackageManager pm = ctx.getPackageManager();
			// Installed means some launcher activity belongs to the package, taken from the
			// packages of all launchable activities.
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
			List<String> packages = new ArrayList<String>();

			for (ResolveInfo info : list) packages.add(info.activityInfo.applicationInfo.packageName);
			JSONArray JSON_websites = new JSONObject(JsonStr).getJSONObject("apps").getJSONArray("list");
			for (int i=0; i<JSON_websites.length(); i++) {
				JSONObject website_obj = JSON_websites.getJSONObject(i);
				Application a = new Application();
				a.id = website_obj.getInt("id");
				a.idx = website_obj.getInt("idx");
				a.label =website_obj.getString("label");
				// Tablets read the "android_tablet_" keys; optString yields an empty string for a
				// missing key, which never contains "://".
				String s1 = (CommonData.runOnTablet) ? "tablet_" : "";
				a.android_scheme =website_obj.optString("android_" + s1 + "scheme");
				a.android_market =website_obj.optString("android_" + s1 + "market");
				a.android_package =website_obj.optString("android_" + s1 + "package");
				a.xtpage =website_obj.getString("xtpage");
				a.date_create = sd.parse(website_obj.getString("date_create"));
				if (packages.contains(a.android_package)) a.isInstalled = true;
				// An app is listed only when installed or when its market link is not the text
				// "null".
				if ((a.isInstalled) || (!"null".equals(a.android_market))) apps.add(a);
			}
			for (int i=0; i<apps.size(); i++){
				if (packages.contains(apps.get(i).android_package)) apps.get(i).isInstalled = true;
			}
		}
		catch (Exception e) {e.printStackTrace();}
		return apps;
	}
	/**
	 * Same rule as getWebsites: a failing entry ends the loop and keeps those parsed before it.
	 */
	public static List<Mention> getMentions (String JsonStr){
		List<Mention> mentions = new ArrayList<Mention>();

		try {
			JSONArray JSON_websites = new JSONObject(JsonStr).getJSONObject("mentions").getJSONArray("list");
			for (int i=0; i<JSON_websites.length(); i++) {
				JSONObject m_obj = JSON_websites.getJSONObject(i);
				Mention m = new Mention();
				m.id = m_obj.getInt("id");
				m.idx = m_obj.getInt("idx");
				m.label =m_obj.getString("label");
				m.xtpage =m_obj.getString("xtpage");
				m.html_android =m_obj.getString("html_android");
				m.date_create = sd.parse(m_obj.getString("date_create"));
				mentions.add(m);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return mentions;
	}
	/**
	 * Streams the XML with SAX; each frequence element gives one Frequence built from its id, cp
	 * and freq attributes and its trimmed text as city. Parse errors are printed and the items
	 * collected so far are returned.
	 */
	public static List<Frequence> getFrequences(String datas, Context mContext){
		final List<Frequence> items = new ArrayList<Frequence>();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// pas de resolution des entites externes, si le parseur le permet
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) { e.printStackTrace(); }
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Handler state lives in fields because SAX delivers start tag, text chunks and end
			// tag in separate calls.
			class FrequenceHandler extends DefaultHandler{
				private boolean inFreq, parsingOver;
				private String id, cp, freq, ville;
				private StringBuffer characters;
				private boolean rememberCharacters;
				@Override
				public void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException{
					try{
						if (!parsingOver){
							if (localName.equals("frequence")){
								inFreq = true;
								id = atts.getValue("id");
								cp = atts.getValue("cp");
								freq = atts.getValue("freq");
								rememberCharacters = true;
							}
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
				@Override
				public void endElement (String uri, String localName, String qName) throws SAXException{
					if (!parsingOver){
						if (localName.equals("frequence")){
							if (characters != null){
								ville = characters.toString().trim();
								// A city starting with É has every É replaced by E, so it sorts
								// and groups under E.
								if (ville.startsWith("É")) ville = ville.replace("É", "E");
								// Cleared so the next element collects its own text from scratch.
								characters = null;
							}
							items.add(new Frequence(id, cp, freq, ville));
							inFreq = false;
							rememberCharacters = false;
						}
					}
				}
				@Override
				public void characters(char[] ch, int start, int length){
					if (!parsingOver){
						if (rememberCharacters){
							if (characters == null) characters = new StringBuffer(new String(ch, start, length));	// premier passage dans cette methode j'initialise une nouvelle string
							else characters.append(new String(ch, start, length));						// je rajoute quelque chose dans la string : c'est necessaire si on a des entites de type '&' par exemple
						}
					}
				}
			}

			FrequenceHandler myHandler = new FrequenceHandler();
			xr.setContentHandler(myHandler);
			// Parses from the in-memory string rather than the cached file.
			Reader reader = new CharArrayReader(datas.toCharArray());
			xr.parse(new InputSource(reader));
		}
		catch (Exception e) { e.printStackTrace(); }
		return items;
	}
	/**
	 * Builds one request with sections websites, apps and mentions, each with cmd "list", client
	 * id tag_app, a content id from Cam and an "att" list of fields to return. It posts it as the
	 * "json" parameter to the Cam "url_api", caches a usable answer and returns the body, or
	 * "Exception : <message>" on failure.
	 */
	public static String getInfos (Context ctx){
		String s = "";
		try {
			int tag_app = Integer.parseInt("" + CamHandlerService.getCamInstance(ctx).get("tag_app", "ERROR"));

			JSONObject json = new JSONObject();

			JSONObject website = new JSONObject();
			website.put("cmd", "list");
			website.put("idcl", tag_app);
			website.put("idcd", Integer.parseInt("" + CamHandlerService.getCamInstance(ctx).get("content_id_websites", "ERROR")));
			// Website and Mention fields to request come from their public fields by reflection,
			// comma joined, e.g. "id,idx,label".
			Field[] f = Website.class.getFields();
			String attributs = "";
			for (Field fi:f) attributs += ((attributs.equals("")) ? "" : ",") + fi.getName();
			if (!attributs.equals("")) website.put("att", attributs.toString().replace("[", "").replace("]", ""));
			json.put("websites", website);

			JSONObject apps = new JSONObject();
			apps.put("cmd", "list");
			apps.put("idcl", tag_app);
			apps.put("idcd", Integer.parseInt("" + CamHandlerService.getCamInstance(ctx).get("content_id_apps", "ERROR")));
			String isOnTablet =  (CommonData.runOnTablet) ? "tablet_" : "";
			// On tablets this gives
			// "id,idx,label,android_tablet_scheme,android_tablet_market,android_tablet_package,xtpage,date_create".
			String[] params = {"id", "idx", "label", "android_" + isOnTablet + "scheme", "android_" + isOnTablet + "market", "android_" + isOnTablet + "package", "xtpage", "date_create"};
			attributs = "";
			for (String fi:params) attributs += ((attributs.equals("")) ? "" : ",") + fi;
			if (!attributs.equals("")) apps.put("att", attributs.toString().replace("[", "").replace("]", ""));
			json.put("apps", apps);

			JSONObject mentions = new JSONObject();
			mentions.put("cmd", "list");
			mentions.put("idcl", tag_app);
			mentions.put("idcd", Integer.parseInt("" + CamHandlerService.getCamInstance(ctx).get("content_id_mentions", "ERROR")));
			f = Mention.class.getFields();
			attributs = "";
			for (Field fi:f) attributs += ((attributs.equals("")) ? "" : ",") + fi.getName();
			if (!attributs.equals("")) mentions.put("att", attributs.toString().replace("[", "").replace("]", ""));
			json.put("mentions", mentions);

			RSLog.v(LOG_TAG, json.toString());

			String url = "" + CamHandlerService.getCamInstance(ctx).get("url_api", "ERROR");
			Hashtable<String, String> p = new Hashtable<String, String>();
			p.put("json", json.toString());
			s = webtools.Download(url, p);
			RSLog.v(LOG_TAG, url);
			RSLog.v(LOG_TAG, s);
			// Saved only if the body doesn't start with "Exception" and mentions "mentions"; it is
			// stamped with the Cam date when it holds "html_android", otherwise with the current
			// time.
			if ((!s.startsWith("Exception")) && (s.contains("mentions"))) {
				xmltools.WriteFile(infosFilename, s, ctx);
				if (s.contains("html_android")) xmltools.SetDateFromFile(infosFilename, ctx, infos_date);
				else xmltools.SetDateFromFile(infosFilename, ctx, new Date());
			}
		}
		catch (Exception e) { e.printStackTrace(); s = "Exception : " + e.getMessage(); }

		return s;
	}
	/**
	 * Asks Cam for its "frequency" request; the content is cached only on success, when it doesn't
	 * start with "Exception" and has "frequence" past position 0, and the file is stamped with the
	 * epoch date.
	 */
	public static String updateFreq (final Context ctx){
		String s = "";
		try {
			WebRequest wr = CamHandlerService.getCamInstance(mContext).getNewWebRequest("frequency");
			CamHandlerService.getCamInstance(mContext).sendWebrequest(wr);
			if (wr.status == Cam.Status.SUCCESS){
				s = wr.content;
				RSLog.v(LOG_TAG, s);
				if ((!s.startsWith("Exception")) && (s.indexOf("frequence") > 0)){
					xmltools.WriteFile(frequencesFilename, s, ctx);
					xmltools.SetDateFromFile(frequencesFilename, ctx, new Date(0));
				}
			}
			else s = "Exception : " + wr.content;
		}
		catch (Exception e) { e.printStackTrace(); s = "Exception : " + e.getMessage(); }
		return s;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG, "onCreateOptionsMenu");
		// The shared menu handles the menu first; the default behaviour applies only when it
		// returns false.
		return SharedMenu.onCreateOptionsMenu(this, menu) ? true : super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG, "onPrepareOptionsMenu");
		return SharedMenu.onPrepareOptionsMenu(this, menu) ? true : super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		RSLog.v(LOG_TAG, "onOptionsItemSelected");
		return SharedMenu.onOptionsItemSelected(this, item) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Back on a phone inner page slides to the list; otherwise it switches the parent tab host to
	 * tab 0, and returning true keeps the activity open. Other keys return false without calling
	 * super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean intercept = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((mViewFlipper.getDisplayedChild() > 0) && (!CommonData.runOnTablet)) displayChild(0);
			else{
				TabActivity tabActivity = (TabActivity)this.getParent();
				tabActivity.getTabHost().setCurrentTab(0);
			}
		}
		else intercept = false;
		return intercept;
	}

	@Override
	protected void onDestroy() {
		RSLog.v(LOG_TAG, "onDestroy");
		// Pairs with bindService in attachCamHandler.
		unbindService(camConnection);
		super.onDestroy();
	}

	private CamHandlerService	camHandlerService;
	/**
	 * Holds the service for as long as it is bound, and clears it when the connection drops.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			camHandlerService = ((CamHandlerService.LocalBinder)service).getService();
		}
		@Override public void onServiceDisconnected(ComponentName className) {
			camHandlerService = null;
		}
	};
	/**
	 * The launching intent's extras and flags are copied onto the service intent before binding.
	 */
	private void attachCamHandler() {
		Intent intent = new Intent(this, CamHandlerService.class);
		if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
		intent.setFlags(getIntent().getFlags());
		bindService(intent, camConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Called on the UI thread by getContent_end once the item list is stored in CommonData.
	 */
	public interface OnContentLoadedAutre{
		public void onContentLoadedAutre();
	}
}
