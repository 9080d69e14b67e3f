/*
 * Drives the live-radio screen of a tabbed app, from splash screen to playback and sharing.
 * onCreate starts the app service and then, on a background thread, reads remote configuration
 * through CamHandlerService, binds the playback service and asks ON_CAM_STARTED to pick at most
 * one interstitial provider. The provider callbacks, or the no-ad branches, start setRadiosList,
 * whose result in CommonData feeds messageHandler: it fills the carousel, restores the last
 * radio's logo and hides the splash once no interstitial is on screen. A radio choice flows
 * through launchRadio and listenToRadio into a delayed RunnableMedia, so quick successive choices
 * start only the last stream. Track metadata arrives both from a polled playlist feed and from
 * tags inside the stream, and drives the label, cover, like and share buttons and Facebook Open
 * Graph posts. Static fields such as mContext, mPlayer and the display flags are shared with the
 * static entry points, which cast mContext back to this activity.
 */
package fr.zenrevan.nrjcore.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenrevan.adshift.sdk.Interstitiel;
import com.spoledge.aacdecoder.BufferReader;
import com.spoledge.aacdecoder.PlayerCallback;

import fr.zenrevan.nrjcore.NRJCoreApplication;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.adapter.RadiosAdapter;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.facebook.BaseDialogListener;
import fr.zenrevan.nrjcore.facebook.SessionStore;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.model.Alarme;
import fr.zenrevan.nrjcore.model.FacebookUser;
import fr.zenrevan.nrjcore.model.MetaData;
import fr.zenrevan.nrjcore.model.ParsableEpisode;
import fr.zenrevan.nrjcore.model.PlayList;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.player.MediaPlayerAAC;
import fr.zenrevan.nrjcore.player.PlaybackService;
import fr.zenrevan.nrjcore.player.PlaylistEntry;
import fr.zenrevan.nrjcore.player.VolumeControl;
import fr.zenrevan.nrjcore.push.PushHelper;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import fr.zenrevan.nrjcore.ui.MultiDirectionSlidingDrawer;
import fr.zenrevan.nrjcore.ui.OpengraphDialogUser;
import fr.zenrevan.nrjcore.util.AdServerUtil;
import fr.zenrevan.nrjcore.util.ConnectivityUtil;
import fr.zenrevan.nrjcore.util.FileUtil;
import fr.zenrevan.nrjcore.util.Geolocalisation;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;
import fr.zenrevan.nrjcore.util.RadiosManager;
import fr.zenrevan.nrjcore.util.StringUtil;

import io.presage.Presage;
import io.presage.utils.IADHanlder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import redshift.service.CamHandlerService;
import redshift.tools.objects.InvalidElementException;
import redshift.tools.objects.Notification;
import redshift.tools.webtools;
import redshift.tools.xmltools;
import redshift.twitterclient.TwitterClient;

public class RadiosActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, VolumeControl.VolumeChangeListener {
    /**
     * Message codes handled by messageHandler; they only need to be distinct, and setRadiosList
     * sends DOWNLOAD_RADIO_LOGOS and RADIOS_LOGOS_READY back to back so logo caching is queued
     * before the adapters are built.
     */
    protected static final int DOWNLOAD_RADIO_LOGOS = 1;
    private static final int ENABLE_FACEBOOK_TWITTER_BUTTONS = 6;
    private static final int ENABLE_LIKE_DISLIKE_BUTTONS = 5;
    private static final int ERROR_UPDATE = 8;
    /**
     * Preference key read by isFirstLaunch with a default of true; the HIDE_SPLASH_SHOW_TAB_BAR
     * step writes false before offering the notification pop-up, so the pop-up is offered at most
     * once per install.
     */
    public static final String EXTRA_ISFIRSTLAUNCH = "isFirstLaunch2";
    /**
     * Name of the SharedPreferences file whose "lastRadio" entry is written by listenToRadio and
     * read by SET_IMAGE_LAST_RADIO and by the play/pause fallback when nothing is queued in the
     * player.
     */
    public static final String FILENAME_PREFS_NAME = "RadiosPrefs";
    private static final int HIDE_SPLASH_SHOW_TAB_BAR = 0;
    /**
     * Local broadcast action sent by UpdateMetaDataUIText with the METADATA_LABEL extra and, when
     * a cover URL exists, the METADATA_COVER_URL extra.
     */
    public static final String METADATA = "fr.zenrevan.nrjcore.activity.RadiosActivity.METADATA";
    public static final String METADATA_COVER_URL = "metadata_image_url";
    public static final String METADATA_LABEL = "metadata_label";
    /**
     * Sentinel meaning "no radio"; it is the default both for the queued
     * ID_RADIO_PRG_LIVE_TO_LAUNCH and for "lastRadio" lookups.
     */
    private static final int NO_RADIO_TO_LAUNCH = -1;
    private static final int ON_CAM_STARTED = 16;
    /**
     * Used only when publishing a like: the verb becomes the Graph path and the object name
     * becomes the parameter that carries the song page URL.
     */
    private static final String OPENGRAPH_BUILTIN_LIKE_OBJECT = "object";
    private static final String OPENGRAPH_BUILTIN_LIKE_VERB = "me/og.likes";
    private static final int RADIOS_LOGOS_READY = 2;
    private static final int SET_IMAGE_LAST_RADIO = 9;
    private static final int SHOW_UPDATE = 7;
    /**
     * Actions received by PlayerControlsBroadcastReceiver through LocalBroadcastManager; they are
     * registered in onCreate and unregistered in onDestroy, so they reach this screen only while
     * it exists.
     */
    public static final String START_PLAYING = "fr.zenrevan.nrjcore.activity.RadiosActivity.START_PLAYING";
    public static final String STOP_PLAYER_SERVICE = "fr.zenrevan.nrjcore.activity.RadiosActivity.STOP_PLAYER_SERVICE";
    public static final String STOP_PLAYING = "fr.zenrevan.nrjcore.activity.RadiosActivity.STOP_PLAYING";
    private static final int TEST_IF_SOMETHING_IS_PLAYING = 17;
    /**
     * Set to this activity in onCreate; every static method here casts it back to RadiosActivity,
     * so they must not run before onCreate.
     */
    protected static Context mContext;
    private static Facebook mFacebook;
    /**
     * Filled by the playback service connection and cleared on disconnect or quit; most callers
     * test it for null because the binding completes asynchronously after onCreate.
     */
    public static PlaybackService mPlayer;
    protected static final String TAG = RadiosActivity.class.getName();
    private static final String TAG_OPENGRAPH = RadiosActivity.class.getSimpleName()+" Opengraph";
    private static final String TAG_NRJPlayer = RadiosActivity.class.getSimpleName()+" NRJPlayer";

    /**
     * Queue for a radio to start, keyed by idProgLive. onResume consumes it when the radio is
     * already in the list; otherwise it stays set until setRadiosList's French branch looks it up
     * once the list arrives. For example, a value of 12 set before the list loads is kept by
     * onResume and launched by that branch.
     */
    public static int ID_RADIO_PRG_LIVE_TO_LAUNCH = -1;

    /**
     * Cleared when the HIDE_SPLASH_SHOW_TAB_BAR step hides the splash layout.
     */
    public static boolean isDisplayingSplashScreen = true;
    /**
     * True while an interstitial covers the screen; it blocks the splash-hiding step and
     * push-notification dialogs, and the providers' dismissal callbacks reset it.
     */
    public static boolean isDisplayingInterstitiel = false;

    /**
     * The Open Graph login asks for the wider set; the plain share button only asks for the basic
     * publishing permission.
     */
    private static final String[] PERMISSIONS_OPENGRAPH = { "publish_stream", "offline_access", "publish_actions", "read_stream"};
    private static final String[] PERMISSIONS_BASIC = { "publish_stream" };

    /**
     * Gate for the stall check: set true when a play request schedules
     * TEST_IF_SOMETHING_IS_PLAYING, set false by the stop broadcasts and by HLS hand-off, so a
     * user stop does not raise a loading error.
     */
    public static boolean testIfPlaying = true;

    /**
     * Runs the metadata polling loop and the UpdateMetaDataUI posts; tagUI is the token those
     * posts carry so updatePlayList can drop stale ones with removeCallbacksAndMessages.
     */
    static Handler mMetaDataHandler = new Handler();
    static int tagUI = 0;

    /**
     * Carries the delayed play request, the adapter creation, and the 2500 ms stop debounce of the
     * AAC player.
     */
    private static Handler mUiHandler = new Handler();
    protected JSONObject jObject_;
    protected RadiosAdapter mAdapterCarrousel;
    protected RadiosAdapter mAdapterFavorisGrid;
    private ImageButton mAlarmButton;
    private AsyncFacebookRunner mAsyncRunner;
    private ImageView mBackgroundRadioLogo;
    private ProgressBar mBufferProgressBar;
    private ProgressBar mBufferWhilePlayingProgressBar;
    private ImageView mCoverPicture;
    private MetaData mCurrentMetaData;
    private ImageButton mDislikeButton;
    private ImageButton mFacebookButton;
    protected ImageButton mFavorisButton;
    protected GridView mFavorisGrid;
    protected MultiDirectionSlidingDrawer mFavorisSlidingDrawer;
    protected TextView mFavorisTextViewTuto;
    private ImageView mHeaderRadioLogo;
    private Intent mIntentWebview;
    private InterstitialAd mInterstitiel_Facebook;
    private Interstitiel mInterstitiel_adShift;
    private ImageButton mLikeButton;
    protected ListView mListViewCarrousel;
    private TextView mMetaDataTextView;
    private Intent mNRJService;
    private ImageButton mOpengraphImageButtonLoggin;
    private ImageView mOpengraphImageViewProfil;
    private RelativeLayout mOpengraphProgressBarRL;
    private TextView mOpengraphTextViewProfil;
    private ToggleButton mOpengraphToggleButtonPartage;
    private ImageButton mPlayButton;
    private ServiceConnection mPlaybackConnection;
    private Intent mPlaybackServiceIntent;
    private PlayerControlsBroadcastReceiver mPlayerControlsBroadcastReceiver;
    private PlaylistEntry mRadioToListen;
    private ImageButton mTwitterButton;
    private String mUrlPub;
    private FacebookUser mUserFacebook_ME;
    private ImageView mVoileBlancOnRadioLogo;
    private SeekBar mVolumeBar;
    private String streamingTagID;

    /**
     * Debounce delay in ms between choosing a radio and starting its stream; initPlayerValues may
     * replace it from the "player_interval_radio_selected" configuration key.
     */
    private int mCamPlayerIntervalRadioSelected = 2000;
    /**
     * Pattern applied to in-stream "metadata" tags to extract the ad context; initPlayerValues may
     * replace it from configuration.
     */
    private String mCamPlayerMetadataRegex = "adswizzContext=(.*)";


    /**
     * Set once the radio list has been handled; interstitial dismissal callbacks read it to decide
     * whether they must hide the splash themselves, because RADIOS_LOGOS_READY skipped that step
     * while the ad was showing.
     */
    private boolean isAllRadioLogosReady = false;
    /**
     * True while the user drags the volume bar, so volumeChanged does not move the thumb under the
     * finger.
     */
    boolean volumeSeekBarBeingAdjusted = false;

    /**
     * A single reused runnable, so removeCallbacks in listenToRadio cancels the previous pending
     * play request before the new one is posted.
     */
    RunnableMedia mRunnableUserWantsToListenThisRadio = new RunnableMedia();
    /**
     * Hashes of songs already voted on, each computed as radio name hash plus artist hash plus
     * title hash; they disable the vote buttons for the same song on the same radio for the life
     * of this activity only.
     */
    private List<Integer> mLikeDislike = new ArrayList<Integer>();
    /**
     * openGraphActivated becomes true when a stored Facebook session is valid and then suppresses
     * the login reminder; openGraphEnabled is set in initUI to true on phones only.
     */
    private boolean openGraphActivated = false;
    private boolean openGraphEnabled = false;
    /**
     * Format used both for the "date" request parameter and for parsing the server's "date" field
     * in setRadiosList.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Alarm id from the launching intent; 0 means a normal launch, any other value skips the
     * interstitial and fires that alarm once the splash is hidden.
     */
    private int mAlarmeId = 0;
    /**
     * Both are overwritten in onCreate by getStringExtra, so they are null when the intent has no
     * notification; null means no push dialog and allows the Facebook reminder.
     */
    private String pushNotificationMessage = "";
    private String pushNotificationButton = "";

    /**
     * Main-thread handler that sequences start-up (config ready, list ready, splash hidden) and
     * toggles buttons from work done on other threads.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case HIDE_SPLASH_SHOW_TAB_BAR:
                {
                    RSLog.v(TAG, "message HIDE_SPLASH_SHOW_TAB_BAR");

                    RSLog.d(TAG, "version adshift: 3");

                    // While an interstitial is showing nothing happens; the provider's dismissal
                    // callback resends this message once the list is ready.
                    if (!isDisplayingInterstitiel)
                    {
                        // The activity sits inside a TabActivity, possibly nested in another one;
                        // both tab widgets stay hidden under the splash and are revealed here.
                        TabActivity bottomTabActivity = (TabActivity) getParent();
                        bottomTabActivity.getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                        if (CommonData.runOnTablet)
                            MainTabActivity.displayTabBarTop();

                        TabActivity topTabActivity = (TabActivity) bottomTabActivity.getParent();
                        if (topTabActivity != null)
                        {
                            topTabActivity.getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                        }

                        (findViewById(R.id.relativelayout_splashscreen)).setVisibility(View.GONE);
                        isDisplayingSplashScreen = false;

                        boolean geolocReminderDisplayed = false;

                        // If the geolocation reminder was displayed, the Facebook reminder below
                        // is skipped so two dialogs do not stack.
                        if (Geolocalisation.isGeolocEnabled())
                        {
                            try {
                                geolocReminderDisplayed = Geolocalisation.handleGeolocReminder(mContext);
                            } catch (Exception e) { }
                        }

						// The flag is written false before the pop-up is shown, so dismissing or
						// ignoring the dialog still prevents it from reappearing.
						if (PushHelper.isNotificationsAvailable(mContext) && isFirstLaunch())
						{
							CommonData.getPreferences(mContext)
                                    .putBoolean(EXTRA_ISFIRSTLAUNCH, false);

							showNotificationActivationPopUp();
						}

						// Both extras are null on an ordinary launch, so the dialog appears only
						// for launches carrying a notification.
						if (pushNotificationMessage != null && pushNotificationButton != null)
							showPushNotification(pushNotificationMessage, pushNotificationButton);

                        // initUI leaves play and alarm buttons disabled until here, so nothing can
                        // start before the radio list and adapters exist.
                        mPlayButton.setEnabled(true);
                        if (mAlarmButton != null)
                            mAlarmButton.setEnabled(true);

                        // No-op for id 0; otherwise opens AlarmActivity and starts the alarm's
                        // radio.
                        fireAlarmWithId(mAlarmeId);

                        // Open Graph is enabled only on phones; the reminder counter advances only
                        // on launches that reach this point.
                        if (openGraphEnabled) {
                            if (!geolocReminderDisplayed)
                                handleFacebookReminder();
                        }

                        // Starts the metadata loop; launchMetaData then reschedules itself on
                        // mMetaDataHandler until onPause removes it.
                        new Thread(launchMetaData).start();

                    }
                }
                break;
                case DOWNLOAD_RADIO_LOGOS:
                {
                    // Only queues every logo into the image cache; nothing waits for the downloads
                    // to finish.
                    RSLog.v(TAG, "message DOWNLOAD_RADIO_LOGOS");
                    downloadRadioLogos();
                }
                break;

                case RADIOS_LOGOS_READY:
                {
                    // Adapter creation is posted to mUiHandler and the next two steps are queued
                    // messages, so all of them run after this case returns, by which time
                    // isAllRadioLogosReady is already true.
                    RSLog.v(TAG, "message RADIOS_LOGOS_READY");
                    // Create all adapters
                    mUiHandler.post(new Runnable() {
                        public void run() {
                            setRadiosAdapters();
                        }
                    });

                    // Display an image for the most recently listened radio
                    messageHandler.sendEmptyMessage(SET_IMAGE_LAST_RADIO);

                    // Go to the next step: hide splashscreen, show tab bars, ....
                    if (!isDisplayingInterstitiel)
                        messageHandler.sendEmptyMessage(HIDE_SPLASH_SHOW_TAB_BAR);

                    isAllRadioLogosReady = true;
                }
                break;

                // Recomputes whether voting is allowed for the current song on the current radio;
                // the radio name comes from the player entry when a radio plays, otherwise from
                // CommonData.
                case ENABLE_LIKE_DISLIKE_BUTTONS:
                {
                    RSLog.v(TAG, "message ENABLE_LIKE_DISLIKE_BUTTONS");
                    String radioName = "";

                    if (mPlayer != null && mPlayer.getCurrentEntry() != null &&
                            mPlayer.getCurrentMedia() instanceof Radio)
                        radioName = mPlayer.getCurrentEntry().title;
                    else if (CommonData.getCurrentRadio() != null)
                        radioName = CommonData.getCurrentRadio().name;

                    // Stays 0 when any metadata part is missing, so the buttons are enabled unless
                    // 0 itself was recorded.
                    Integer hash = 0;
                    if (mCurrentMetaData != null)
                        if (mCurrentMetaData.artist != null)
                            if (mCurrentMetaData.title != null)
                                hash = radioName.hashCode() + mCurrentMetaData.artist.hashCode()
                                        + mCurrentMetaData.title.hashCode();

                    if (!mLikeDislike.contains(hash))
                    {
                        mLikeButton.setEnabled(true);
                        mDislikeButton.setEnabled(true);
                    }
                    else
                    {
                        mLikeButton.setEnabled(false);
                        mDislikeButton.setEnabled(false);
                    }
                }
                break;

                // Enables sharing only once artist and title are known; nothing here disables them
                // again, that happens in listenToRadio on a radio change.
                case ENABLE_FACEBOOK_TWITTER_BUTTONS:
                {
                    RSLog.v(TAG, "message ENABLE_FACEBOOK_TWITTER_BUTTONS");
                    if (mCurrentMetaData != null)
                        if (mCurrentMetaData.artist != null)
                            if (mCurrentMetaData.title != null)
                            {
                                mFacebookButton.setEnabled(true);
                                mTwitterButton.setEnabled(true);
                            }
                }
                break;

                // SHOW_UPDATE and ERROR_UPDATE both toast msg.obj; they exist so Facebook dialog
                // callbacks can report results on the main thread.
                case SHOW_UPDATE:
                {
                    Toast.makeText(mContext, "" + msg.obj, Toast.LENGTH_SHORT).show();
                }
                break;

                case ERROR_UPDATE:
                {
                    Toast.makeText(mContext, "" + msg.obj, Toast.LENGTH_SHORT).show();
                }
                break;

                case SET_IMAGE_LAST_RADIO:
                {
                    RSLog.v(TAG, "message SET_IMAGE_LAST_RADIO");
                    // mNRJService is set in onCreate, so this check only skips messages handled
                    // before onCreate finished starting the service.
                    if (mNRJService != null) {
                        if (CommonData.getRadios() != null && !CommonData.getRadios().isEmpty()) {
                            int lastRadioId = -1;
                            SharedPreferences settings = getSharedPreferences(FILENAME_PREFS_NAME, 0);
                            if (settings != null) {
                                // The stored id is looked up with getRadioById; with no stored id
                                // the first radio of the list is shown instead.
                                lastRadioId = settings.getInt("lastRadio", NO_RADIO_TO_LAUNCH);
                            }

                            Radio aRadio;
                            if (lastRadioId != NO_RADIO_TO_LAUNCH) {
                                aRadio = CommonData.getRadioById(lastRadioId);

                            } else {
                                aRadio = CommonData.getRadios().get(0);
                            }

                            // Shows the logo in the header and the background, applies the white
                            // veil and makes this radio the current one even though nothing plays
                            // yet; the header callback also caches the bitmap in CommonData.
                            if (aRadio != null) {
                                ImageLoader.getInstance().displayImage(aRadio.logoUrl, mHeaderRadioLogo, ImageUtil.getImageOptions(0),
                                        new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                CommonData.setCurrentRadioLogoBitmap(loadedImage);
                                            }
                                        });

                                ImageLoader.getInstance().displayImage(aRadio.logoUrl, mBackgroundRadioLogo, ImageUtil.getImageOptions(0));

                                CommonData.showVoileBlancOnRadioLogo(getParent(), aRadio, mVoileBlancOnRadioLogo);
                                CommonData.setCurrentRadio(aRadio);
                            }
                        }
                    }
                }
                break;

                case ON_CAM_STARTED:
                {
                    // onCamStarted sends this from its background thread so the interstitial is
                    // created on the main thread, after the runnable that loads the player values.
                    initAdInterstitiel();
                }
                break;

                case TEST_IF_SOMETHING_IS_PLAYING:
                {
                    RSLog.v(TAG_NRJPlayer, "message TEST_IF_SOMETHING_IS_PLAYING do the test:"+ testIfPlaying);

                    // Sent timeout seconds after a play request; if the radio still is not
                    // prepared and playing, the player is stopped and a loading error is shown.
                    // onError, onCompletion, playerException and the play button cancel it
                    // earlier.
                    if (testIfPlaying)
                    {
                        try {
                            if (mPlayer != null && mPlayer.getCurrentMedia() != null && mPlayer.getCurrentMedia() instanceof Radio) {
                                if (!mPlayer.isPrepared() || !mPlayer.isPlaying()) {
                                    RSLog.v(TAG_NRJPlayer, "is not prepared || is not playing");
                                    mPlayer.stop();
                                    mPlayer.setBuffering(false);
                                    refreshUI();

                                    AlertDialog.Builder alertbox = new AlertDialog.Builder(getParent());
                                    alertbox.setMessage(R.string.erreur_de_chargement);
                                    alertbox.setNeutralButton("OK", null);
                                    alertbox.show();
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if (AlarmActivity.alarmOn)
                    {
                        // When the check is disabled but an alarm rings, the alarm falls back to
                        // the jingle instead of staying silent.
                        playJingle();
                    }
                }
                break;
            }
        }
    };

    /**
     * Order matters: the splash is shown and mContext set before initUI and the background thread,
     * which both rely on them; configuration-dependent work (playback binding, ads, radio list)
     * starts only from onCamStarted.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        RSLog.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radios);

        (findViewById(R.id.relativelayout_splashscreen)).setVisibility(View.VISIBLE);

        // Must precede the background thread, which uses mContext through static helpers.
        mContext = this;

        initUI();

        try {
            // Stored in CommonData before starting, and kept in mNRJService, which later gates
            // SET_IMAGE_LAST_RADIO and the Facebook id lookup.
            mNRJService = new Intent(this, AppService.class);
            CommonData.setAppServiceIntent(mNRJService);
            startService(mNRJService);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loads the saved alarms first, then schedules or cancels them with the system alarm
        // manager.
        AlarmListActivity.loadAlarmFile(mContext);
        AlarmListActivity.setAndCancelAlarmsInManager(mContext);

        // Read once; initAdInterstitiel and the splash-hiding step use it later.
        mAlarmeId = getIntent().getIntExtra("alarmId", 0);

        // One receiver instance is registered three times, once per action, and a single
        // unregister in onDestroy removes all three.
        mPlayerControlsBroadcastReceiver = new PlayerControlsBroadcastReceiver();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        localBroadcastManager.registerReceiver(
                mPlayerControlsBroadcastReceiver,
                new IntentFilter(STOP_PLAYER_SERVICE));

        localBroadcastManager.registerReceiver(
                mPlayerControlsBroadcastReceiver,
                new IntentFilter(STOP_PLAYING));

        localBroadcastManager.registerReceiver(
                mPlayerControlsBroadcastReceiver,
                new IntentFilter(START_PLAYING));

        // These replace the field defaults, so they become null when the intent carries no
        // notification.
        this.pushNotificationMessage = getIntent().getStringExtra("notificationMessage");
        this.pushNotificationButton = getIntent().getStringExtra("notificationButton");

        // Network and configuration work runs off the main thread: onCamStarted binds playback and
        // prepares the start sequence, then onCamOpened fires tracking and loads the promotion.
        new Thread(new Runnable() {
            public void run() {
            	onCamStarted();
            	onCamOpened();
            }
        }).start();



    }

    /**
     * Re-arms everything onPause stopped: the ad drawer, the marquee, metadata polling, the player
     * display, and may launch a queued radio.
     */
    protected void onResume()
    {
        RSLog.v(TAG, "onResume");
        super.onResume();

        Resources res = getResources();

        // The ad drawer is shown everywhere except when the tablet and nrj flags are both true.
        if (!res.getBoolean(R.bool.is_tablet) || !res.getBoolean(R.bool.is_nrj))
        {
            (((AdSlidingDrawer) findViewById(R.id.ad_slidingdrawer))).displayAd();
        }

        // marquee
        mMetaDataTextView.setSelected(true);

        // Restarts metadata polling that onPause cancelled; before configuration exists the
        // instance is null and polling starts later from the splash step.
        if (CamHandlerService.getCamInstance(this) != null)
        {
            new Thread(launchMetaData).start();
        }

        refreshUI();

        // Re-displays the last radio's logo, which may have changed while another tab was shown.
        messageHandler.sendEmptyMessage(SET_IMAGE_LAST_RADIO);

        // In the French flavour, resuming with a bound but idle player queues the first radio, so
        // it starts below when the list is loaded; for example returning idle to this tab starts
        // the first listed radio.
        if (getResources().getBoolean(R.bool.is_france))
        {
        	if (mPlayer != null &&
        			!mPlayer.isPlaying() &&
        			CommonData.getRadios() != null &&
        			CommonData.getRadios().size() > 0)
        	{
        		ID_RADIO_PRG_LIVE_TO_LAUNCH = CommonData.getRadios().get(0).idProgLive;
        	
        	}
        }
        
        RSLog.e(TAG, "ID_RADIO_PRG_LIVE_TO_LAUNCH = " + ID_RADIO_PRG_LIVE_TO_LAUNCH);
        
        // A radio that is not in the list yet stays queued for the list's arrival.
        if (ID_RADIO_PRG_LIVE_TO_LAUNCH != NO_RADIO_TO_LAUNCH && CommonData.getRadioByIdProgLive(ID_RADIO_PRG_LIVE_TO_LAUNCH) != null)
        {
        	// launchRadio(int) does nothing while an alarm rings, yet the queue is cleared either
        	// way.
        	launchRadio(ID_RADIO_PRG_LIVE_TO_LAUNCH);
        	ID_RADIO_PRG_LIVE_TO_LAUNCH = NO_RADIO_TO_LAUNCH;
        }
        
 

        // Records a screen view named "Radio" through the app service.
        AppService.performNav(this, "Radio");
    }

    /**
     * Only stops future polls; a fetch thread that already started still finishes and may update
     * the playlist.
     */
    protected void onPause()
    {
        RSLog.v(TAG, "onPause");
        super.onPause();

        // marquee
        mMetaDataTextView.setSelected(false);

        mMetaDataHandler.removeCallbacks(launchMetaData);
    }

    /**
     * The Facebook interstitial is destroyed before super.onDestroy, and the receiver is
     * unregistered last.
     */
    protected void onDestroy()
    {
        RSLog.v(TAG, "onDestroy");

        if (mInterstitiel_Facebook != null)
        {
            mInterstitiel_Facebook.destroy();
            mInterstitiel_Facebook = null;
        }

        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerControlsBroadcastReceiver);
    }

    /**
     * Restores the streaming tag id saved under "tagID" by onSaveInstanceState.
     */
    protected void onRestoreInstanceState(Bundle state)
    {
        RSLog.v(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(state);
        streamingTagID = state.getString("tagID");

    }

    /**
     * Saves streamingTagID so it survives activity recreation.
     */
    protected void onSaveInstanceState(Bundle outState)
    {
        RSLog.v(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        outState.putString("tagID", streamingTagID);
    }

    // VOLUME Bar
    public void initVolumeBarSDK() {
        // Called only on tablets from onServiceConnected; the volume keys are routed to the music
        // stream on the parent activity.
        RSLog.v(TAG_NRJPlayer, "initVolumeBarSDK()");

        getParent().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (mPlayer.getMediaPlayer() != null) {
            RSLog.v(TAG, "initVolumeBarSDK()");
            // The shared VolumeControl is configured only when the service already has a media
            // player; otherwise the bar still gets its listener but no external volume changes
            // reach it.
            VolumeControl.sharedVolumeControl().configure(getParent(), mPlayer.getMediaPlayer());
            VolumeControl.sharedVolumeControl().addVolumeChangeListener(this);
            VolumeControl.sharedVolumeControl().startVolumeMonitor();
        }
        manageVolumeBar();

    }

    /**
     * Receives volume as a fraction between 0 and 1 and shows it as a percentage; for example 0.37
     * sets progress 37.
     */
    @Override
    public void volumeChanged(float f) {
        if (!volumeSeekBarBeingAdjusted) {
            mVolumeBar.setProgress((int) (f * 100));
            RSLog.v(TAG_NRJPlayer, "volumeChanged volume = " + (f * 100));
        }
    }

    /**
     * Maps the bar's 0 to 100 progress to a 0 to 1 volume; the start and stop tracking callbacks
     * bracket the drag so volumeChanged is ignored meanwhile.
     */
    public void manageVolumeBar() {

        RSLog.v(TAG_NRJPlayer, "manageVolumeBar()");
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                volumeSeekBarBeingAdjusted = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                volumeSeekBarBeingAdjusted = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume; setProgress calls from volumeChanged have
                // fromUser false and do not feed back.
                if (fromUser) {
                    RSLog.v(TAG, "onProgressChanged progress : " + (float) ((float) progress / 100.0) + " fromUser : " + String.valueOf(fromUser));
                    VolumeControl.sharedVolumeControl().setVolume((float) ((float) progress / 100.0));
                }
            }
        });
    }

    /**
     * Derives the play button, spinners and tablet launch image from the player's state, with
     * three radio states: playing, stopped (neither buffering nor loading) and otherwise waiting.
     * Nothing changes when the player is not bound yet.
     */
    public void refreshUI()
    {
        ImageView imgRadioLaunch = null;

        // The launch image exists only in the tablet layout and is found by resource name, so it
        // stays null on phones.
        if (CommonData.runOnTablet)
        {
            int id = getResources().getIdentifier("imageview_radio_launch", "id", getApplicationInfo().packageName);
            imgRadioLaunch = (ImageView) findViewById(id);
        }

        if (mPlayer != null)
        {
            Object currentMedia = mPlayer.getCurrentMedia();
            // if playing something

            if (currentMedia != null)
            {
                // if playing a radio
                if (currentMedia instanceof Radio)
                {
                    // playing
                    if (mPlayer.isPlaying())
                    {
                        RSLog.v(TAG_NRJPlayer, "refreshUI isPlaying " + mPlayer.toString());
                        mPlayButton.setImageResource(R.drawable.btn_player_pause);
                        mPlayButton.setClickable(true);
                        mBufferProgressBar.setVisibility(View.INVISIBLE);

                        if (imgRadioLaunch != null) imgRadioLaunch.setVisibility(View.INVISIBLE);

                        if (!CommonData.runOnTablet)
                        {
                            // Phones only: the second spinner reflects the AAC decoder's own
                            // state, visible only while it reports BUFFERING_WHILE_PLAYING.
                            if (mPlayer.getMediaPlayerAAC().playerState != MediaPlayerAAC.PlayerState.STOPPED)
                            {
                                if (mPlayer.getMediaPlayerAAC().playerState == MediaPlayerAAC.PlayerState.BUFFERING_WHILE_PLAYING)
                                    mBufferWhilePlayingProgressBar.setVisibility(View.VISIBLE);
                                else
                                    mBufferWhilePlayingProgressBar.setVisibility(View.INVISIBLE);
                            }
                            else

                                mBufferWhilePlayingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    // stopped
                    else if (!mPlayer.isBuffering() && !mPlayer.isLoading())
                    {
                        RSLog.v(TAG_NRJPlayer, "refreshUI player stopped " + mPlayer.toString());
                        mPlayButton.setImageResource(R.drawable.btn_player_launch);
                        mPlayButton.setClickable(true);
                        mBufferProgressBar.setVisibility(View.INVISIBLE);

                        if (imgRadioLaunch != null) imgRadioLaunch.setVisibility(View.VISIBLE);

                        if (!CommonData.runOnTablet)
                        {
                            mBufferWhilePlayingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    // buffering
                    else
                    {
                        // Covers both the debounce wait (loading) and the stream start
                        // (buffering): the button is hidden or shows pause, cannot be clicked, and
                        // the main spinner shows.
                        RSLog.v(TAG_NRJPlayer, "refreshUI isBuffering (" + mPlayer.isBuffering() + ") or isLoading (" + mPlayer.isLoading() + ") " + mPlayer.toString());

                        if (CommonData.runOnTablet)
                        {
                            mPlayButton.setImageResource(R.drawable.btn_player_pause);
                            imgRadioLaunch.setVisibility(View.INVISIBLE);
                        }
                        else
                            mPlayButton.setImageDrawable(null);

                        mPlayButton.setClickable(false);
                        mBufferProgressBar.setVisibility(View.VISIBLE);

                        if (!CommonData.runOnTablet)
                        {
                            mBufferWhilePlayingProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // not playing a radio
                else
                {
                    // Another kind of media, such as the alarm jingle or an episode, owns the
                    // player: the radio controls show the launch state.
                    RSLog.v(TAG, "refreshUI not playing a radio");
                    mPlayButton.setImageResource(R.drawable.btn_player_launch);
                    mBufferProgressBar.setVisibility(View.INVISIBLE);
                    mPlayButton.setClickable(true);
                    if (imgRadioLaunch != null) imgRadioLaunch.setVisibility(View.VISIBLE);

                    if (!CommonData.runOnTablet)
                        mBufferWhilePlayingProgressBar.setVisibility(View.INVISIBLE);
                }

            }

            // not playing anything
            else
            {
                RSLog.v(TAG, "refreshUI not playing anything");
                mPlayButton.setImageResource(R.drawable.btn_player_launch);
                mBufferProgressBar.setVisibility(View.INVISIBLE);
                mPlayButton.setClickable(true);
                if (imgRadioLaunch != null) imgRadioLaunch.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Alarm launches skip ads entirely. Otherwise AdServerUtil decides the provider; the no-ad
     * branch starts banners and the list load directly, while the provider branches leave both to
     * their callbacks or to their own fallback.
     */
    private void initAdInterstitiel()
    {
        if (mAlarmeId == 0)
        {
            AdServerUtil.Interstitiel interstitiel = AdServerUtil.whichInterstitiel(this);

            if (interstitiel == AdServerUtil.Interstitiel.Facebook)
            {
                RSLog.v(TAG, "initAdInterstitiel - Switch to FacebookAd");
                initAdInterstitiel_Facebook();
            }
            else if (interstitiel == AdServerUtil.Interstitiel.AdShift)
            {
                RSLog.v(TAG, "initAdInterstitiel - Switch to AdShift");
                initAdInterstitiel_AdShift();
            }
            else if (interstitiel == AdServerUtil.Interstitiel.Ogury)
            {
                RSLog.v(TAG, "initAdInterstitiel - Switch to Ogury");
                initAdInterstitiel_Ogury();
            }
            else
            {
                RSLog.v(TAG, "initAdInterstitiel - No interstitiel");

                try {
                    AdServerUtil.startBanners();
                }
                catch (Exception e)
                {
                    RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                }

                new Thread(setRadiosList).start();
            }
        }
        else
        {
            RSLog.v(TAG, "initAdInterstitiel - Application Start after Alarm - No interstitiel");

            try
            {
                AdServerUtil.startBanners();
            }
            catch (Exception e)
            {
                RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
            }

            new Thread(setRadiosList).start();
        }
    }

    /**
     * Any previous ad is destroyed first. Without a key the banners and the list load start at
     * once; with a key the ad loads asynchronously and its listener decides.
     */
    private void initAdInterstitiel_Facebook()
    {
        RSLog.v(TAG, "FacebookAd - initAdInterstitiel");

        if (mInterstitiel_Facebook != null)
        {
            RSLog.v(TAG, "FacebookAd - initAdInterstitiel - clean Intersticiel");
            mInterstitiel_Facebook.destroy();
            mInterstitiel_Facebook = null;
        }

        String fbIntersticielKey = AdServerUtil.getFacebookAdInterstitialKey(this);

        if (fbIntersticielKey == null)
        {
            RSLog.v(TAG, "FacebookAd - key is empty");

            try
            {
                AdServerUtil.startBanners();
            }
            catch (Exception e)
            {
                RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
            }

            new Thread(setRadiosList).start();
        }
        else
        {
            mInterstitiel_Facebook = new InterstitialAd(this, fbIntersticielKey);
            RSLog.v(TAG, "FacebookAd - InterstitialAd key=" + fbIntersticielKey);

            // The list loads in parallel with a shown ad; whichever finishes last hides the
            // splash: RADIOS_LOGOS_READY if the ad is gone, else onInterstitialDismissed if the
            // list is ready.
            mInterstitiel_Facebook.setAdListener(new InterstitialAdListener() {

                @Override
                public void onAdClicked(Ad ad) {
                    RSLog.v(TAG, "FacebookAd - onAdClicked");

                }

                // The flag is set before show so that a list finishing meanwhile does not hide the
                // splash under the ad.
                @Override
                public void onAdLoaded(Ad ad) {
                    RSLog.v(TAG, "FacebookAd - onAdLoaded");

                    isDisplayingInterstitiel = true;

                    mInterstitiel_Facebook.show();

                    // starts retrieving radios information
                    new Thread(setRadiosList).start();

                }

                // Any load failure clears the flag and proceeds without an ad; the code logs code
                // 1001 as the no-ad case, but both branches act the same.
                @Override
                public void onError(Ad ad, AdError error) {
                    isDisplayingInterstitiel = false;

                    if (error.getErrorCode() == 1001)
                    {
                        RSLog.v(TAG, "FacebookAd - noAd");

                        try
                        {
                            AdServerUtil.startBanners();
                        }
                        catch (Exception e)
                        {
                            RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                        }

                        new Thread(setRadiosList).start();
                    }
                    else
                    {
                        RSLog.v(TAG, "FacebookAd - onError");
                        RSLog.v(TAG, "Interstitial ad failed to load: " + error.getErrorCode() + " - " + error.getErrorMessage());

                        try
                        {
                            AdServerUtil.startBanners();
                        }
                        catch (Exception e)
                        {
                            RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                        }

                        new Thread(setRadiosList).start();
                    }
                }

                // If the list is not ready yet, RADIOS_LOGOS_READY will find the flag false and
                // hide the splash itself later.
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    RSLog.v(TAG, "FacebookAd - onInterstitialDismissed");

                    isDisplayingInterstitiel = false;

                    if (isAllRadioLogosReady)
                        messageHandler.sendEmptyMessage(HIDE_SPLASH_SHOW_TAB_BAR);

                    try
                    {
                        AdServerUtil.startBanners();
                    }
                    catch (Exception e)
                    {
                        RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                    }
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    RSLog.v(TAG, "FacebookAd - onInterstitialDisplayed");

                }

            });

            // Cache the ad
            mInterstitiel_Facebook.loadAd();

        }
    }

    /**
     * Asks the Presage SDK for an interstitial; both outcomes clear the way, start banners and
     * start the list load, and the found case also hides the splash when the list is ready.
     */
    private void initAdInterstitiel_Ogury()
    {
        RSLog.v(TAG, "Ogury - initAdInterstitiel");

        Presage.getInstance().adToServe("interstitial", new IADHanlder() {
            @Override
            public void onAdNotFound() {
                RSLog.v(TAG, "Ogury - onAdNotFound");

                try
                {
                    AdServerUtil.startBanners();
                }
                catch (Exception e)
                {
                    RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                }

                new Thread(setRadiosList).start();
            }

            @Override
            public void onAdFound() {
                RSLog.v(TAG, "Ogury - onAdFound");
                isDisplayingInterstitiel = false;

                if (isAllRadioLogosReady)
                    messageHandler.sendEmptyMessage(HIDE_SPLASH_SHOW_TAB_BAR);

                try
                {
                    AdServerUtil.startBanners();
                }
                catch (Exception e)
                {
                    RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                }

                new Thread(setRadiosList).start();
            }
        });
    }

    /**
     * Uses the Interstitiel view from the layout; AdServerUtil returns either null or an array of
     * key then sub-key.
     */
    private void initAdInterstitiel_AdShift()
    {
        RSLog.v(TAG, "AdShift - initAdInterstitiel");

        mInterstitiel_adShift = (Interstitiel) findViewById(R.id.Interstitiel);

        String[] key = AdServerUtil.getAdShiftInterstitialKeyAndSubKey(this);

        if (key == null)
        {
            RSLog.v(TAG, "AdShift - keys are empty");

            try
            {
                AdServerUtil.startBanners();
            }
            catch (Exception e)
            {
                RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
            }

            new Thread(setRadiosList).start();
        }
        else
        {
            String adshiftKey = key[0];
            String interstitielSubKey = key[1];

            RSLog.i(TAG, "AdShift - AdInterstitiel Application, key = " + adshiftKey + " , interstitielSubKey = " + interstitielSubKey);

            mInterstitiel_adShift.setCle(adshiftKey);
            mInterstitiel_adShift.setSousCle(interstitielSubKey);

            // Error and nothing-to-display fall back at once; WillAppear marks the ad as showing
            // and loads the list behind it; WillDisappear ends the ad and hides the splash if the
            // list is ready.
            mInterstitiel_adShift.setAdListener(new com.zenrevan.adshift.sdk.models.Ad.OnAdListener() {

                @Override
                public void onAdError() {
                    RSLog.v(TAG, "AdShift - InterstitielError");

                    try
                    {
                        AdServerUtil.startBanners();
                    }
                    catch (Exception e)
                    {
                        RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                    }

                    new Thread(setRadiosList).start();
                }

                @Override
                public void onAdNothingToDisplay() {
                    RSLog.v(TAG, "AdShift - InterstitielNothingToDisplay");

                    try
                    {
                        AdServerUtil.startBanners();
                    }
                    catch (Exception e)
                    {
                        RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                    }

                    new Thread(setRadiosList).start();
                }

                @Override
                public void onAdWillDisappear() {
                    RSLog.v(TAG, "AdShift - InterstitielWillDisappear");
                    isDisplayingInterstitiel = false;

                    if (isAllRadioLogosReady)
                        messageHandler.sendEmptyMessage(HIDE_SPLASH_SHOW_TAB_BAR);

                    try
                    {
                        AdServerUtil.startBanners();
                    }
                    catch (Exception e)
                    {
                        RSLog.e(TAG, "Error AdServerUtil.startBanners()", e);
                    }
                }

                @Override
                public void onAdWillAppear() {
                    RSLog.v(TAG, "AdShift - InterstitielWillAppear");
                    isDisplayingInterstitiel = true;

                    // starts retrieving radios information
                    new Thread(setRadiosList).start();
                }

            });

            // Starts the ad request; the listener above receives the outcome.
            mInterstitiel_adShift.launch();
        }
    }

    /**
     * Static so the splash step and other screens can trigger it. alarmOn is set before
     * listenToRadio, so a missing alarm or radio makes listenToRadio(null) play the jingle; for
     * example an unknown alarm id passes radio id 0, and if no radio has that id the jingle plays.
     */
    public static void fireAlarmWithId(int id) {
        RSLog.v(TAG, "fireAlarmWithId : " + id);

        try {
            if (id != 0) {
                Alarme alarme = CommonData.getAlarmById(id);

                Intent intent = new Intent(mContext, AlarmActivity.class);
                intent.putExtra("alarmId", id);
                ((RadiosActivity) mContext).startActivity(intent);

                AlarmActivity.alarmOn = true;
                RadiosActivity.listenToRadio(alarme == null ? 0 : alarme.radioId, false);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout click handler; opens AlarmActivity without an alarm id.
     */
    public static void onClickButtonAlarm(View view)
    {
        RSLog.v(TAG, "onClickButtonAlarm");
        ((RadiosActivity) mContext).startActivity(new Intent(mContext, AlarmActivity.class));
    }

    /**
     * Plays the bundled raw resource "alarm_jingle" through an android.resource URI; the entry's
     * media is the string "jingle", which onClickButtonPlayPause checks to switch back to a radio.
     */
    private void playJingle()
    {
        int jingleAlarmId = getResources().getIdentifier("alarm_jingle", "raw", getPackageName());
        String uri = "android.resource://" + getPackageName() + "/" + jingleAlarmId;
        RSLog.v(TAG, "playJingle() uri (as a fake url) = " + uri);
        PlaylistEntry newMedia = new PlaylistEntry(0, 0, uri, "le reveil", false, "jingle", Radio.Format.MP3);

        try {
            // isStream is false for the local file; setCurrent marks the jingle as the current
            // entry after listen starts it.
            mPlayer.listen(newMedia.url, newMedia.title, newMedia.formatAudio, newMedia.isStream, false);
            mPlayer.setCurrent(newMedia);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true, so a fresh install reports a first launch until the splash step writes
     * false.
     */
    private boolean isFirstLaunch()
    {
        boolean isFirstLaunch = CommonData.getPreferences(mContext).getBoolean(EXTRA_ISFIRSTLAUNCH, true);
        RSLog.v(TAG, "isFirstLaunch ? : " + isFirstLaunch);

        return isFirstLaunch;
    }

    /**
     * Built on the parent activity because this one is embedded in a tab; "Activer" registers for
     * push, and a registration failure is only printed.
     */
    private void showNotificationActivationPopUp()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getParent());

        alert.setTitle("Notifications");
        alert.setMessage("Activez les notifications pour être tenu informé des dernières nouveautés.");

        alert.setPositiveButton("Activer", new DialogInterface.OnClickListener()
		{
			 public void onClick(DialogInterface dialog, int whichButton)
			 {
				 try {
					 PushHelper.register(mContext);
				 } catch (PushHelper.NotificationsNotAvailable e) {
					 e.printStackTrace();
				 }
			 }
		});

		alert.setNegativeButton("Désactiver", null);

		AlertDialog dialog = alert.create();
		dialog.show();
    }

    /**
     * Looks up the views, disables the controls that need the radio list or metadata, and picks
     * phone or tablet variants; it runs in onCreate before any service or configuration exists.
     */
    @SuppressLint("NewApi")
	private void initUI()
    {
        RSLog.v(TAG, "initUI");

        if (!CommonData.runOnTablet)
        {
            // favoris sliding drawer
            mFavorisTextViewTuto = 	(TextView) findViewById(R.id.textView_favoris_tuto);

            mFavorisSlidingDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.slidingDrawer);
            mFavorisSlidingDrawer.setMaskView(findViewById(R.id.slidingDrawer_mask));
            mFavorisGrid = (GridView) findViewById(R.id.gridView_favori);
            mFavorisButton = (ImageButton) findViewById(R.id.imageButton_favori);
            // Scrolling a long carousel smoothly to the top would be slow, so far positions first
            // jump to item 10; for example from item 500 the list jumps to 10 and then scrolls to
            // 0.
            mFavorisButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    int limit = 10;

                    if (mListViewCarrousel.getFirstVisiblePosition() > limit)
                        mListViewCarrousel.setSelection(limit);

                    mListViewCarrousel.smoothScrollToPosition(0);

                }
            });
        }

        // radio listview
        mListViewCarrousel = (ListView) findViewById(R.id.listview_radios);
        mListViewCarrousel.setOnItemClickListener(onItemClickListener);

        // setFriction exists from Honeycomb (API 11) on; older systems keep the default fling.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            mListViewCarrousel.setFriction(0.05f);
        }

        // version code
        String version = "Version ";
        try {
            ((TextView) findViewById(R.id.textview_application_version)).setText(version + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mCoverPicture = (ImageView) findViewById(R.id.imageview_cover_picture);
        mHeaderRadioLogo = (ImageView) findViewById(R.id.imageview_header_radio_logo);
        mBackgroundRadioLogo = (ImageView) findViewById(R.id.imageview_background_cover);
        mVoileBlancOnRadioLogo = (ImageView) findViewById(R.id.imageview_background_cover_white);

        // Buffering progress bar
        mBufferProgressBar = (ProgressBar) findViewById(R.id.progress_bar_buffer);
        mBufferProgressBar.setVisibility(View.INVISIBLE);

        if (!CommonData.runOnTablet)
        {
            // Buffering while playing progress bar
            mBufferWhilePlayingProgressBar = (ProgressBar) findViewById(R.id.progress_bar_radios_buffering_while_playing);

            mBufferWhilePlayingProgressBar.setVisibility(View.INVISIBLE);
        }

        // Play button
        mPlayButton = (ImageButton) findViewById(R.id.button_play_pause_radio);
        // Enabled again by the splash-hiding step.
        mPlayButton.setEnabled(false);

        // Metadata
        mMetaDataTextView = (TextView) findViewById(R.id.textview_metadata);
        mMetaDataTextView.setText("");


        // Like / Dislike / Facebook / Twitter
        mLikeButton = (ImageButton) findViewById(R.id.button_like);
        // Vote and share buttons stay disabled until metadata for a song arrives through
        // messageHandler.
        mLikeButton.setEnabled(false);
        mDislikeButton = (ImageButton) findViewById(R.id.button_dislike);
        mDislikeButton.setEnabled(false);
        mTwitterButton = (ImageButton) findViewById(R.id.button_twitter);
        mFacebookButton = (ImageButton) findViewById(R.id.button_facebook);
        mTwitterButton.setEnabled(false);
        mFacebookButton.setEnabled(false);

        // Open Graph runs only on phones; the two social layouts are swapped accordingly.
        openGraphEnabled = !CommonData.runOnTablet;

        if (openGraphEnabled)
        {
            ((RelativeLayout)findViewById(R.id.layout_social_no_opengraph)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(R.id.layout_social_opengraph)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((RelativeLayout)findViewById(R.id.layout_social_no_opengraph)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.layout_social_opengraph)).setVisibility(View.GONE);
        }


        // Alarm
        mAlarmButton = (ImageButton) findViewById(R.id.button_reveil);

        // The alarm button may be absent from some layouts.
        if (mAlarmButton != null)
            mAlarmButton.setEnabled(false);

        // The volume bar exists only in the tablet layout and is found by resource name;
        // manageVolumeBar needs it non-null.
        if (CommonData.runOnTablet)
        {
            int voluBarId = this.getResources().getIdentifier("seekbar_volbar", "id", this.getApplicationInfo().packageName);
            mVolumeBar = (SeekBar) findViewById(voluBarId);
        }

        // When nested in a main tab host, a click on the main host's first tab also returns the
        // inner host to its first tab.
        final TabActivity radioTab = (TabActivity) this.getParent();
        final TabActivity mainTab = (TabActivity) radioTab.getParent();

        if(mainTab!=null){
            mainTab.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RSLog.i(TAG, "onClick radioTab");

                    mainTab.getTabHost().setCurrentTab(0);
                    radioTab.getTabHost().setCurrentTab(0);
                }
            });
        }
    }

    /**
     * The three menu callbacks delegate to SharedMenu and fall back to the default only when
     * SharedMenu returns false.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        RSLog.v(TAG, "onCreateOptionsMenu");
        boolean result = SharedMenu.onCreateOptionsMenu(this, menu);
        return result ? result : super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        RSLog.v(TAG, "onPrepareOptionsMenu");
        boolean result = SharedMenu.onPrepareOptionsMenu(this, menu);
        return result ? result : super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        RSLog.v(TAG, "onOptionsItemSelected");
        boolean result = SharedMenu.onOptionsItemSelected(this, item);
        return result ? result : super.onOptionsItemSelected(item);
    }

    private void quitApplication()
    {
        RSLog.v(TAG, "quitApplication");

        // The playback service is stopped only if its intent was stored by onCamStarted. It is also
        // let go of, with the player callbacks still to come, so that nothing reaches it afterwards
        // and a new launch binds a new one.
        if (CommonData.getPlaybackServiceIntent() != null)
        {
            getApplicationContext().unbindService(mPlaybackConnection);
            if (mPlayer != null)
                mPlayer.getMediaPlayerAAC().setOnPlayerCallback(null);
            stopService(CommonData.getPlaybackServiceIntent());
            mPlayer = null;
            CommonData.setPlayer(null);
        }

        // The app service is stopped and the activity finished in every case, after the optional
        // playback teardown above.
        stopService(mNRJService);
        finish();
    }

    /**
     * Deletes files in the app files directory whose name contains the pattern, except names
     * starting with "config"; for "radio_logo_", a file "radio_logo_3.png" goes and
     * "config_radio_logo" stays.
     */
    protected void purge(String pattern)
    {
        File dir = new File(mContext.getFilesDir().toString());
        String[] children = dir.list();

        if (children.length > 0){
            for (String file: children){
                if (!file.startsWith("config") && file.contains(pattern)){
                    File tobedeleted = new File(mContext.getFilesDir().toString()+"/"+file);
                    tobedeleted.delete();
                }
            }

        }
    }

    /**
     * Only in flavours whose app name contains "Pléiades": the tapped position modulo the radio
     * count picks one of seven ad formats; for example with 10 radios, position 23 gives 3 and
     * launches the drift ad, while 7 to 9 launch nothing.
     */
    private void startPleiade(int position){
        //pleiade placard
        if (getString(R.string.app_name).contains("Pléiades")){
            int pos = position % CommonData.getRadios().size();
            if (pos == 0){
                MainTabActivity.launchInterstitielAd();
            }else
            if (pos == 1){
                MainTabActivity.launchCornerAd();
            }else
            if (pos == 2){
                MainTabActivity.launchCurtainAd();
            }else
            if (pos == 3){
                MainTabActivity.launchDriftAd();
            }else
            if (pos == 4){
                MainTabActivity.launchGateAd();
            }else
            if (pos == 5){
                MainTabActivity.launchScratchAd();
            }else
            if (pos == 6){
                MainTabActivity.launchSpotAd();
            }
        }
    }

    /**
     * Radios with an HLS URL are handed to an external player: the internal player stops and the
     * stall check is disabled. Otherwise a ringing alarm is stopped, and the radio is requested
     * unless it is already the current entry and playing or buffering.
     */
    protected void launchRadio(Radio radio)
    {
        RSLog.v(TAG_NRJPlayer, "launchRadio : " + radio.name + " with id = " + radio.idProgLive);

        if (radio.url_hls != null && !radio.url_hls.equals(""))
        {
            final String url = radio.url_hls;
            String type = "application/vnd.apple.mpegurl";

            CommonData.getPlayer().stop();
            testIfPlaying = false;

            // The MIME type lets the system offer an HLS-capable player; with no such app the
            // exception is only printed.
            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
            myIntent.setDataAndType(Uri.parse(url), type);
            try
            {
                startActivity(myIntent);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            boolean alreadyListening = false;
            if (mPlayer != null)
            {
                if (AlarmActivity.alarmOn)
                {
                    AlarmActivity.alarmOn = false;
                    mPlayer.stop();
                }
                // Entries created by listenToRadio use idProgLive as their id, which is why it is
                // compared with the radio's idProgLive.
                if (mPlayer.getCurrentEntry() != null)
                {
                    if (mPlayer.getCurrentEntry().id == radio.idProgLive)
                    {
                        RSLog.v(TAG_NRJPlayer, "launchRadio - already listening to : " + radio.name);
                        alreadyListening = true;
                    }
                }

                // Example: tapping the radio already playing does nothing, while tapping it after
                // it stopped restarts it.
                if (!alreadyListening || (alreadyListening && !mPlayer.isPlaying() && !mPlayer.isBuffering()))
                {
                    RSLog.v(TAG_NRJPlayer, "launchRadio - going to listen to : " + radio.name);

                    listenToRadio(radio, true);
                }
            }
        }
    }

    /**
     * Used for queued radios; it does nothing when the id is unknown or an alarm is ringing.
     */
    private void launchRadio(int idRadioProgLive) {
        Log.e(TAG, "launchRadio = "+idRadioProgLive);

        Radio radioToLaunch = CommonData.getRadioByIdProgLive(idRadioProgLive);

        if (radioToLaunch != null && AlarmActivity.alarmOn == false) {
            launchRadio(radioToLaunch);
        }
    }

    /**
     * Clears the label and cover both on screen and in CommonData, so other screens reading
     * CommonData stop showing the old song.
     */
    private void setBlankUIMetaDatas()
    {
        mMetaDataTextView.setText("");
        CommonData.setCurrentMetadataLabel(null);

        mCoverPicture.setImageDrawable(null);
        CommonData.setCurrentMetadataCoverBitmap(null);
    }

    /**
     * The binding uses flags 0, which does not create the service, so startService runs first;
     * both use the application context so they do not depend on this activity's lifetime.
     */
    public void attachToPlaybackService()
    {
        mPlaybackServiceIntent = new Intent(this, PlaybackService.class);

        mPlaybackConnection = new ServiceConnection() {
            // Also installs the AAC callbacks; the stream metadata listener is installed on phones
            // only and the volume bar on tablets only.
            public void onServiceConnected(ComponentName className, IBinder service) {
                RSLog.v(TAG_NRJPlayer, "attachToPlaybackService Connected");
                mPlayer = ((PlaybackService.ListenBinder) service).getService();
                CommonData.setPlayer(mPlayer);
                mPlayer.getMediaPlayerAAC().setOnPlayerCallback(aacPlayerCallback);

                if (!CommonData.runOnTablet)
                    mPlayer.getMediaPlayerAAC().setOnMetadataListener(mMetadataListener);
                else
                    RSLog.w(TAG_NRJPlayer, "metadata listener not set because metadata are not allowed to be retrieved");

                if (CommonData.runOnTablet)
                    initVolumeBarSDK();
            }

            // Only mPlayer is cleared; CommonData keeps its reference to the service.
            public void onServiceDisconnected(ComponentName className) {
                RSLog.v(TAG_NRJPlayer, "attachToPlaybackService Disconnected");
                mPlayer = null;
            }
        };

        getApplicationContext().startService(mPlaybackServiceIntent);
        getApplicationContext().bindService(mPlaybackServiceIntent, mPlaybackConnection, 0);
    }

    /**
     * "ERROR" is the configuration's not-found default; in that case the field defaults stay. For
     * example "  3000 " is trimmed and sets a 3000 ms debounce.
     */
    private void initPlayerValues()
    {
        String temp = ""+CamHandlerService.getCamInstance(this).get("player_interval_radio_selected", "ERROR");
        if (!temp.equals("ERROR"))
        {
            mCamPlayerIntervalRadioSelected = Integer.parseInt(temp.trim());
        }

        temp = ""+CamHandlerService.getCamInstance(this).get("adswizz_regex", "ERROR");
        if (!temp.equals("ERROR"))
        {
            mCamPlayerMetadataRegex = temp.trim();
        }

        RSLog.i(TAG_NRJPlayer, "PLAYER_INTERVAL_RADIO_SELECTED="+mCamPlayerIntervalRadioSelected);
        RSLog.i(TAG_NRJPlayer, "PLAYER_METADATA_REGEX="+mCamPlayerMetadataRegex);

    }

    /**
     * Static entry for alarms and other screens; it resolves the radio by id and lets the instance
     * method handle a null result.
     */
    public static void listenToRadio(int radioId, boolean playAd)
    {
        try {
            ((RadiosActivity)mContext).listenToRadio(CommonData.getRadioById(radioId), playAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the current radio, chooses the stream, posts the debounced play request, stops the old
     * stream, resets metadata on a radio change and saves the choice. A null radio falls back to
     * the jingle only during an alarm.
     */
    protected void listenToRadio(Radio radio, boolean playAd)
    {
        if (radio == null)
        {
            if (AlarmActivity.alarmOn)
            {
                playJingle();
                return;
            }

            RSLog.w(TAG_NRJPlayer, "listenToRadio but radio is null");
            return;
        }

        RSLog.v(TAG_NRJPlayer, "listenToRadio "+mPlayer);

        // Done before the player check, so the current radio changes even if the service is not
        // bound yet.
        CommonData.setCurrentRadio(radio);
        RSLog.i(TAG, "NEW CURRENT RADIO = " + radio.toString());

        if (mPlayer == null)
        {
            RSLog.v(TAG_NRJPlayer, "listenToRadio - player null");
            return;
        }

        // The activity receives the MP3 player callbacks of the service for this radio.
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);

        // The low-definition stream is the default; Wi-Fi selects the HD stream.
        String urlStream = radio.streamLD;

        try
        {
            // With no active network getActiveNetworkInfo returns null; the dereference then lands
            // in the catch, which plays the jingle during an alarm or shows the connection error
            // and stops the player.
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                RSLog.v(TAG, "we are on wifi, let's play HD !");
                urlStream = radio.streamHD;
            }
            else
            {
                RSLog.v(TAG, "we are on gsm, let's play LD !");
            }
        } catch (Exception e) {
            RSLog.w(TAG, "no network problem : " + e);
            if (AlarmActivity.alarmOn)
            {
                playJingle();
            }
            else
            {
                showConnectionErrorAlertBox();
                mPlayer.stop();
            }
            return;
        }

        // Both id fields carry idProgLive and the entry is a stream whose media is the Radio
        // object, which refreshUI and getActualRadioId test for.
        mRadioToListen = new PlaylistEntry(radio.idProgLive, radio.idProgLive, urlStream, radio.name, true, radio, radio.formatAudio);

        RSLog.v(TAG, "listenToSelectedRadio - going to listen to : " + mRadioToListen.title);

        try
        {
            // Sends an analytics page made of the "webradios" tag plus the radio's xtpage; missing
            // tags only print a stack trace.
            Hashtable<String, String> tags = AppService.getXitiTags().get("radio");
            AppService.performXiti(tags.get("webradios") + radio.xtpage, tags.get("xtn2"), false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Debounce: the previous request is cancelled, so tapping A then B within the interval
        // plays only B, mCamPlayerIntervalRadioSelected ms after B's tap.
        mUiHandler.removeCallbacks(mRunnableUserWantsToListenThisRadio);
        mRunnableUserWantsToListenThisRadio.set(mRadioToListen, playAd);
        mUiHandler.postDelayed(mRunnableUserWantsToListenThisRadio, mCamPlayerIntervalRadioSelected);

        if (mPlayer.isPlaying() || mPlayer.isBuffering()) mPlayer.stop();

        // currentPlaylistId is the radio whose playlist was last fetched; switching radio clears
        // the old song's label, cover, playlists and disables voting and sharing.
        if (CommonData.getCurrentRadio().idProgLive != currentPlaylistId)
        {
            setBlankUIMetaDatas();
            CommonData.resetPlaylists();
            mLikeButton.setEnabled(false);
            mDislikeButton.setEnabled(false);
            mFacebookButton.setEnabled(false);
            mTwitterButton.setEnabled(false);
        }

        mPlayer.setCurrent(mRadioToListen);

        // Loading true with buffering false makes refreshUI show the waiting state until
        // RunnableMedia flips it to buffering.
        mPlayer.setBuffering(false);
        mPlayer.setLoading(true);
        ImageLoader.getInstance().displayImage(radio.logoUrl, mHeaderRadioLogo, ImageUtil.getImageOptions(0),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        CommonData.setCurrentRadioLogoBitmap(loadedImage);
                    }
                });

        ImageLoader.getInstance().displayImage(radio.logoUrl, mBackgroundRadioLogo, ImageUtil.getImageOptions(0));

        CommonData.showVoileBlancOnRadioLogo(this, radio, mVoileBlancOnRadioLogo);

        // The radio is remembered by idProgLive for the next launch and for the play button
        // fallback.
        SharedPreferences settings = getSharedPreferences(FILENAME_PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastRadio", radio.idProgLive);

        editor.commit();

        refreshUI();
    }

    private void showConnectionErrorAlertBox()
    {
        RSLog.v(TAG, "showConnectionErrorAlertBox");
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getParent());

        alertbox.setMessage("Connexion impossible, veuillez vérifier votre connexion");

        // OK resets the buffering flag and redraws, since the stream was never started.
        alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mPlayer.setBuffering(false);
                refreshUI();
            }
        });

        alertbox.show();
    }

    /**
     * Back never leaves directly: it asks for confirmation and reports the key as handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        RSLog.v(TAG, "onKeyDown");

        boolean z;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            RSLog.v(TAG, "onKeyDown - BACK");
            showQuitApplicationAlertBox();
            z = true;
        }
        else
        {
            z = super.onKeyDown(keyCode, event);
        }

        return z;
    }

    private void showQuitApplicationAlertBox()
    {
        RSLog.v(TAG, "showQuitApplicationAlertBox");
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getParent());

        alertbox.setMessage("Voulez vous quitter l'application ?");

        alertbox.setPositiveButton("Quitter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                quitApplication();
            }
        });

        alertbox.setNegativeButton("Annuler", null);

        alertbox.show();
    }

    // Preloads every radio logo into the image cache
    protected void downloadRadioLogos()
    {
        // Runs on the main thread from DOWNLOAD_RADIO_LOGOS; each logo is requested with a null
        // listener so it only fills the image caches.
        RSLog.v(TAG, "downloadRadioLogos()");
        List<Radio> radios = CommonData.getRadios();

        DisplayImageOptions options = ImageUtil.getImageOptions(R.drawable.artists_default_picto);
        for (Radio radio : radios)
        {
            ImageLoader.getInstance().loadImage(radio.logoUrl, options, null);
        }
        RSLog.v(TAG, "downloadRadioLogos() - done");
    }

    /**
     * Metadata poll: each run fetches the playlist index on a new thread and reschedules itself on
     * mMetaDataHandler after "delayRetryMetadata" seconds, for example 30 gives 30000 ms. Removing
     * callbacks first keeps at most one pending run.
     */
    Runnable launchMetaData = new Runnable()
    {
        public void run()
        {
            new Thread(new Runnable() {
                public void run() {
                    // Captured before the download, so the result is applied to the radio that was
                    // current when the poll began.
                    int radioId = getActualRadioId();
                    try {
                        // The index is decoded as ISO8859-1; a body that is not JSON is logged and
                        // skipped until the next poll.
                        String playlists = webtools.DownloadWithEncoding(CamHandlerService.getCamInstance(RadiosActivity.this).get("url_metadata_playlist", "ERROR"),
                                "ISO8859-1");

                        JSONObject jObject = null;

                        try{
                            jObject = new JSONObject(playlists);
                        }catch(Exception e){
                            RSLog.v(TAG, "Bad flow... try again");
                        }

                        if (jObject != null) {
                            JSONArray playlistsJSONArray = jObject.optJSONArray("tms");

                            // CommonData decides from the "tms" array whether this radio's
                            // playlist changed; only then is the detailed list fetched.
                            boolean update = CommonData.setPlayLists(radioId,
                                    currentPlaylistId,
                                    overrideMetaDataSystem,
                                    playlistsJSONArray);

                            if (update) {
                                updatePlayList(radioId);
                            }
                        }

                    } catch (Exception e) {
                        RSLog.e(TAG, "Error download metadata", e);
                    }
                }
            }).start();

            // Runs whether it was posted or started with new Thread, so either way the next poll
            // lands on mMetaDataHandler.
            mMetaDataHandler.removeCallbacks(launchMetaData);
            mMetaDataHandler.postDelayed(launchMetaData, Integer.valueOf(""+CamHandlerService.getCamInstance(RadiosActivity.this).get("delayRetryMetadata", "ERROR"))*1000);
        }
    };

    /**
     * Radio id whose detailed playlist was fetched last, compared in listenToRadio to detect a
     * radio change.
     */
    private int currentPlaylistId = 0;
    /**
     * True when the playlist's "media_mask" is non-zero; in-stream titles are then ignored by
     * synchroniseOnIcyMetaData.
     */
    private boolean overrideMetaDataSystem = false;
    /**
     * ids of the last track posted to Open Graph, "-1" before any post; non-like posts for the
     * same ids are skipped.
     */
    private String mOpengraphLastIdTrackPublished = "-1";
    /**
     * True while a Graph post is in flight, blocking a second post until OpengraphPostListener
     * clears it.
     */
    private boolean mOpengraphIsPublishing = false;
    /**
     * Recomputed on every publishOnOpenGraph call.
     */
    private boolean mOpengraphCanPublish = true;

    /**
     * Runs on a worker thread. It records the radio as currentPlaylistId, downloads "url_metadata"
     * plus the radio id, turns each "itms" entry into a MetaData, stores the list in the radio's
     * playlist and shows the entry with id 0.
     */
    public void updatePlayList(int radioId) {
        try {
            currentPlaylistId = radioId;
            String url = CamHandlerService.getCamInstance(this).get("url_metadata", "ERROR");

            String playlists = webtools.DownloadWithEncoding(url + radioId, "ISO8859-1");

            JSONObject jObject = null;

            try {
                jObject = new JSONObject(playlists);
            } catch (Exception e) {
                RSLog.v(TAG, "Bad flow... try again");
            }

            JSONArray metaDatasJSONArray = jObject.optJSONArray("itms");

            // Any non-zero mask switches to playlist-only mode; for example 0 keeps stream-tag
            // synchronisation active.
            overrideMetaDataSystem = jObject.getInt("media_mask") != 0;

            List<MetaData> metaDatasArray = new ArrayList<MetaData>();

            // Cover URLs are the current radio's base songs URL followed by the entry's "cov"
            // value.
            String base_url_jaquette = getBaseSongsUrl();

            for (int i = 0; i < metaDatasJSONArray.length(); i++) {
                if (!metaDatasJSONArray.isNull(i)) {
                    MetaData aMetaData = new MetaData();

                    JSONObject aMetaDataJSON = metaDatasJSONArray.getJSONObject(i);

                    // The "sg" value is the track id that stream titles are matched against; ids
                    // is the same text and identifies the track for Open Graph.
                    aMetaData.idTrack=aMetaDataJSON.optString("sg");
                    aMetaData.ids = new StringBuilder("").append(aMetaData.idTrack).toString();

                    aMetaData.id = aMetaDataJSON.optInt("id");
                    aMetaData.title = aMetaDataJSON.optString("tit");
                    aMetaData.urliTunes = aMetaDataJSON.optString("itn");
                    aMetaData.artist = aMetaDataJSON.optString("art");
                    aMetaData.pictureURL = new StringBuilder("").append(base_url_jaquette).append(aMetaDataJSON.optString("cov")).toString();
                    aMetaData.time = aMetaDataJSON.optInt("t_ofs");
                    aMetaData.duration = aMetaDataJSON.optInt("t_dur");

                    // Entries with a negative id are dropped; for ids -1, 0 and 1 only 0 and 1 are
                    // kept.
                    if (aMetaData.id >= 0) {
                        metaDatasArray.add(aMetaData);
                    }
                }
            }

            CommonData.getActualPlayList(radioId).items = metaDatasArray;

            // Cancels UpdateMetaDataUI posts still waiting from an older playlist before posting
            // the new one.
            mMetaDataHandler.removeCallbacksAndMessages(tagUI);

            // shows the first item with id 0
            for (MetaData metaData : metaDatasArray)
            {
                if (metaData.id == 0)
                {
                    // Uptime 0 is already past, so the update runs as soon as the handler gets to
                    // it.
                    mMetaDataHandler.postAtTime(new UpdateMetaDataUI(metaData), tagUI, 0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches an in-stream title against the playlist's track ids. A match shows that song; no
     * match triggers a fresh playlist download on a new thread. Does nothing in playlist-only mode
     * or before a playlist exists.
     */
    public void synchroniseOnIcyMetaData(final String item) {
        if (!overrideMetaDataSystem) {
            PlayList activePlayList = CommonData.getActualPlayList(getActualRadioId());
            if (activePlayList != null && activePlayList.items != null) {
                List<MetaData> metaDatasArray = activePlayList.items;
                // Locks the list object while scanning it; updatePlayList replaces the list rather
                // than editing it.
                synchronized (metaDatasArray) {
                    int matchCount = 0;
                    for (MetaData metaData : metaDatasArray) {
                        if (metaData.idTrack.equals(item)) {
                            mMetaDataHandler.postAtTime(new UpdateMetaDataUI(metaData), tagUI, 0);
                            return;
                        }
                    }
                    if (matchCount == 0) {
                        new Thread(new Runnable() {
                            public void run() {
                                updatePlayList(getActualRadioId());
                            }
                        }).start();
                    }
                }
            }
        }
    }

    /**
     * Prefers the radio in the player when a radio is playing, else CommonData's current radio,
     * else 0.
     */
    private int getActualRadioId(){
        int radioId = 0;

        if (mPlayer != null && mPlayer.getCurrentEntry() != null &&
                mPlayer.getCurrentMedia() != null && mPlayer.getCurrentMedia() instanceof Radio)
            radioId = mPlayer.getCurrentEntry().idProgLive;
        else if (CommonData.getCurrentRadio() != null)
            radioId = CommonData.getCurrentRadio().idProgLive;

        return radioId;
    }

    /**
     * Empty when there is no current radio, so cover URLs then hold only the "cov" part.
     */
    private String getBaseSongsUrl(){
        String basesongsurl = "";

        if (CommonData.getCurrentRadio() != null)
            basesongsurl = CommonData.getCurrentRadio().baseSongsUrl;

        return basesongsurl;
    }

    /**
     * True when the title contains any comma-separated value of "metaFilterTitle"; for example
     * filters "ab,cd" match the title "xcdx".
     */
    private boolean filteredMetaData(MetaData metaData){
        boolean matchFilter = false;

        String filters = "";

        if (CamHandlerService.getCamInstance(this) != null)
        {
            filters = CamHandlerService.getCamInstance(this).get("metaFilterTitle", "ERROR");
            RSLog.v(TAG, "filters : " + filters);
        }

        // Without a configuration instance the list is one empty string, which every non-null
        // title contains.
        String filtersArr[] = filters.split(",");

        for(String filter:filtersArr){
            if ( (metaData.title != null) && (metaData.title.contains(filter)) ) {
                matchFilter = true;
                break;
            }
        }

        return matchFilter;
    }

    //SETTING CAROUSEL RADIOS
    protected void setRadiosAdapters()
    {
        // Builds the carousel as an infinite list and scrolls near its middle; for example 1000
        // rows and 7 radios give 500 - 500 % 7 - 1 = 496. Zero radios throw on the modulo and the
        // list keeps its default position.
        RSLog.v(TAG, "setRadiosAdapters() (NRJCore)");

        mAdapterCarrousel = new RadiosAdapter(mContext);
        mAdapterCarrousel.isInifinite(true);
        mListViewCarrousel.setAdapter(mAdapterCarrousel);

        try {
            int listViewLength = mAdapterCarrousel.getCount();
            int nbRadios = mAdapterCarrousel.getNbRadios();

            int listViewMiddle = listViewLength / 2;

            mListViewCarrousel.setSelection((listViewLength / 2) - (listViewMiddle % nbRadios) - 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three cases: the alarm jingle switches back to the current radio, an episode switches to the
     * last radio or the first one, and a radio toggles between stop and play. A pending stall
     * check is cancelled first in the toggle case.
     */
    public void onClickButtonPlayPause(View view)
    {

        if (mPlayer == null)
        {
            RSLog.v(TAG, "onClickButtonPlayPause but player not launched (because mPlayer==null)");
        }
        else
        {
            RSLog.v(TAG_NRJPlayer, "/////-- onClickButtonPlayPause clicked --///// " +mPlayer.toString());

            // The jingle's entry holds the string "jingle" as its media; clearing alarmOn ends the
            // alarm mode before the radio starts.
            if (mPlayer.getCurrentMedia() instanceof String &&
                    ((String)mPlayer.getCurrentEntry().currentMedia).equalsIgnoreCase("jingle"))
            {
                AlarmActivity.alarmOn = false;
                listenToRadio(CommonData.getCurrentRadio(), true);
            }
            else if (mPlayer.getCurrentMedia() instanceof ParsableEpisode)
            {
                // Falls back to the first radio when nothing was saved or the saved id no longer
                // exists.
                int id = NO_RADIO_TO_LAUNCH;
                SharedPreferences settings = getSharedPreferences(FILENAME_PREFS_NAME, 0);
                if (settings != null)
                    id = settings.getInt("lastRadio", NO_RADIO_TO_LAUNCH);

                Radio aRadio = null;

                if (id != NO_RADIO_TO_LAUNCH)
                {
                    aRadio = CommonData.getRadioById(id);
                    if (aRadio != null)
                        listenToRadio(aRadio, true);
                }

                if (id == NO_RADIO_TO_LAUNCH || aRadio == null)
                    listenToRadio(CommonData.getRadios().get(0), true);
            }
            else
            {
                // Cancelling here stops a pending stall check from reporting an error after a user
                // stop.
                messageHandler.removeMessages(TEST_IF_SOMETHING_IS_PLAYING);

                if (mPlayer.isPlaying())
                {
                    mPlayer.stop();
                    refreshUI();
                }
                else
                {
                    RSLog.v(TAG, "is NOT Playing");

                    // Starting playback is also a chance to post the current song to Open Graph;
                    // publishOnOpenGraph still requires a playing player.
                    if (openGraphEnabled)
                    {
                        publishOnOpenGraph();
                    }

                    // Replays the radio of the current entry; with no entry at all, the saved last
                    // radio or the first one is used.
                    if (mPlayer.getCurrentEntry() != null)
                    {
                        if (mPlayer.getCurrentEntry().currentMedia instanceof Radio)
                        {
                            listenToRadio((Radio) mPlayer.getCurrentEntry().currentMedia, true);
                        }
                    }
                    else
                    {
                        int id = RadiosActivity.NO_RADIO_TO_LAUNCH;
                        SharedPreferences settings = getSharedPreferences(RadiosActivity.FILENAME_PREFS_NAME, 0);
                        if (settings != null)
                            id = settings.getInt("lastRadio", RadiosActivity.NO_RADIO_TO_LAUNCH);

                        Radio aRadio = null;

                        if (id != RadiosActivity.NO_RADIO_TO_LAUNCH)
                        {
                            aRadio = CommonData.getRadioById(id);
                            if (aRadio != null)
                                listenToRadio(aRadio, true);
                        }

                        if (id == RadiosActivity.NO_RADIO_TO_LAUNCH || aRadio == null)
                            listenToRadio(CommonData.getRadios().get(0), true);
                    }
                }
            }
        }
    }

    /**
     * Records a vote for the current song: the like or dislike is read from the view tag, likes
     * are also posted to Open Graph, the song hash is stored, and an event keyed "artist - title"
     * goes to the configuration service.
     */
    public void onClickButtonLikeDislike(View view) {
        RSLog.i(TAG, "onClick onClickButtonLikeDislike");

        // The thank-you dialog disables both buttons when dismissed.
        showDidVoteAlertbox();

        // initialize vars
        String radioName = "";

        if (mPlayer != null && mPlayer.getCurrentEntry() != null &&
                mPlayer.getCurrentMedia() instanceof Radio)
            radioName = mPlayer.getCurrentEntry().title;
        else
        {
            radioName = CommonData.getCurrentRadio().name;
        }

        int vote;
        // Any tag other than "like", ignoring case, counts as a dislike.
        if ( ((String) view.getTag()).equalsIgnoreCase("like") ) {
            vote = 1;
        }
        else {
            vote = -1;
        }

        if (vote == 1) publishOnOpenGraph(true);

        String key = mCurrentMetaData.artist + " - " + mCurrentMetaData.title;
        // Stored with the same formula as ENABLE_LIKE_DISLIKE_BUTTONS so later updates see this
        // song as voted.
        mLikeDislike.add(radioName.hashCode() + mCurrentMetaData.artist.hashCode() + mCurrentMetaData.title.hashCode());


        try {
            if (vote == 1) {
                RSLog.i(TAG, "song - like");
                CamHandlerService.getCamInstance(this).addEvent("like", key);
            } else {
                RSLog.i(TAG, "song - unlike");
                CamHandlerService.getCamInstance(this).addEvent("dislike", key);
            }

        } catch (InvalidElementException e) {
            e.printStackTrace();
        }
    }


    /**
     * Built on the parent activity; only its OK button disables voting.
     */
    private void showDidVoteAlertbox() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getParent());

        alertbox.setMessage("Merci, votre vote a été pris en compte.");

        alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mLikeButton.setEnabled(false);
                mDislikeButton.setEnabled(false);
            }
        });

        alertbox.show();
    }

    /**
     * Static accessor for the Facebook client shared with other screens; null until a share or
     * Open Graph initialisation creates it.
     */
    public static Facebook getFacebook()
    {
        return mFacebook;
    }

    /**
     * Share button: locks phones to portrait, creates the Facebook client on first use from the
     * configured "fb_id" and restores a saved session, then publishes at once or logs in with
     * basic permissions first.
     */
    public void onClickButtonFacebook(View view)
    {
        RSLog.i(TAG, "onClick onClickButtonFacebook");

        if (!CommonData.runOnTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (mFacebook == null || mAsyncRunner == null)
        {
            RSLog.v(TAG, "mFacebook or mAsynRunner was null => initialization");

            String facebookId = "";
            if (mNRJService != null && CamHandlerService.getCamInstance(this) != null) {
                facebookId = CamHandlerService.getCamInstance(this).get("fb_id", "ERROR");
            }
            RSLog.i(TAG, "facebook id : "+facebookId);

            mFacebook = new Facebook(facebookId);
            mAsyncRunner = new AsyncFacebookRunner(mFacebook);

            // restore session if one exists
            SessionStore.restore(mFacebook, getApplicationContext());
        }

        // publish directly if already logged in

        if (mFacebook.isSessionValid())
        {
            facebookSimplePublish();
        } else {
            mFacebook.authorize(this.getParent(), PERMISSIONS_BASIC, new FacebookSimpleLoginListener());
        }
    }

    /**
     * Publishes right after a successful basic login.
     */
    public class FacebookSimpleLoginListener extends BaseDialogListener {
        @Override
        public void onComplete(Bundle values) {
            facebookSimplePublish();
        }
    }

    /**
     * Opens the stream.publish dialog with an attachment whose link is the configured song URL
     * format plus "-" radio id "-" track ids; for example format F, radio 5, ids "123" give
     * "F-5-123". The name is the artist in upper case followed by the title.
     */
    private void facebookSimplePublish() {
        Bundle b = new Bundle();
        b.putString("message", "");

        String openGraphURLFormat = "" + CamHandlerService.getCamInstance(RadiosActivity.this).get("opengraph_url_song_format", "ERROR");
        openGraphURLFormat = openGraphURLFormat + "-" + CommonData.getCurrentRadio().idProgLive + "-" + mCurrentMetaData.ids;
        String description = mCurrentMetaData.artist.toUpperCase() + " " + mCurrentMetaData.title;

        b.putString("attachment", "{\"name\":\""+description+"\",\"href\":\""+openGraphURLFormat+"\",\"media\":" +
                "[{\"type\":\"image\",\""+
                "src\":\""+mCurrentMetaData.pictureURL+
                "\",\"href\":\""+openGraphURLFormat+"\"}]}");
        // Results come back in dialogListener on whichever thread the SDK uses.
        mFacebook.dialog(RadiosActivity.this.getParent(), "stream.publish", b, new dialogListener());
    }

    /**
     * Builds a tweet of a hashtag from the cleaned app name plus artist and title, trimmed to 140
     * characters, and sends it through TwitterClient with the configured consumer key and secret.
     */
    public void onClickButtonTwitter(View view)
    {
        // Get music data directly from metadata

        RSLog.i(TAG, "onClick onClickButtonTwitter");

        String description = mCurrentMetaData.artist.toUpperCase() + " " + mCurrentMetaData.title;

        // Double underscores from cleaning collapse to one in the hashtag.
        String twitterMessage = "#" + StringUtil.cleanString(getString(R.string.app_name)).replace("__", "_");
        twitterMessage += " " + description;

        // A 150-character text loses 10 + 3 characters and gains the three-character "[…]", ending
        // at exactly 140.
        if (twitterMessage.length() > 140)
        {
            int rm = twitterMessage.length() - 140;
            twitterMessage = twitterMessage.substring(0, twitterMessage.length() - (rm + 3));
            twitterMessage += "[" + '\u2026' + "]";
        }

        String msg = twitterMessage;

        String twitterConsumerKey = CamHandlerService.getCamInstance(this).get("TWITTER_CONSUMER_KEY", "ERROR");
        String twitterConsumerSecret = CamHandlerService.getCamInstance(this).get("TWITTER_CONSUMER_SECRET", "ERROR");

        RSLog.v(TAG, "TWITTER_CONSUMER_KEY : " + twitterConsumerKey);
        RSLog.v(TAG, "TWITTER_CONSUMER_SECRET : [hidden]");

        TwitterClient tc = new TwitterClient(this.getParent(), twitterConsumerKey, twitterConsumerSecret);

        tc.doTweet(msg);
    }


    /**
     * Runs on the background thread from onCreate, once configuration is available. It binds
     * playback, parses the analytics tag tree, sets up Open Graph and player values on the main
     * thread, then asks messageHandler to start the interstitial.
     */
    public void onCamStarted()
    {
        RSLog.v(TAG, "onCamStarted");

        RSLog.d(TAG, "imei telephone : " + CamHandlerService.getCamInstance(this).get_idPhone());

        attachToPlaybackService();
        // The stored intent is what quitApplication checks before stopping the playback service.
        CommonData.setPlaybackServiceIntent(mPlaybackServiceIntent);

        String xitiJson = CamHandlerService.getCamInstance(this).get("xiti_json", "ERROR");

        Hashtable<String, Hashtable<String, String>>  xitision = new Hashtable<String, Hashtable<String,String>>();

        try
        {
            // The JSON is two levels deep, for example {"radio":{"webradios":"w","xtn2":"2"}}
            // becomes a table "radio" holding "webradios" and "xtn2"; a malformed value leaves the
            // table partly filled or empty.
            JSONObject xitijObject = new JSONObject(xitiJson);
            JSONArray level1Names = xitijObject.names();

            for (int i = 0; i < level1Names.length(); i++)
            {
                JSONObject level2Object = xitijObject.getJSONObject(level1Names.getString(i));
                JSONArray level2Names = level2Object.names();
                Hashtable<String, String> xitiLevel2 = new Hashtable<String, String>();

                for (int j = 0; j < level2Names.length(); j++)
                {
                    String key = level2Names.getString(j);
                    String value = level2Object.optString(level2Names.getString(j));
                    xitiLevel2.put(key, value);
                }

                xitision.put(level1Names.getString(i), xitiLevel2);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        AppService.setXitiTags(xitision);

        // The analytics layer is initialised with the configured subdomain and site, then its
        // pending hits are cleared.
        AppService.initXiti("" + CamHandlerService.getCamInstance(this).get("xiti_subdomain", "ERROR"), "" + CamHandlerService.getCamInstance(this).get("xiti_site", "ERROR"), this);
        AppService.clearHits();

        // demarrage de opengraph (hors tablette)
        runOnUiThread(new Runnable() {
            public void run() {
                if (openGraphEnabled) {
                    RSLog.v(TAG_OPENGRAPH, "//----- DEMARRAGE OPENGRAPH -----// (cf. onCamStarted())");
                    opengraphInitUI();
                    opengraphBehavior();
                    if (mFacebook == null || mAsyncRunner == null) {
                        opengraphInitFacebook();
                    }
                }
                initPlayerValues();
            }
        });

        // Posted after the runnable above, both on the main looper, so the player values are
        // loaded before the interstitial and list load begin.
        messageHandler.sendEmptyMessage(ON_CAM_STARTED);
    }

    /**
     * Runs on the same background thread after onCamStarted: it fires the configured measurement
     * URL, then asks the API for a promotion and stores its URL in CommonData.
     */
    public void onCamOpened() {
        RSLog.v(TAG, "onCamOpened");

        // MEDIAMETRIE
        try {
            if (!CamHandlerService.getCamInstance(this).get("url_mediametrie", "ERROR").equals("ERROR")) {
                webtools.Fire(""+CamHandlerService.getCamInstance(this).get("url_mediametrie", "ERROR"), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // PROMO
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("cmd", "list");

        // Stays 0 when "tag_app" is absent or not a number.
        int idClient = 0;

        if (CamHandlerService.getCamInstance(this) != null)
            try {
                if (!CamHandlerService.getCamInstance(this).get("tag_app", "ERROR").equals("ERROR")) {
                    try {
                        idClient = Integer.valueOf(CamHandlerService.getCamInstance(this).get("tag_app", "ERROR"));
                    } catch (ClassCastException cce) {
                        idClient = Integer.valueOf(CamHandlerService.getCamInstance(this).get("tag_app", "ERROR"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        params.put("idcl", String.valueOf(idClient));
        params.put("idcd", CamHandlerService.getCamInstance(this).get("content_id_promo", "281"));

        // The operating system filter sends 5 on tablets and 4 on phones.
        if (CommonData.runOnTablet)
            params.put("filter", "operatingsystem=select(5)");
        else
            params.put("filter", "operatingsystem=select(4)");

        try {
            String content = webtools.Download("" + CamHandlerService.getCamInstance(this).get("url_api", "http://api.radios.example/Api.ashx"), params);
            // The download helper returns text starting with "Exception" on failure, which is
            // skipped.
            if (!content.startsWith("Exception")) {
                String urlPromoWQ = content;
                JSONArray listArray = new JSONObject(urlPromoWQ).optJSONArray("list");

                if (listArray != null && listArray.length() > 0) {
                    String urlPromo = listArray.getJSONObject(0).getString("url_promotion");
                    RSLog.v(TAG, "promo : " + urlPromo);

                    // Only the first list entry counts, and a literal "null" URL leaves the
                    // promotion off.
                    if (!urlPromo.equalsIgnoreCase("null")) {
                        CommonData.setHasPromo(true);
                        CommonData.setPromoUrl(urlPromo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Downloading the radios list, or reading the local one
    Runnable setRadiosList = new Runnable() {
        // Runs on a worker thread. It loads the regular then the premium radio lists, each from
        // the API when it answers with radios, else from the cached file or the bundled asset,
        // interleaves the premium radios, stores the result and signals messageHandler.
        public void run() {
            RSLog.v(TAG, "Runnable setRadiosList " + getFilesDir());
            Log.v("setRadiosList", "setRadiosList");

            // The two arrays are parallel: the file name and the premium flag for each pass, with
            // the content id in ids at the same index.
            String[] filesJson = {"radiosv2.json", "radiospremium.json"};
            boolean[] filesIsPremium = {false, true};
            String ids[] = {CamHandlerService.getCamInstance(RadiosActivity.this).get("content_id_radio", "270"),
                    CamHandlerService.getCamInstance(RadiosActivity.this).get("content_id_radio_premium", "309")
            };

            List<Radio> radiosListArray = new ArrayList<Radio>();

            // An older single-file cache is removed on every load.
            File radios = new File(getFilesDir(), "radios.json");
            radios.delete();

            int currentapiVersion = Build.VERSION.SDK_INT;

            for (int i = 0; i < filesJson.length; i++) {
                List<Radio> tempRadios = new ArrayList<Radio>();

                String radioFileName = filesJson[i];
                boolean isRadioPremium = filesIsPremium[i];

                RSLog.v(TAG, "radio for file (radioFileName) : " + radioFileName);

                File radioFile = new File(getFilesDir(), radioFileName);

                Hashtable<String, String> params = new Hashtable<String, String>();

                params.put("cmd", "list");
                params.put("idcl", "" + CamHandlerService.getCamInstance(RadiosActivity.this).get("tag_app", "620"));
                params.put("idcd", ids[i]);
                params.put("order", "idx");

                // The country filter applies only to the regular list and only when a country id
                // is configured.
                if (i == 0 && !CamHandlerService.getCamInstance(RadiosActivity.this).get("mobileyes_id_country", "").equals("")) {
                    params.put("filter", "countries=select(" + CamHandlerService.getCamInstance(RadiosActivity.this).get("mobileyes_id_country", "1") + ")");
                }

                // A cached file sends its stored date with the request.
                if (radioFile.exists())
                    params.put("date", dateFormat.format(xmltools.GetDateFromFile(radioFileName, mContext)));

                try {
                    Log.v("setRadiosList", "downloading " + filesJson[i] + " : " + params);
                    String content = webtools.Download("" + CamHandlerService.getCamInstance(RadiosActivity.this).get("url_api", "http://api.radios.example/Api.ashx"), params);
                    Log.v("setRadiosList", "downloaded " + filesJson[i] + " " + content);

                    if (!content.startsWith("Exception")) {
                        JSONObject jObject = new JSONObject(content);

                        // Replies lacking "date" or "list" leave tempRadios empty, which triggers
                        // the cached-file fallback.
                        if (jObject.has("date") && jObject.has("list")) {
                            JSONArray radiosListJSONArray = jObject.getJSONArray("list");

                            Date date_radios = dateFormat.parse(jObject.optString("date"));

                            if (radiosListJSONArray != null) {

                                for (int j = 0; j < radiosListJSONArray.length(); j++) {
                                    Radio aRadio = new Radio(RadiosActivity.this, radiosListJSONArray.getJSONObject(j), isRadioPremium);

                                    // A radio is kept unless it has an HLS URL, an empty HD stream
                                    // and the system is older than API 11; only then is it
                                    // dropped.
                                    if (aRadio.url_hls == null || !aRadio.streamHD.equals("") || currentapiVersion >= 11)
                                        tempRadios.add(aRadio);
                                }

                                Log.v("setRadiosList", "parsed " + filesJson[i]);

                                // The cache and its date are replaced only when at least one radio
                                // was kept; logos of the old list are purged first.
                                if (tempRadios.size() > 0) {
                                    purge("radio_logo_");
                                    xmltools.WriteFile(radioFileName, content, mContext);
                                    xmltools.SetDateFromFile(radioFileName, mContext, date_radios);
                                }

                                Log.v("setRadiosList", "written " + filesJson[i]);

                            }
                        }
                    }

                } catch (Exception e) {
                }

                // Download failure, parse failure or an empty list all land here.
                if (tempRadios.size() == 0) {

                    if (!radioFile.exists()) {

                        RSLog.v(TAG, "Copy radios file from assets to application directory");

                        try {
                            // takes the JSON data from the assets folder
                            AssetManager assetManager = getAssets();
                            InputStream in = assetManager.open(radioFileName);
                            OutputStream out = new FileOutputStream(radioFile);

                            // Transfer bytes from in to out
                            FileUtil.copyFile(in, out);
                            in.close();
                            out.flush();
                            out.close();

                            // The copied asset is dated 0, so the next request sends that date and
                            // the asset is replaced by the first good download.
                            xmltools.SetDateFromFile(radioFileName, mContext, new Date(0));
                        } catch (Exception e) {
                            RSLog.v(TAG, e.getMessage());
                        }
                    }

                    if (radioFile.exists()) {

                        RSLog.v(TAG, "Loading radios...");

                        try {
                            String radiosList = xmltools.ReadFile(radioFileName, mContext);
                            JSONObject jObject = new JSONObject(radiosList);
                            JSONArray radiosListJSONArray = jObject.getJSONArray("list");

                            for (int j = 0; j < radiosListJSONArray.length(); j++) {
                                Radio aRadio = new Radio(RadiosActivity.this, radiosListJSONArray.getJSONObject(j), isRadioPremium);

                                if (aRadio.url_hls == null || !aRadio.streamHD.equals("") || currentapiVersion >= 11) {
                                    RSLog.v(TAG, "radio added : " + aRadio.name);
                                    tempRadios.add(aRadio);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        RSLog.v(TAG, "Radios file doesn't exist...");
                    }
                }

                // Premium radios are inserted as a block every "repeat" positions; with 10 regular
                // radios, 2 premium and repeat 7, blocks go in at 0 and at 8 and the loop stops at
                // 16 after the list reaches 14.
                if (isRadioPremium) {
                    RadiosManager.getInstance().setRadiosPremium(tempRadios);
                    int repeat = Integer.parseInt(CamHandlerService.getCamInstance(RadiosActivity.this).get("radio_premium_repeat_interval", "7"));

                    // inserts the premium radios every "repeat" radios
                    for (int j = 0; j < radiosListArray.size();) {
                        radiosListArray.addAll(j, tempRadios);
                        j += tempRadios.size() + repeat - 1;
                    }
                } else {
                    // The regular list is appended as is; RadiosManager keeps each list
                    // separately.
                    RadiosManager.getInstance().setRadiosMobileyes(tempRadios);
                    radiosListArray.addAll(tempRadios);
                }
            }

            RSLog.i(TAG, "Total amount of radios : " + radiosListArray.size());

            // The list must be stored before the two messages, which are handled on the main
            // thread and read it.
            CommonData.setRadios(radiosListArray);

            messageHandler.sendEmptyMessage(DOWNLOAD_RADIO_LOGOS);
            messageHandler.sendEmptyMessage(RADIOS_LOGOS_READY);

            // The premium geolocation request is sent only when that feature is enabled.
            if (Geolocalisation.isPremiumEnabled(mContext))
                Geolocalisation.sendGeolocRadioRequest(mContext);

            //LAUNCH MAIN PREMIUM
            if (getResources().getBoolean(R.bool.is_france))
            {
                if (CommonData.getRadios()!=null && CommonData.getRadios().size() > 0)
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "LOAD PREMIUM");
                            // A ringing alarm keeps its radio, as launchRadio(int) does; a radio
                            // queued before the list arrived (a deep link) is launched instead of the first.
                            Radio queued = CommonData.getRadioByIdProgLive(ID_RADIO_PRG_LIVE_TO_LAUNCH);
                            // Cleared before the launch so onResume cannot start the same radio a
                            // second time.
                            ID_RADIO_PRG_LIVE_TO_LAUNCH = NO_RADIO_TO_LAUNCH;
                            if (!AlarmActivity.alarmOn)
                                launchRadio(queued != null ? queued : CommonData.getRadios().get(0));
                        }
                    });
                }
            }
        }
    };

    /**
     * MP3 player callback: for radios it restarts metadata polling now that the stream is ready
     * and leaves the buffering state.
     */
    public void onPrepared(MediaPlayer mp)
    {
        RSLog.v(TAG, "onPrepared");

        if (mPlayer.getCurrentMedia() instanceof Radio)
        {
            mUiHandler.post(launchMetaData);

            mPlayer.setBuffering(false);
            refreshUI();
        }
    }


    /**
     * MP3 player error: the stall check is cancelled, an unprepared non-buffering player is
     * stopped, and an alarm falls back to the jingle. Returning false makes the platform also call
     * onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        RSLog.v(TAG_NRJPlayer, "onError(" + what +", "+ extra + ") (MP3 player) "+mPlayer.toString());

        messageHandler.removeMessages(TEST_IF_SOMETHING_IS_PLAYING);

        synchronized (this)
        {
            if (!mPlayer.isPrepared() && !mPlayer.isBuffering())
            {
                Log.w(TAG_NRJPlayer, "MediaPlayer (mp3) refused to play current item. Bailing on prepare.");
                mPlayer.stop();
                refreshUI();
            }

            if (AlarmActivity.alarmOn)
            {
                playJingle();
            }

            return false;
        }

    }

    /**
     * Resets the display only when a radio's player ended without being prepared or buffering,
     * which is how a failed start looks after onError.
     */
    public void onCompletion(MediaPlayer mp)
    {
        RSLog.v(TAG, "onCompletion()");

        messageHandler.removeMessages(TEST_IF_SOMETHING_IS_PLAYING);

        if (mPlayer != null && mPlayer.getCurrentMedia() != null)
        {
            if (!mPlayer.isPrepared() && !mPlayer.isBuffering())
            {
                if (mPlayer.getCurrentMedia() instanceof Radio)
                {
                    mPlayer.setBuffering(false);
                    refreshUI();
                }
            }
        }
    }

    /**
     * Shows a notification object in a dialog, with "Notification" as the message and "OK" as the
     * button when those fields are empty.
     */
    private void showNotification(Notification n)
    {
        RSLog.v(TAG, "showNotification()");
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getParent());

        if (n.title != null && !n.title.equalsIgnoreCase(""))
            alertbox.setTitle(n.title);

        if (n.message != null && !n.message.equalsIgnoreCase(""))
            alertbox.setMessage(n.message);
        else
            alertbox.setMessage("Notification");

        if (n.button != null && !n.button.equalsIgnoreCase(""))
            alertbox.setNeutralButton(n.button, null);
        else	// OK default button
            alertbox.setNeutralButton("OK", null);

        alertbox.show();
    }

    /**
     * Static so other components can show pushes; nothing is shown while an interstitial is
     * displayed.
     */
    public static void showPushNotification(String notifMessage, String notifButton)
    {
        RSLog.v(TAG, "showPushNotification(" + notifMessage + ", " + notifButton + ")");

        // don't display push notification if interstitiel is currently on
        if (!isDisplayingInterstitiel)
        {
            // In the rireetchansons flavour on phones, the "blague_du_jour" button switches to tab
            // 2 and sets a flag instead of showing a dialog.
            if (mContext.getResources().getBoolean(R.bool.is_rireetchansons) &&
                    !CommonData.runOnTablet &&
                    notifButton.equals("blague_du_jour"))
            {
                CommonData.startBlagueActivity = true;
                MainTabActivity.setCurrentTab(2);
            }
            else
            {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(((RadiosActivity)mContext).getParent());

                String title = "Notification";
                alertbox.setTitle(title);
                String message = !TextUtils.isEmpty(notifMessage) ? notifMessage : "Notification";

                alertbox.setMessage(message);

                String buttonText = !TextUtils.isEmpty(notifButton) ? notifButton : "OK";
                alertbox.setNeutralButton(buttonText, null);

                alertbox.show();
            }
        }
    }

    /**
     * Creates the Facebook client from "fb_id" and restores a saved session; a valid session
     * activates Open Graph and fetches the user, otherwise the login button is shown.
     */
    private void opengraphInitFacebook()
    {
        RSLog.v(TAG_OPENGRAPH, "init facebook");

        String facebookId = "";
        if (mNRJService != null && CamHandlerService.getCamInstance(this) != null)
        {
            facebookId = CamHandlerService.getCamInstance(this).get("fb_id", "ERROR");
            Log.i("Facebook ID", "" + facebookId);
        }

        mFacebook = new Facebook(facebookId);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);

        // restore session if one exists
        boolean isSessionValid = SessionStore.restore(mFacebook, getApplicationContext());
        RSLog.v(TAG_OPENGRAPH, "init facebook sessionvalid=" + isSessionValid);

        if (isSessionValid)
        {
            openGraphActivated = true;
            opengraphInitUILoggingin(true);
            opengraphGetUser();
        }
        else
        {
            opengraphInitUILoggedout(false);
        }
    }

    /**
     * Finds the Open Graph views; the share toggle starts from the "opengraph_partageON"
     * preference, true by default.
     */
    private void opengraphInitUI()
    {
        RSLog.v(TAG_OPENGRAPH, "opengraphInitUI()");

        mOpengraphImageViewProfil = (ImageView) findViewById(R.id.opengraph_imageview_profil);
        mOpengraphProgressBarRL = (RelativeLayout) findViewById(R.id.opengraph_progressbar_layout);
        mOpengraphImageButtonLoggin = (ImageButton) findViewById(R.id.opengraph_imagebutton_loggin);
        mOpengraphTextViewProfil = (TextView) findViewById(R.id.opengraph_textview_firstname);
        mOpengraphTextViewProfil.setSelected(true);
        mOpengraphToggleButtonPartage = (ToggleButton) findViewById(R.id.opengraph_togglebutton_partage);

        boolean isOpengraphPartageON = CommonData.getPreferences(mContext).getBoolean("opengraph_partageON", true);
        RSLog.i(TAG_OPENGRAPH, "isOpengraphPartageON:" + isOpengraphPartageON);
        mOpengraphToggleButtonPartage.setChecked(isOpengraphPartageON);
    }

    /**
     * Wires the Open Graph controls. The progress area absorbs clicks, turning the share toggle on
     * posts the current song and saves the choice, and the toggle's surrounding layout forwards
     * its clicks to the toggle.
     */
    private void opengraphBehavior()
    {
        RSLog.v(TAG_OPENGRAPH, "opengraphBehavior()");

        mOpengraphProgressBarRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RSLog.i(TAG_OPENGRAPH, "onClick mOpengraphProgressBarRL");
            }
        });

        mOpengraphToggleButtonPartage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RSLog.i(TAG_OPENGRAPH, "onClick mOpengraphToggleButtonPartage");

                if (((ToggleButton) v).isChecked())
                {
                    RSLog.i(TAG_OPENGRAPH, "Partage click => partage ON");
                    publishOnOpenGraph();
                    CommonData.getPreferences(mContext).putBoolean("opengraph_partageON", true);
                }
                else
                {
                    RSLog.i(TAG_OPENGRAPH, "Partage click => partage OFF");
                    CommonData.getPreferences(mContext).putBoolean("opengraph_partageON", false);
                }
            }
        });

        ((RelativeLayout) findViewById(R.id.opengraph_togglebutton_partage_relativelayout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RSLog.i(TAG_OPENGRAPH, "onClick sur : 'opengraph_togglebutton_partage_relativelayout' => mOpengraphToggleButtonPartage.performClick()");
                mOpengraphToggleButtonPartage.performClick();
            }
        });

        // Logging in turns sharing on; an existing session skips the dialog, is saved and the user
        // is fetched straight away.
        mOpengraphImageButtonLoggin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RSLog.i(TAG, "onClick mOpengraphImageButtonLoggin");

                if (!CommonData.runOnTablet)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                RSLog.v(TAG_OPENGRAPH, "Click sur le login");
                RSLog.v(TAG_OPENGRAPH, "=> on met le partage à ON par default");
                mOpengraphToggleButtonPartage.setChecked(true);
                CommonData.getPreferences(mContext).putBoolean("opengraph_partageON", true);

                if (!mFacebook.isSessionValid())
                {
                    mFacebook.authorize(getParent(), PERMISSIONS_OPENGRAPH, new OpengraphLoginListener());
                }
                else
                {
                    SessionStore.save(mFacebook, mContext);
                    opengraphGetUser();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            opengraphInitUILoggingin(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Layout click handler opening the profile dialog whose choices are handled by
     * OpengraphDialogUserListener.
     */
    public void onClickOpengraphUserProfil(View v)
    {
        RSLog.i(TAG_OPENGRAPH, "onClick onClickOpengraphUserProfil");

        OpengraphDialogUser dialogUser = new OpengraphDialogUser(getParent(), mOpengraphImageViewProfil, new OpengraphDialogUserListener());
        dialogUser.show();
    }

    /**
     * With true, a spinner replaces the profile while user data loads; with false the profile and
     * toggle show. The login button is hidden in both.
     */
    private void opengraphInitUILoggingin(boolean isGettingUserInfo)
    {
        RSLog.v(TAG_OPENGRAPH, "opengraphInitUILoggingin() avec isGettingUserInfo=" + isGettingUserInfo);

        if (isGettingUserInfo)
        {
            mOpengraphImageViewProfil.setVisibility(View.INVISIBLE);
            mOpengraphTextViewProfil.setVisibility(View.INVISIBLE);
            mOpengraphToggleButtonPartage.setVisibility(View.INVISIBLE);
            mOpengraphProgressBarRL.setVisibility(View.VISIBLE);
        }
        else
        {
            mOpengraphImageViewProfil.setVisibility(View.VISIBLE);
            mOpengraphTextViewProfil.setVisibility(View.VISIBLE);
            mOpengraphToggleButtonPartage.setVisibility(View.VISIBLE);
            mOpengraphProgressBarRL.setVisibility(View.GONE);
        }

        mOpengraphImageButtonLoggin.setVisibility(View.GONE);
    }

    /**
     * With true, a spinner shows during logout; with false the login button returns. In both the
     * profile is hidden and sharing unchecked.
     */
    private void opengraphInitUILoggedout(boolean isLoggingOut)
    {
        RSLog.v(TAG_OPENGRAPH, "opengraphInitUILoggedout(" + isLoggingOut + ")");

        if (isLoggingOut)
        {
            mOpengraphImageViewProfil.setVisibility(View.INVISIBLE);
            mOpengraphTextViewProfil.setVisibility(View.INVISIBLE);
            mOpengraphToggleButtonPartage.setVisibility(View.INVISIBLE);
            mOpengraphToggleButtonPartage.setChecked(false);
            mOpengraphProgressBarRL.setVisibility(View.VISIBLE);
        }
        else
        {
            mOpengraphImageViewProfil.setVisibility(View.INVISIBLE);
            mOpengraphTextViewProfil.setVisibility(View.INVISIBLE);
            mOpengraphToggleButtonPartage.setVisibility(View.INVISIBLE);
            mOpengraphToggleButtonPartage.setChecked(false);
            mOpengraphProgressBarRL.setVisibility(View.GONE);
            mOpengraphImageButtonLoggin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Layout click handler that only logs.
     */
    public void onClickButtonTest(View v)
    {
        RSLog.i(TAG, "onClickButtonTest");
    }

    /**
     * Posts the current song to Open Graph. Every post needs sharing on, a known user, a runner,
     * metadata, a current radio, a playing player and no post in flight; non-like posts also need
     * a track different from the last posted one, so a song is posted once while likes may repeat.
     */
    private void publishOnOpenGraph(boolean isALike)
    {
        if (mOpengraphToggleButtonPartage != null)
        {
            mOpengraphCanPublish = false;

            if (mOpengraphToggleButtonPartage.isChecked() && mUserFacebook_ME != null && mAsyncRunner != null
                    && mCurrentMetaData != null && CommonData.getCurrentRadio() != null && !mOpengraphIsPublishing
                    && mPlayer != null && mPlayer.isPlaying()
                    && (isALike || (!isALike && !mOpengraphLastIdTrackPublished.equals(mCurrentMetaData.ids))))
            {
                mOpengraphCanPublish = true;
            }

            if (mOpengraphCanPublish)
            {
                // The song URL is the configured format plus the radio id and track ids, as in
                // facebookSimplePublish.
                String openGraphURLFormat = "" + CamHandlerService.getCamInstance(this).get("opengraph_url_song_format", "ERROR");

                if (!openGraphURLFormat.equals("ERROR") && !openGraphURLFormat.equals(""))
                {
                    openGraphURLFormat = openGraphURLFormat + "-" + CommonData.getCurrentRadio().idProgLive + "-" + mCurrentMetaData.ids;

                    String openGraphVerb;
                    if (isALike)
                    {
                        openGraphVerb = OPENGRAPH_BUILTIN_LIKE_VERB;
                    }
                    else
                    {
                        // A configured verb "v" becomes the path "me/v"; an empty or missing verb
                        // cancels the post.
                        openGraphVerb = ("" + CamHandlerService.getCamInstance(this).get("opengraph_verb", "ERROR")).trim();

                        if (!openGraphVerb.equals("ERROR") && !openGraphVerb.equals(""))
                            openGraphVerb = "me/" + openGraphVerb;
                        else
                            openGraphVerb = null;
                    }

                    if (openGraphVerb != null)
                    {
                        mOpengraphIsPublishing = true;

                        Bundle params = new Bundle();
                        if (isALike)
                        {
                            params.putString(OPENGRAPH_BUILTIN_LIKE_OBJECT, openGraphURLFormat);
                        }
                        else
                        {
                            // The object parameter's name comes from configuration; when missing
                            // the post is sent without it.
                            String openGraphObject = "" + CamHandlerService.getCamInstance(this).get("opengraph_object", "ERROR");

                            if (!openGraphObject.equals("ERROR") && !openGraphObject.equals(""))
                                params.putString(openGraphObject, openGraphURLFormat);
                        }

                        RSLog.e(TAG_OPENGRAPH, "Graph Path = " + openGraphVerb);
                        RSLog.e(TAG_OPENGRAPH, "Params = " + params.toString());

                        // The metadata is passed as request state so the post listener records
                        // which track was posted.
                        mAsyncRunner.request(openGraphVerb, params, "POST", new OpengraphPostListener(), mCurrentMetaData);
                    }
                }
            }
            else
            {
                RSLog.e(TAG_OPENGRAPH, " ! mOpengraphCanPublish");
            }
        }
    }

    /**
     * A regular post, subject to the same-track check.
     */
    private void publishOnOpenGraph()
    {
        publishOnOpenGraph(false);
    }

    /**
     * Shows the logout spinner, forgets the user and starts the asynchronous logout.
     */
    private void opengraphLogout()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                opengraphInitUILoggedout(true);
            }
        });

        mUserFacebook_ME = null;
        mAsyncRunner.logout(mContext, new OpengraphLogoutListener());
    }

    /**
     * Requests the user's picture, id and first name; OpengraphUserListener handles the reply.
     */
    private void opengraphGetUser()
    {
        RSLog.v(TAG_OPENGRAPH, "opengraphGetUser()");

        Bundle params = new Bundle();
        params.putString("fields", "picture,id,first_name");
        params.putString("type", "square");
        mAsyncRunner.request("me", params, new OpengraphUserListener());
    }

    /**
     * Parses the user, stores it, posts the current song, then loads the profile picture at the
     * configured size on the main thread. Facebook errors and network failures log out.
     */
    private class OpengraphUserListener implements AsyncFacebookRunner.RequestListener
    {
        @Override
        public void onComplete(final String response, Object state)
        {
            RSLog.d(TAG_OPENGRAPH, "Response: " + response.toString());
            // DISABLE PROGRESS BAR & ENABLE IMAGE et TEXT
            try
            {
                JSONObject json = Util.parseJson(response);
                final String id = json.getString("id");
                final String firstname = json.getString("first_name");
                final String pictureURL = json.getJSONObject("picture").getJSONObject("data").getString("url");


                // The user must be set before publishOnOpenGraph, which requires it.
                mUserFacebook_ME = new FacebookUser(id, firstname, pictureURL);
                //  PUBLISH!
                publishOnOpenGraph();

                // The picture URL is rewritten for a square PNG of the profile view's dimension.
                final int imageProfilSize = ImageUtil.getScaledDimensionFromResources(mContext, R.dimen.opengraph_imageview_profil_size);
                final String urlImageProfil = ImageUtil.getContenuUrl(mUserFacebook_ME.mPictureURL, "png",
                        imageProfilSize, imageProfilSize, 0.0F, 0, RadiosActivity.this);
                RSLog.i(TAG_OPENGRAPH, "url image profil: " + urlImageProfil);


                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.getInstance().displayImage(urlImageProfil, mOpengraphImageViewProfil);
                        mOpengraphTextViewProfil.setText(mUserFacebook_ME.mFirstname);
                        opengraphInitUILoggingin(false);
                    }
                });
            }
            catch (FacebookError e) {
                RSLog.w(TAG_OPENGRAPH, e.getMessage());
                opengraphLogout();
            }
            catch (Exception e)
            {
                RSLog.w(TAG_OPENGRAPH, e.getMessage());
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
            RSLog.w(TAG_OPENGRAPH, "opengraphUserListener.onIOException(" + e.getMessage() + ")");
            opengraphLogout();
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            RSLog.w(TAG_OPENGRAPH, "opengraphUserListener.onFileNotFoundException(" + e.getMessage() + ")");
            opengraphLogout();
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            RSLog.w(TAG_OPENGRAPH, "opengraphUserListener.onMalformedURLException(" + e.getMessage() + ")");
            opengraphLogout();
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            RSLog.w(TAG_OPENGRAPH, "opengraphUserListener.onFacebookError(" + e.getMessage() + ")");
            opengraphLogout();
        }
    }

    /**
     * Saves the session after login, fetches the user and shows the loading state; any error or
     * cancel logs out.
     */
    private class OpengraphLoginListener implements Facebook.DialogListener
    {
        @Override
        public void onComplete(Bundle values) {
            SessionStore.save(mFacebook, mContext);
            opengraphGetUser();
            runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    opengraphInitUILoggingin(true);	// isGettingInfo
                }
            });
            if (!CommonData.runOnTablet)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            RSLog.w(TAG_OPENGRAPH, "opengraphLoginListener.onFacebookError(" + e.getMessage() + ")");
            opengraphLogout();
        }

        @Override
        public void onError(DialogError e) {
            RSLog.w(TAG_OPENGRAPH, "opengraphLoginListener.onError(" + e.getMessage() + ")");
            opengraphLogout();
        }

        @Override
        public void onCancel() {
            RSLog.w(TAG_OPENGRAPH, "opengraphLoginListener.onCancel()");
            opengraphLogout();
        }
    }

    /**
     * Only a completed logout clears the saved session; every outcome returns the display to
     * logged out.
     */
    private class OpengraphLogoutListener implements AsyncFacebookRunner.RequestListener
    {
        @Override
        public void onComplete(final String response, Object state)
        {
            SessionStore.clear(mContext);
            RSLog.i(TAG_OPENGRAPH, "You have been logged out!");
            logoutFinish();
        }

        @Override
        public void onIOException(IOException e, Object state) {
            RSLog.w(TAG_OPENGRAPH, "LogOUT onIOException: " + e.getMessage());
            logoutFinish();
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            RSLog.w(TAG_OPENGRAPH, "LogOUT permission onFileNotFoundException: " + e.getMessage());
            logoutFinish();
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            RSLog.w(TAG_OPENGRAPH, "LogOUT permission onMalformedURLException: " + e.getMessage());
            logoutFinish();
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            RSLog.w(TAG_OPENGRAPH, "LogOUT permission onFacebookError: " + e.getMessage());
            logoutFinish();
        }

        private void logoutFinish() {
            runOnUiThread(new Runnable() {
                public void run() {
                    opengraphInitUILoggedout(false);
                }
            });
        }
    }

    /**
     * Share dialog results are turned into toasts through messageHandler, then phones are locked
     * back to portrait.
     */
    public class dialogListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {
            Message m = Message.obtain(messageHandler, SHOW_UPDATE, "Publication effectuée");
            m.sendToTarget();

            if (!CommonData.runOnTablet)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public void onCancel() {
            Message m = Message.obtain(messageHandler, SHOW_UPDATE, "Publication annulée");
            m.sendToTarget();

            if (!CommonData.runOnTablet)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public void onError(DialogError e) {
            Message m = Message.obtain(messageHandler, ERROR_UPDATE, "Erreur lors de la publication : " + e.getMessage());
            m.sendToTarget();

            if (!CommonData.runOnTablet)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            Message m = Message.obtain(messageHandler, ERROR_UPDATE, "Erreur lors de la publication : " + e.getMessage());
            m.sendToTarget();

            if (!CommonData.runOnTablet)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    /**
     * Carousel taps first run the flavour-specific ad rotation, then launch the tapped radio.
     */
    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            RSLog.v(TAG_NRJPlayer, "/////-- onItemClickListener (carrousel) --///// "+mPlayer.toString());
            startPleiade(position);

            Radio radio = (Radio) ((Adapter) parent.getAdapter()).getItem(position);

            RadiosActivity.this.launchRadio(radio);
        }
    };

    /**
     * Loads the cover only if this metadata is still current when the post runs, so a stale post
     * does not replace a newer cover. Failure hides the cover view.
     */
    private class UpdateMetaDataUIImage implements Runnable
    {
        private MetaData mMetaData;

        public UpdateMetaDataUIImage(MetaData metaData)
        {
            mMetaData = metaData;
        }

        public void run()
        {
            try
            {
                if  (mCurrentMetaData != null && mCurrentMetaData.equals(mMetaData))
                {

                    ImageLoader.getInstance().displayImage(mMetaData.pictureURL, mCoverPicture, new SimpleImageLoadingListener() {
                        @Override

                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            CommonData.setCurrentMetadataCoverBitmap(loadedImage);
                            view.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            view.setVisibility(View.INVISIBLE);

                        }
                    });

                }
            }catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes the label for one song. Filtered titles blank it; otherwise the label is stored in
     * CommonData, broadcast, and shown with everything from the artist's end onward in the
     * secondary colour.
     */
    private class UpdateMetaDataUIText implements Runnable
    {

        private MetaData mMetaData;

        UpdateMetaDataUIText(MetaData metaData)
        {
            mMetaData = metaData;
        }

        public void run() {
            if (openGraphEnabled)
                publishOnOpenGraph();

            String filters = "";
            if (CamHandlerService.getCamInstance(RadiosActivity.this) != null)
            {
                filters = CamHandlerService.getCamInstance(RadiosActivity.this).get("metaFilterTitle", "ERROR");
            }

            String filtersArr[] = filters.split(",");

            for(String filter:filtersArr){
                if ( (mMetaData.title != null) && (mMetaData.title.contains(filter)) )
                {
                    mMetaDataTextView.setText("");
                    return;
                }
            }

            // metadata label
            StringBuilder metaDataLabel = new StringBuilder();
            // Index where the secondary colour starts; 0 when there is no artist, so the whole
            // label is coloured.
            int middle = 0;

            if (mMetaData.artist != null)
            {
                metaDataLabel.append(mMetaData.artist);
                middle = metaDataLabel.length();
                metaDataLabel.append(" - ");

            }
            if (mMetaData.title != null)
            {
                metaDataLabel.append(mMetaData.title);
            }

            // Short labels are padded with 44 spaces; for example "Abc - Song" (10 characters)
            // becomes 54 characters long.
            if (metaDataLabel.length() < 40){
                // pads short labels
                String emptyStringHack = "                                            ";
                metaDataLabel.append(emptyStringHack);
            }

            String stringToSet = metaDataLabel.toString();

            // update in common data
            CommonData.setCurrentMetadataLabel(metaDataLabel.toString());

            // broadcast the metadata
            Intent intent = new Intent(METADATA);
            // The padded label is broadcast and stored as is.
            intent.putExtra(METADATA_LABEL, metaDataLabel.toString());
            if (mMetaData.pictureURL != null)
                intent.putExtra(METADATA_COVER_URL, mMetaData.pictureURL);
            LocalBroadcastManager.getInstance(RadiosActivity.this).sendBroadcast(intent);

            // NOW SET (main instruction)
            if (metaDataLabel.length() > 0)
            {
                mMetaDataTextView.setText(stringToSet, TextView.BufferType.SPANNABLE);
                Spannable str = (Spannable) mMetaDataTextView.getText();

                // For "Abc - Song" the span covers " - Song", from index 3 to the end.
                str.setSpan(new ForegroundColorSpan(Color.parseColor(CommonData.colorTextSecondary)), middle, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // colors secondary text to the right
            }
        }

    }

    /**
     * Decides on a worker thread whether new metadata differs from the current song, then posts
     * the text and image updates and enables the buttons.
     */
    private class UpdateMetaDataUI implements Runnable
    {
        private final MetaData mMetaData;

        public UpdateMetaDataUI(MetaData metaData)
        {
            mMetaData = metaData;
        }

        public void run()
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean sameThanCurrent = false;
                    // A blank label or missing cover forces an update even for the same song.
                    boolean emptyMetaData = mMetaDataTextView.getText().toString().compareTo("") == 0 || mCoverPicture.getDrawable() == null;

                    if (mCurrentMetaData != null)
                        if (mCurrentMetaData.artist.compareTo(mMetaData.artist) == 0)
                            if (mCurrentMetaData.title.compareTo(mMetaData.title) == 0)
                                if (!emptyMetaData)
                                    if (mCurrentMetaData.pictureURL.equals(mMetaData.pictureURL))
                                        sameThanCurrent = true;

                    // Same artist, title and cover with a filled display means nothing to do.
                    if (!sameThanCurrent)
                    {
                        if (!filteredMetaData(mMetaData))
                        {
                            String radioName = "";
                            if (mPlayer != null && mPlayer.getCurrentEntry() != null &&
                                    mPlayer.getCurrentMedia() instanceof Radio)
                                radioName = mPlayer.getCurrentEntry().title;
                            else if (CommonData.getCurrentRadio() != null)
                                radioName = CommonData.getCurrentRadio().name;

                            // Voting is re-enabled only for songs not yet voted on this radio.
                            Integer hash = radioName.hashCode() + mMetaData.artist.hashCode() + mMetaData.title.hashCode();

                            if (!mLikeDislike.contains(hash))
                                messageHandler.sendEmptyMessage(ENABLE_LIKE_DISLIKE_BUTTONS);

                            messageHandler.sendEmptyMessage(ENABLE_FACEBOOK_TWITTER_BUTTONS);

                            // update song metadatas
                            mUiHandler.post(new UpdateMetaDataUIText(mMetaData));

                            // update song image
                            if (mCurrentMetaData == null || !mCurrentMetaData.pictureURL.equals(mMetaData.pictureURL)){
                                mUiHandler.post(new UpdateMetaDataUIImage(mMetaData));
                            }


                            // Set before the post check so publishOnOpenGraph sees this song.
                            mCurrentMetaData = mMetaData;

                            if (mPlayer != null && mPlayer.isPlaying()) {
                                if (openGraphEnabled)
                                    publishOnOpenGraph();
                            }
                        }

                        // Filtered songs also become current, so the next comparison is made
                        // against them.
                        mCurrentMetaData = mMetaData;
                    }
                }
            }).start();
        }

        /**
         * Returns the metadata this runnable shows.
         */
        public MetaData launchMetaData()
        {
            return mMetaData;
        }
    }

    /**
     * The debounced play request posted by listenToRadio. When it runs it marks the player as
     * buffering and starts the stream; the service then asks for a stall check.
     */
    private class RunnableMedia implements Runnable
    {
        private final String TAG = RunnableMedia.class.getName();

        private boolean playAd = false;
        private PlaylistEntry entry;

        /**
         * Called before each post; the same instance is reused, so a pending run always plays the
         * latest choice.
         */
        public void set(PlaylistEntry entry, boolean playAd)
        {
            this.entry = entry;
            this.playAd = playAd;
        }

        public void run()
        {
            if (mPlayer != null)
            {
                // Moves from the loading to the buffering state, which refreshUI shows the same
                // way.
                mPlayer.setBuffering(true);
                mPlayer.setLoading(false);

                RSLog.v(TAG, "user stayed on '"+entry.title+"', url:"+entry.url + ", playAd : " + playAd);

                mPlayer.listen(entry.url, entry.title, entry.formatAudio, entry.isStream, playAd, false, new PlaybackService.OnPlaybackServiceListener() {

                    @Override
                    public void onTestIfSomethingPlaying() {
                        // Schedules the stall check "timeout_player" seconds later, for example 15
                        // gives 15000 ms, replacing any pending one.
                        int timeout = Integer.parseInt(CamHandlerService.getCamInstance(RadiosActivity.this).get("timeout_player", "ERROR"));
                        messageHandler.removeMessages(TEST_IF_SOMETHING_IS_PLAYING);
                        messageHandler.sendEmptyMessageDelayed(TEST_IF_SOMETHING_IS_PLAYING, timeout*1000);
                        testIfPlaying = true;
                    }
                });
            }
        }



    }

    /**
     * Handles the local broadcasts: START_PLAYING replays the current radio without an ad,
     * STOP_PLAYING stops a playing player, STOP_PLAYER_SERVICE stops the service.
     */
    public class PlayerControlsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RSLog.w("TEST", "BroadcastReceiver.onReceive");

            if (intent.getAction() != null)
            {
                if (intent.getAction().equals(RadiosActivity.START_PLAYING))
                {
                    RSLog.w("TEST", "BroadcastReceiver.onReceive START_PLAYING");
                    try {
                        ((RadiosActivity)mContext).listenToRadio(CommonData.getCurrentRadio(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (intent.getAction().equals(RadiosActivity.STOP_PLAYING))
                {
                    RSLog.w("TEST", "BroadcastReceiver.onReceive STOP_PLAYING");
                    // The stall check is disabled so the stop does not show a loading error.
                    RadiosActivity.testIfPlaying = false;

                    if (mPlayer != null && mPlayer.isPlaying())
                    {
                        RSLog.w("TEST", "BroadcastReceiver.onReceive STOP_PLAYING - stop & refresh");
                        mPlayer.stop();
                        refreshUI();
                    }
                }
                else if (intent.getAction().equals(RadiosActivity.STOP_PLAYER_SERVICE))
                {
                    RSLog.w("TEST", "BroadcastReceiver.onReceive STOP_PLAYER_SERVICE");
                    RadiosActivity.testIfPlaying = false;

                    if (mPlayer != null)
                    {
                        RSLog.w("TEST", "BroadcastReceiver.onReceive STOP_PLAYER_SERVICE - stop & refresh");
                        mPlayer.stopService();
                        refreshUI();
                    }
                }
            }
        }
    }

    /**
     * Shows the Facebook reminder every "opengraph_reminder_frequency" qualifying launches while
     * Open Graph is not active. With frequency 3 the counter goes 0, 1, 2, 3 and the fourth launch
     * shows the dialog and resets it. A zero or unparsable frequency disables it.
     */
    private void handleFacebookReminder()
    {
        if (!openGraphActivated)
        {
            int opengraphReminderFrequency = 0;
            try
            {
                opengraphReminderFrequency = Integer.parseInt(CamHandlerService.getCamInstance(this).get("opengraph_reminder_frequency", "ERROR"));
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            if (opengraphReminderFrequency != 0)
            {
                // INT ou 0
                long numberOfStartWihtoutFbReminder = CommonData.getPreferences(mContext).getLong("nb_starts_without_fb_reminder", 0);

                // reminder only when no push notification is displayed
                if (pushNotificationMessage == null && pushNotificationButton == null
                        && numberOfStartWihtoutFbReminder >= opengraphReminderFrequency)
                {
                    // The counter resets only when the dialog is shown; launches with a push
                    // notification keep counting instead.
                    CommonData.getPreferences(mContext).putLong("nb_starts_without_fb_reminder", 0);
                    displayFacebookReminderDialog();
                }
                else
                    CommonData.getPreferences(mContext).putLong("nb_starts_without_fb_reminder", numberOfStartWihtoutFbReminder+1);

            }
        }
    }

    /**
     * Offers the Open Graph login; "Oui" closes the dialog and clicks the login button, "Non" does
     * nothing.
     */
    private void displayFacebookReminderDialog()
    {
        String message = getString(R.string.fb_reminder_msg);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getParent());

        builder.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Facebook")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        mOpengraphImageButtonLoggin.performClick();
                    }
                })
                .setNegativeButton("Non", null);

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Profile dialog choices: delete revokes the app's permissions and then logs out, disconnect
     * logs out at once.
     */
    private class OpengraphDialogUserListener implements OpengraphDialogUser.DialogUserListener
    {

        @Override
        public void deleteClickListener()
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    opengraphInitUILoggedout(true);
                }
            });

            // A DELETE on the permissions path; failures restore the logged-out display without
            // clearing the saved session.
            Bundle params = new Bundle();
            params.putString("permission", "");
            mAsyncRunner.request("/me/permissions", params, "DELETE", new AsyncFacebookRunner.RequestListener() {

                @Override
                public void onIOException(IOException e, Object state) {
                    RSLog.w(TAG_OPENGRAPH, "DELETE permission onIOException: " + e.getMessage());
                    deleteFailed();
                }

                @Override
                public void onFileNotFoundException(FileNotFoundException e, Object state) {
                    RSLog.w(TAG_OPENGRAPH, "DELETE permission onFileNotFoundException: " + e.getMessage());
                    deleteFailed();
                }

                @Override
                public void onMalformedURLException(MalformedURLException e, Object state) {
                    RSLog.w(TAG_OPENGRAPH, "DELETE permission onMalformedURLException: " + e.getMessage());
                    deleteFailed();
                }

                @Override
                public void onFacebookError(FacebookError e, Object state) {
                    RSLog.w(TAG_OPENGRAPH, "DELETE permission onFacebookError: " + e.getMessage());
                    deleteFailed();
                }

                @Override
                public void onComplete(String response, Object state) {
                    RSLog.d(TAG_OPENGRAPH, "DELETE permission response:"+response);
                    opengraphLogout();
                }

                private void deleteFailed()
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            opengraphInitUILoggedout(false);
                        }
                    });
                }

            }, null);
        }

        @Override
        public void deconnectionClickListener() {
            opengraphLogout();
        }
    }

    /**
     * Clears the in-flight flag on every outcome; only onComplete records the posted track, even
     * when the response contains an error.
     */
    private class OpengraphPostListener implements AsyncFacebookRunner.RequestListener
    {
        @Override
        public void onComplete(String response, Object state)
        {
            if (!response.contains("error"))
                RSLog.v(TAG_OPENGRAPH, "Post Complete (response="+response+")");
            else
                RSLog.e(TAG_OPENGRAPH, "Post Complete with error :"+response);

            mOpengraphLastIdTrackPublished = ((MetaData)state).ids;
            mOpengraphIsPublishing = false;
        }

        @Override
        public void onIOException(IOException e, Object state) {
            mOpengraphIsPublishing = false;
            RSLog.w(TAG_OPENGRAPH, "Exception opengraphPostListener :"+e.getMessage());
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            mOpengraphIsPublishing = false;
            RSLog.w(TAG_OPENGRAPH, "Exception opengraphPostListener :"+e.getMessage());
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            mOpengraphIsPublishing = false;
            RSLog.w(TAG_OPENGRAPH, "Exception opengraphPostListener :"+e.getMessage());
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            mOpengraphIsPublishing = false;
            RSLog.w(TAG_OPENGRAPH, "Exception opengraphPostListener :"+e.getMessage());
        }
    }

    // Adswizz
    private int mDurationMilliseconds = 0;

    /**
     * Handles tags found in the AAC stream. Empty tables are logged, "StreamTitle" values are
     * matched against the playlist, and "metadata" values matching the configured pattern may open
     * an ad page for the given duration.
     */
    BufferReader.OnMetadataListener mMetadataListener = new BufferReader.OnMetadataListener() {

        @Override
        public void onMetadataFound(Hashtable<String, String> metadata)
        {
            if (metadata.isEmpty())
            {
                RSLog.w(TAG_NRJPlayer, "no metadatas found in stream: metadatas is empty");
            }
            else if (metadata.containsKey("StreamTitle"))
            {
                synchroniseOnIcyMetaData(metadata.get("StreamTitle"));
            }
            else if (metadata.containsKey("metadata"))
            {
                // The pattern is compiled on each tag, so a new value from configuration applies
                // at once.
                Pattern pattern = Pattern.compile(mCamPlayerMetadataRegex);

                Matcher matcher = pattern.matcher(metadata.get("metadata"));

                if (matcher.find())
                {
                    String contextStr = matcher.group();
                    // Keeps the text after the first "="; a match "key=abc" gives "abc".
                    contextStr = contextStr.substring(contextStr.indexOf("=") + 1);

                    mUrlPub = new String();
                    mUrlPub = ""+CamHandlerService.getCamInstance(RadiosActivity.this).get("adswizz_url_pub", "ERROR");

                    if (!mUrlPub.equals("ERROR"))
                    {
                        // The URL template's cache-buster placeholder gets the current time in ms,
                        // and the context placeholder the extracted text.
                        mUrlPub = mUrlPub.replace("cb=%@", "cb=" + String.valueOf(System.currentTimeMillis()));
                        mUrlPub = mUrlPub.replace("context=%@", "context=" + contextStr);

                        RSLog.v(TAG_NRJPlayer, "  PUB!!! => url:" + mUrlPub);

                        mDurationMilliseconds = 0;

                        if (metadata.containsKey("durationMilliseconds"))
                        {
                            String durationMillisecondsString = metadata.get("durationMilliseconds");

                            // Without a duration no ad page opens, even though the URL was built.
                            if (durationMillisecondsString == null) return;

                            // only show pub if application is currently in foreground
                            if (NRJCoreApplication.isActivityVisible())
                            {
                                try
                                {
                                    // A non-numeric duration is logged and nothing opens.
                                    mDurationMilliseconds = Integer.parseInt(durationMillisecondsString);

                                    // An ad page already open is reloaded with the new URL instead
                                    // of stacking a second one.
                                    if (WebviewActivity.getInstance() != null)
                                    {
                                        RSLog.v(TAG_NRJPlayer, "  une instance de l'activité de pub existe deja => on change le contenu de la webview!");
                                        WebviewActivity.getInstance().loadPub(mUrlPub, mDurationMilliseconds);
                                    }
                                    else
                                    {
                                        RSLog.v(TAG_NRJPlayer, "  pas d'instance de l'activity de pub => startActivity!");
                                        startWebview(mUrlPub, mDurationMilliseconds);
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    RSLog.w(TAG_NRJPlayer, "Exception: " + e.getMessage() + " when trying to parse durationMilliseconds from metadata");
                                }
                            }
                        }
                    }
                    else
                    {
                        RSLog.w(TAG_NRJPlayer, "CamHandlerService.getCamInstance(this).get('adswizz_url_pub') returs ERROR => pas de chargement de la pub");
                    }


                }
            }
        }

        // Opens WebviewActivity with the URL and duration on the parent's main thread, only when a
        // network is connected.
        private void startWebview(final String urlPub, final int durationMillisecondsOfThePub)
        {
            (RadiosActivity.this.getParent()).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Log.v(TAG_NRJPlayer, "startWebview(" + urlPub + ", " + durationMillisecondsOfThePub + ")");

                        if (ConnectivityUtil.isConnected(RadiosActivity.this.getParent()))
                        {
                            mIntentWebview = new Intent(RadiosActivity.this.getParent(), WebviewActivity.class);
                            mIntentWebview.putExtra("url", urlPub);
                            mIntentWebview.putExtra("durationMilliseconds", durationMillisecondsOfThePub);
                            RadiosActivity.this.startActivity(mIntentWebview);
                            overridePendingTransition(R.anim.incoming, R.anim.outgoing);
                        }
                        else
                        {
                            Log.w(TAG_NRJPlayer, "not connected => webview pub not launched");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG_NRJPlayer, "Exception " + e.getMessage() + " when trying to start adswizz pub (webview)");
                    }
                }
            });

        }
    };

    /**
     * Runs 2500 ms after the AAC player reports a stop; if it still counts as playing and no new
     * radio is loading, the player is marked stopped and redrawn.
     */
    private Runnable myRunnableAACPlayerStopped = new Runnable()
    {
        public void run()
        {
            getParent().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mPlayer != null && !mPlayer.isLoading() && mPlayer.isPlaying()) {
                        RSLog.v(TAG_NRJPlayer, "aacPlayerCallback.playerStopped() (post delayed executed)"+mPlayer.toString());
                        mPlayer.setPrepared(false);
                        mPlayer.setBuffering(false);
                        mPlayer.getMediaPlayerAAC().playerState = MediaPlayerAAC.PlayerState.STOPPED;
                        refreshUI();
                    }
                }
            });

        }
    };

    /**
     * AAC decoder callbacks, translated into the service's flags and a UI refresh; stops are
     * debounced because playerStarted cancels the pending stop runnable.
     */
    private PlayerCallback aacPlayerCallback = new PlayerCallback() {

        @Override
        public void playerStopped(int perf) {

            // the stop is handled later by a delayed runnable on the main thread
            if (mPlayer != null)
            {
                RSLog.v(TAG_NRJPlayer, "AAC playerStopped() (nothing is done here)"+mPlayer.toString());
                // A new start within 2500 ms cancels this, so a stop followed by a restart does
                // not flash the stopped state.
                mUiHandler.postDelayed(myRunnableAACPlayerStopped, 2500);
            }
        }

        @Override
        public void playerStarted() {
            if (mPlayer != null)
            {
                mUiHandler.removeCallbacks(myRunnableAACPlayerStopped);
                RSLog.v(TAG_NRJPlayer, "AAC playerStarted() "+mPlayer.toString());

                // The first start marks the player prepared and playing and restarts metadata
                // polling; a start while already playing stops the decoder instead.
                if (!mPlayer.isPlaying())
                {
                    mPlayer.setPrepared(true);
                    mPlayer.getMediaPlayerAAC().playerState = MediaPlayerAAC.PlayerState.PLAYING;

                    mUiHandler.post(launchMetaData);

                    mPlayer.setBuffering(false);

                    RadiosActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            refreshUI();
                        }
                    });

                    return;
                }
                else
                {
                    mPlayer.getMediaPlayerAAC().stop();
                }
            }
        }

        // Switches the decoder state between PLAYING and BUFFERING_WHILE_PLAYING when its buffer
        // runs dry or refills, and redraws.
        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int minSize, int maxSize)
        {
            if (!isPlaying && mPlayer.getMediaPlayerAAC().playerState == MediaPlayerAAC.PlayerState.PLAYING)
            {
                RSLog.v(TAG_NRJPlayer, "AAC player PCMFeedBuffer() Playing but need to buffer => loading (refreshUI()) "+mPlayer.toString());
                mPlayer.getMediaPlayerAAC().playerState = MediaPlayerAAC.PlayerState.BUFFERING_WHILE_PLAYING;
                refreshUI();
            }
            else if (isPlaying && mPlayer.getMediaPlayerAAC().playerState == MediaPlayerAAC.PlayerState.BUFFERING_WHILE_PLAYING)
            {
                RSLog.v(TAG_NRJPlayer, "AAC player PCMFeedBuffer() Buffering finished => playing (refreshUI())"+mPlayer.toString());
                mPlayer.getMediaPlayerAAC().playerState = MediaPlayerAAC.PlayerState.PLAYING;
                refreshUI();
            }
        }

        // Decoder failure. The stall check is cancelled and the state set to STOPPED, then: during
        // an alarm the jingle plays; "Cannot start native decoder" retries the start unless
        // another radio is buffering; any other exception shows the loading error; a null one just
        // resets the flags.
        @Override
        public void playerException(Throwable t)
        {
            if (mPlayer != null)
            {
                // stopping the test because the stream can't play
                messageHandler.removeMessages(TEST_IF_SOMETHING_IS_PLAYING);

                Log.w(TAG_NRJPlayer, "AAC player Exception("+ t.getMessage() + ") (AAC) "+mPlayer.toString());

                mPlayer.getMediaPlayerAAC().playerState = MediaPlayerAAC.PlayerState.STOPPED;

                if (AlarmActivity.alarmOn)
                {
                    RSLog.w(TAG_NRJPlayer, "aacPlayerCallback.playerException() cas0 (trying to play a radio but alarmOn=true -> playJingle)");
                    mPlayer.setPrepared(false);
                    mPlayer.setLoading(false);
                    mPlayer.setBuffering(false);

                    playJingle();
                }
                else
                {
                    // Every case except the retry makes a regional current radio return to its
                    // national values.
                    boolean restoreNational = true;
                    if (t != null && t.getMessage() != null && t.getMessage().equals("Cannot start native decoder"))
                    {
                        restoreNational = false;

                        RSLog.w(TAG_NRJPlayer, "aacPlayerCallback.playerException() cas1");
                        mPlayer.setLoading(true);

                        if (!mPlayer.isBuffering())
                        {
                            Log.w(TAG_NRJPlayer, "=> try to start again "+mPlayer.toString());
                            mPlayer.getMediaPlayerAAC().start();
                        }
                        else
                            RSLog.w(TAG_NRJPlayer, "isBuffering==true donc une autre radio est en train de charger => on arrete alors d'essayer de jouer la radio qui ne fonctionne pas");
                    }
                    else if (t != null)
                    {
                        RSLog.w(TAG_NRJPlayer, "aacPlayerCallback.playerException() cas2");
                        mPlayer.setPrepared(false);
                        mPlayer.setLoading(false);
                        mPlayer.setBuffering(false);

                        RadiosActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder alertbox = new AlertDialog.Builder(getParent());
                                alertbox.setMessage(R.string.erreur_de_chargement);
                                alertbox.setNeutralButton("OK", null);

                                alertbox.show();
                            }
                        });
                    }
                    else
                    {
                        RSLog.w(TAG_NRJPlayer, "aacPlayerCallback.playerException() cas3");
                        mPlayer.setPrepared(false);
                        mPlayer.setLoading(false);
                        mPlayer.setBuffering(false);
                    }

                    if (restoreNational)
                    {
                        if (CommonData.getCurrentRadio().isRegional())
                            CommonData.getCurrentRadio().restoreNationalValues();
                    }
                }

                // update UI after any case
                RadiosActivity.this.runOnUiThread(new Runnable() {
                    // Runs after every case; loading is cleared after the redraw, so the redraw
                    // still sees the retry case's loading state.
                    public void run() {
                        refreshUI();
                        mPlayer.setLoading(false);
                    }
                });

            }
        }

    };

}
