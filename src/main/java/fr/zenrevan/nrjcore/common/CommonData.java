package fr.zenrevan.nrjcore.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.model.Alarme;
import fr.zenrevan.nrjcore.model.ParsableNews;
import fr.zenrevan.nrjcore.model.ParsablePodcast;
import fr.zenrevan.nrjcore.model.PlayList;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.player.PlaybackService;
import fr.zenrevan.nrjcore.preferences.DatabaseBasedSharedPreferences;
import fr.zenrevan.nrjcore.util.ArtistesManager;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to centralize all the data we might need across the entire lifecycle of the application
 */
public class CommonData {
  private final static String         TAG                  = CommonData.class.getName();
  //*******************************************************************************
  // False parameter (a modifier)
  //*******************************************************************************
  /**
   * L'icône a afficher dans le trayBar et lors d'un résumé (donc pour l'application)
   */
  public static int                                                         iconResourceId       = 0;
  public static boolean                                                     startBlagueActivity  = false;
  /**
   * La couleur du texte pour les listes de TabRadio, l'entête des pages, etc...
   * <br>
   * <strong>Note :</strong> Une ressource ne peut être appelée directement...
   */
  public static String                                                      colorTextPrimary     = null;
  /**
   * La couleur secondaire du texte pour la TabParametres, etc...
   * <br>
   * <strong>Note :</strong> Une ressource ne peut être appelée directement...
   */
  public static String                                                      colorTextSecondary     = null;
  /**
   * La couleur du texte de certaines vue
   * <br>
   * <strong>Note :</strong> Une ressource ne peut être appelée directement...
   */
  public static String                                                      colorTextRadioSpecific = null;
  /**
   * Libellés des onglets News des autres radios
   */
  public static String                                                      newsTabNameFirst;
  public static String                                                      newsTabNameSecond;
  
  /**
   * La liste de toute les radio de NRJ
   */
  private static List<Radio>                                                mRadios              = null;
  private static List<ParsablePodcast>                                      mPodcasts            = null;
  private static List<ParsableNews>                                         mNews                = null;
  /**
   * Also the lock object: every access to it in this class runs inside synchronized (PLAYLISTS).
   */
  private final static List<PlayList>                                       PLAYLISTS            = new ArrayList<PlayList>();
  private static ArtistesManager                                            artistesManager      = null;
  private static List<Object>                                               mAutreListItems      = null;
  private static List<Object>                                               mFrequences          = null;
  public static boolean                                                     ADSHIFT_TEST_APPLICATION = false;
  
  private static DatabaseBasedSharedPreferences                             mPreferences;
  private static ArrayList<Alarme> alarmList;
                                                                            
  // CommonData about Promotion
  private static boolean                                                    hasPromo             = false;
  private static String                                                     promoUrl             = "";
  private static Intent mAppServiceIntent;
  private static Intent mPlaybackServiceIntent;
  private static PlaybackService                                            mPlayer              = null;
  /**
   * Index into the podcasts list. SharedMenu passes it as the "position" extra when it reopens
   * PodcastDetailActivity.
   */
  private static int                                                        currentIndexPodcast  = 0;
  private static int                                                        currentIndexEpisode  = 0;
  
  private static Context                                                    mainContext;
  private static View                                                       mainView;
  
  public final static String                                                VERSION_CODE_KEY     = "version_code_key";
  public final static String                                                GEOLOC_ENABLED_KEY   = "geoloc_enable_key";
  
  /**
   * Whether the application runs on a tablet
   */
  public static boolean                                                     runOnTablet          = false;
                                                                                                 
  private static Radio                                                      sCurrentRadio = null;
                                                                                                 
  private static Bitmap                                                     sCurrentRadioLogoBitmap = null;
  private static String                                                     sCurrentMetadataLabel = null;
  private static Bitmap                                                     sCurrentMetadataCoverBitmap = null;
                                                                                                          
  private static String                                                     sCurrentPodcastName = null;
  private static String                                                     sCurrentEpisodeName = null;
  private static Bitmap                                                     sCurrentPodcastLogoBitmap = null;

  /**
   * Set the list of all radios set application wide
   *
   * @param radios
   */
  public static void setRadios(List<Radio> radios) {
    mRadios = radios;
  }
  
  /**
   * Return the list of radios
   *
   * @return
   */
  public static List<Radio> getRadios() {
    return mRadios;
  }
  
  /**
   * Return a radio by its Id or null if not found
   *
   * @param idProgLive
   * @return
   */
  public static Radio getRadioById(int idProgLive) {
    // Compares idProgLive, as getRadioByIdProgLive does. The first match wins, and null is
    // returned when no radios are set or none match. An exception on one entry is printed and the
    // scan moves to the next.
    Radio currentRadio = null;
    if (mRadios != null) {
      // Cherche la radio correspondante à cet ID
      for (Radio radio : mRadios) {
        try {
          if (radio.idProgLive == idProgLive) {
            currentRadio = radio;
            break;
          }
        } catch (Exception e) {
          e.printStackTrace();
          continue;
        }
      }
    }
    return currentRadio;
  }
  
  /**
   * Return a radio by its idProgLive or null if not found
   *
   * @param idProgLive
   * @return
   */
  public static Radio getRadioByIdProgLive(int idProgLive) {
    // The first match wins. A failing entry is printed and skipped.
    Radio currentRadio = null;
    if (mRadios != null) {
      // Cherche la radio correspondante à cet ID
      for (Radio radio : mRadios) {
        try {
          if (radio.idProgLive == idProgLive) {
            currentRadio = radio;
            break;
          }
        } catch (Exception e) {
          e.printStackTrace();
          continue;
        }
      }
    }
    return currentRadio;
  }
  
  public static Radio getRadioByName(String name) {
    // The match ignores case and the first one wins. A null name matches nothing, since
    // equalsIgnoreCase returns false for null. An entry with a null name throws.
    Radio radio = null;
    if (mRadios != null) {
      for (Radio r : mRadios) {
        if (r.name.equalsIgnoreCase(name)) {
          radio = r;
          break;
        }
      }
    }
    return radio;
  }
  
  /**
   * Remove all stored playlists.
   */
  public static void resetPlaylists() {
    synchronized (PLAYLISTS) {
      PLAYLISTS.clear();
    }
  }
  
  /**
   * Parse the json array which contains the list of playlists and store them, until the playlist of the given radio is found.
   * Each playlist can be accessed by its id (idProgLive from the radios). This method doesn't destroy all playlists.
   *
   * @param radioId
   *              La radio actuellement lue
   * @param currentPlaylistId
   *              L'identifiant de la playlist actuellement lue
   * @param overrideMetaDataSystem
   *              Pour forcer le remplacement d'une playlist qui n'a pas changé
   * @param playlistsJSONArray
   *              L'ensemble des playlist parsée JSON
   * @return Plusieurs cas sont possible :
   *         <ul>
   *         <li>Renvoit vrai si la playlist de la radio a été ajoutée ou remplacée</li>
   *         <li>Renvoit faux si la playlist de cette radio n'a pas été trouvée ou n'a pas changé</li>
   *         </ul>
   */
  public static boolean setPlayLists(int radioId, int currentPlaylistId, boolean overrideMetaDataSystem,
      JSONArray playlistsJSONArray) {
    // Entries are handled in array order, adding new playlists and replacing changed ones. The
    // method stops at the first entry whose id equals radioId and that was added or replaced. A
    // null array throws.
    synchronized (PLAYLISTS) {
      for (int i = 0; i < playlistsJSONArray.length(); i++) {
        try {
          final JSONObject playListJSONObject = playlistsJSONArray.getJSONObject(i);
          final PlayList playList = new PlayList();
          playList.id = playListJSONObject.getInt("id");
          // ts is in seconds and Date takes milliseconds, so ts 90 gives 90000 ms after the epoch.
          playList.last_update = new Date(playListJSONObject.getLong("ts") * 1000L);
          // contains, indexOf and remove all go through PlayList.equals, so "already stored" means
          // whatever that equality defines.
          if (PLAYLISTS.contains(playList)) {
            // An entry is left as it is only when the timestamp is unchanged, currentPlaylistId
            // equals radioId and no override is asked for. If any of these fails, the entry is
            // replaced even when it is identical.
            if (PLAYLISTS.get(PLAYLISTS.indexOf(playList)).last_update.compareTo(playList.last_update) == 0
                && currentPlaylistId == radioId && !overrideMetaDataSystem) {
              continue;
            }
            // Remove then add puts the refreshed playlist at the end of the list.
            PLAYLISTS.remove(playList); // Remove the old one with the old date in case
            PLAYLISTS.add(playList); // Change the old one with the old date for the new one
            if (playList.id.equals(radioId)) {
              // Returning here leaves the rest of the array unread.
              return true;// On a la playlist de la Radio actuelle
            }
          }
          // La playlist n'a pas encore été ajouté
          else {
            PLAYLISTS.add(playList);
            if (playList.id.equals(radioId)) {
              return true;// On a la playlist de la Radio actuelle
            }
          }
        } catch (JSONException e) {
          // A malformed entry is only logged. The loop goes on with the next one.
          RSLog.w(TAG, e.toString());
        }
      }
      // Reached when the radio's playlist was absent, skipped as unchanged, or could not be
      // parsed.
      return false;
    }
  }

  public static void showVoileBlancOnRadioLogo(Context ctx, Radio radio, View mVoileBlancOnRadioLogo) {
    // The overlay is hidden only when the is_leman resource is true and the radio is premium. In
    // every other case it is shown.
    final boolean is_leman = ctx.getResources().getBoolean(R.bool.is_leman);
    if (is_leman) {
      if (radio.isPremium) {
        mVoileBlancOnRadioLogo.setVisibility(View.INVISIBLE);
      } else {
        mVoileBlancOnRadioLogo.setVisibility(View.VISIBLE);
      }
    } else {
      mVoileBlancOnRadioLogo.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Return a specific playlist for the idProgLive id of this playlist.
   *
   * @param idProgLive
   * @return PlayList playlist for this idProgLive
   */
  public static PlayList getActualPlayList(int idProgLive) {
    PlayList playlistReturn = null;
    // Returns the first playlist whose id equals idProgLive, or null if none does.
    synchronized (PLAYLISTS) {
      for (PlayList playlist : PLAYLISTS) {
        if (playlist.id.equals(idProgLive)) {
          return playlist;
        }
      }
    }
    return playlistReturn;
  }
  
  /**
   * Return the list of all stored playlists.
   *
   * @return List<PlayList>
   */
  public static List<PlayList> getPlayLists() {
    // Returns the live list, not a copy. The lock is released on return, so a caller that iterates
    // must synchronize on the returned list itself.
    synchronized (PLAYLISTS) {
      return PLAYLISTS;
    }
  }

  /**
   * Set the list of podcasts
   *
   * @param podcasts
   */
  public static void setPodcasts(List<ParsablePodcast> podcasts) {
    // XXX Si un podcast n'a pas d'épisode, on le supprime de la liste
    for (int i = 0; i < podcasts.size(); i++) {
      // Mutates the caller's list in place, so it must be modifiable. A podcast whose episodes are
      // null throws here.
      if (podcasts.get(i).episodes.size() == 0) {
        podcasts.remove(i);
        // Steps back so the element that shifted into slot i is checked too. With [A(0 episodes),
        // B(0), C(3)], removing A at i=0 brings B to 0, and i-- then i++ checks it.
        i--;
      }
    }
    mPodcasts = podcasts;
  }

  /**
   * Return the list of podcasts
   *
   * @return
   */
  public static List<ParsablePodcast> getPodcasts() {
    return mPodcasts;
  }
  
  public static void setPlaybackServiceIntent(Intent service) {
    mPlaybackServiceIntent = service;
  }
  
  public static Intent getPlaybackServiceIntent() {
    return mPlaybackServiceIntent;
  }

  public static void setAppServiceIntent(Intent service) {
    mAppServiceIntent = service;
  }
  
  public static Intent getAppServiceIntent() {
    return mAppServiceIntent;
  }

  /**
   * Set an array of {@link ParsableNews} objects
   *
   * @param news
   */
  public static void setNews(List<ParsableNews> news) {
    mNews = news;
  }

  /**
   * Get an array of {@link ParsableNews} objects
   *
   * @return
   */
  public static List<ParsableNews> getNews() {
    return mNews;
  }
  
  public static void setHasPromo(boolean hasPromotion) {
    hasPromo = hasPromotion;
  }

  /**
   * Check if there's a promo available, usually before executing it
   *
   * @return
   */
  public static boolean hasPromo() {
    return hasPromo;
  }

  /**
   * Set Promobox's URI... No type checking
   *
   * @param url
   */
  public static void setPromoUrl(String url) {
    promoUrl = url;
  }

  /**
   * Get Promobox's URI... No type checking
   *
   * @return
   */
  public static String getPromoUrl() {
    return promoUrl;
  }

  /**
   * Set the current playback instance
   *
   * @param player
   */
  public static void setPlayer(PlaybackService player) {
    mPlayer = player;
  }

  /**
   * Get the current playback instance
   */
  public static PlaybackService getPlayer() {
    return mPlayer;
  }

  public static void setCurrentIndexPodcast(int index) {
    currentIndexPodcast = index;
  }

  public static int getCurrentIndexPodcast() {
    return currentIndexPodcast;
  }

  public static void setCurrentIndexEpisode(int index) {
    currentIndexEpisode = index;
  }

  public static int getCurrentIndexEpisode() {
    return currentIndexEpisode;
  }

  /**
   * Set the list of alarms
   *
   * @param list
   */
  public static void setAlarmList(ArrayList<Alarme> list) {
    alarmList = list;
  }

  /**
   * Get the list of alarms
   */
  public static ArrayList<Alarme> getAlarmList() {
    return alarmList;
  }

  /**
   * Return an alarm from its ID
   *
   * @param id
   * @return null si aucune alarm est trouve avec cette Id, sinon l'Alarm correspondante
   */
  public static Alarme getAlarmById(int id) {
    // No break, so with duplicate ids the last matching alarm in the list is returned.
    Alarme resultAlarm = null;
    if (alarmList != null) {
      for (Alarme alarm : alarmList) {
        if (alarm.id == id) {
          resultAlarm = alarm;
        }
      }
    }
    return resultAlarm;
  }

  /**
   * Retrieve an artists manager for the application
   *
   * @param context
   * @return
   */
  public synchronized static ArtistesManager getArtistesManager(Context context) {
    // Created once and shared. Only the first context passed is used, and later ones are ignored.
    if (artistesManager == null) {
      artistesManager = new ArtistesManager(context);
    }
    return artistesManager;
  }
  
  public synchronized static void closeArtistesManager(Context ctx) {
    // Does nothing if the manager was never created. The next getArtistesManager opens a new one.
    if (artistesManager != null) {
      artistesManager.close();
      artistesManager = null;
    }
  }
  
  public synchronized static DatabaseBasedSharedPreferences getPreferences(Context ctx) {
    // Built once with the first context given, and later ctx arguments are ignored. The listener
    // takes no action on new values.
    if (mPreferences == null) {
      mPreferences = new DatabaseBasedSharedPreferences(ctx, new DatabaseBasedSharedPreferences.PropertyChangeListener() {
        
        @Override
        public void handleNewValue(Context ctx, String key, String value) {
          
        }
        
        @Override
        public boolean supports(String property) {
          // Every property is reported as unsupported.
          return false;
        }
      });
    }
    return mPreferences;
  }

  /**
   * Set the list of items that will be loaded into the list view inside the Autre radios tab activity
   *
   * @param list
   *              List<Object> des listes d'autre radio!
   */
  public static void setAutreListItems(List<Object> list) {
    mAutreListItems = list;
  }

  /**
   * Get the array list of elements for the Autres radios listview
   *
   * @return List<Object> objets pour la listView
   */
  public static List<Object> getAutreListItems() {
    return mAutreListItems;
  }

  /**
   * Set the list of items that will be loaded into the list view inside the Frequences tab activity
   *
   * @param list
   *        List<Object> de la liste des fréquences
   */
  public static void setFrequences(List<Object> list) {
    mFrequences = list;
  }

  /**
   * Get the array list of elements for the Frequences listview
   *
   * @return List<Object> de la liste des fréquences!
   */
  public static List<Object> getFrequences() {
    return mFrequences;
  }

  public static void setMainContext(Context context) {
    mainContext = context;
  }

  public static Context getMainContext() {
    return mainContext;
  }

  public static void setMainLayout(View view) {
    mainView = view;
  }

  public static View getMainLayout() {
    return mainView;
  }

  public static Radio getCurrentRadio() {
    return sCurrentRadio;
  }

  public static void setCurrentRadio(Radio radio) {
    sCurrentRadio = radio;
  }

  public static Bitmap getCurrentRadioLogoBitmap() {
    return sCurrentRadioLogoBitmap;
  }

  public static void setCurrentRadioLogoBitmap(Bitmap bitmap) {
    sCurrentRadioLogoBitmap = bitmap;
  }

  public static String getCurrentMetadataLabel() {
    return sCurrentMetadataLabel;
  }

  public static void setCurrentMetadataLabel(String metadataLabel) {
    sCurrentMetadataLabel = metadataLabel;
  }

  public static Bitmap getCurrentMetadataCoverBitmap() {
    return sCurrentMetadataCoverBitmap;
  }

  public static void setCurrentMetadataCoverBitmap(Bitmap bitmap) {
    sCurrentMetadataCoverBitmap = bitmap;
  }

  public static String getCurrentPodcastName() {
    return sCurrentPodcastName;
  }

  public static void setCurrentPodcastName(String podcastName) {
    sCurrentPodcastName = podcastName;
  }

  public static String getCurrentEpisodeName() {
    return sCurrentEpisodeName;
  }

  public static void setCurrentEpisodeName(String podcastName) {
    sCurrentEpisodeName = podcastName;
  }

  public static Bitmap getCurrentPodcastLogoBitmap() {
    return sCurrentPodcastLogoBitmap;
  }

  public static void setCurrentPodcastLogoBitmap(Bitmap podcastLogoBitmap) {
    sCurrentPodcastLogoBitmap = podcastLogoBitmap;
  }
}
