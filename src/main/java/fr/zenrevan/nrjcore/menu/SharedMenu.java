package fr.zenrevan.nrjcore.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import fr.zenrevan.nrjcore.activity.PodcastDetailActivity;
import fr.zenrevan.nrjcore.activity.PodcastsActivityGroup;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.ParsableEpisode;
import fr.zenrevan.nrjcore.model.Radio;
import fr.zenrevan.nrjcore.util.RSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedMenu {
  private static final String LOG_TAG = SharedMenu.class.getName();
  
  /**
   * A appeler dans la méthode onCreateOptionsMenu de l'activity racine
   *
   * @param mainActivity
   * @param menu
   * @return
   */
  public static boolean onCreateOptionsMenu(Activity mainActivity, Menu menu) {
    MenuInflater inflater = mainActivity.getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return true;
  }
  
  /**
   * A appeler dans la méthode onPrepareOptionsMenu de l'activity racine
   *
   * @param mainActivity
   * @param menu
   * @return
   */
  public static boolean onPrepareOptionsMenu(Activity mainActivity, Menu menu) {
    // Returning false keeps the options menu from being shown, which happens while no player is
    // set. Item 0 of R.menu.menu must be the "à l'écoute" entry, which is enabled only while
    // playing or buffering.
    boolean superPrepareOptions = true;
    if (CommonData.getPlayer() != null) {
      // On décide si on active le lien vers "a l'écoute" ou pas
      if (CommonData.getPlayer().isPlaying() || CommonData.getPlayer().isBuffering()) {
        menu.getItem(0).setEnabled(true);
      } else {
        menu.getItem(0).setEnabled(false);
      }
      superPrepareOptions = true;
    } else {
      superPrepareOptions = false;
    }
    return superPrepareOptions;
  }
  
  /**
   * A appeler dans la méthode onOptionsItemSelected de l'activity racine
   *
   * @param mainActivity
   * @param item
   * @return
   */
  public static boolean onOptionsItemSelected(Activity mainActivity, MenuItem item) {
    boolean handled = true;
    // Other items return false so the activity can fall back to its default handling.
    if (item.getItemId() == R.id.menu_item_quit) {
      quitApplication(mainActivity);
    } else if (item.getItemId() == R.id.menu_item_alecoute) {
      RSLog.v(LOG_TAG, "menu_item_alecoute");
      goToWhatIsBeeingListened(mainActivity);
    } else {
      handled = false;
    }
    return handled;
  }
  
  /**
   * Permet de retourner à l'onglet correspondant au contenu écouté actuellement s'il y en a un
   */
  public static void goToWhatIsBeeingListened(Context context) {
    // Si un média est actuellement lu
    if (CommonData.getPlayer() != null && CommonData.getPlayer().getCurrentMedia() != null) {
      // Si c'est un épisode qui est lu, on doit aller dans le sous-onglet "Podcasts"
      // de l'onglet Radio si l'activity existe sinon dans l'onglet "Podcasts"
      if (CommonData.getPlayer().getCurrentMedia() instanceof ParsableEpisode) {
        try {
          // The class is looked up by name so this module builds without it. If it is absent, the
          // episode is shown from main tab 1 instead.
          Class<?> classMaster = Class.forName(CommonData.runOnTablet ? "fr.zenrevan.NRJTab.activity.RadioTabActivity" : "fr.zenrevan.nrj.activity.RadioTabActivity");
          
          // On affiche l'onglet
          MainTabActivity.setCurrentTab(0);
          
          Method setCurrentTabMethod = null;
          Method[] methods = classMaster.getMethods();
          // Keeps the last method whose name equals setCurrentTab ignoring case. It is invoked
          // with a null target, so it must be static and take a single int.
          for (Method m : methods) {
            if (m.getName().equalsIgnoreCase("setCurrentTab")) {
              setCurrentTabMethod = m;
            }
          }
          
          if (setCurrentTabMethod != null) {
            // Sub-tab 1 is the "Podcasts" sub-tab of the radio tab.
            setCurrentTabMethod.invoke(null, 1);
          }
        } catch (ClassNotFoundException cnfe) {
          MainTabActivity.setCurrentTab(1);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        
        // Runs whatever the reflection gave, and invocation errors above are ignored.
        // PodcastsActivityGroup.group must already be set.
        Intent intent = new Intent(context, PodcastDetailActivity.class);
        
        // On récupère l'index du podcast
        int position = CommonData.getCurrentIndexPodcast();
        
        intent.putExtra("position", position);
        // Each podcast gets its own activity id, so position 3 gives "podcast_detail3".
        View nextView = PodcastsActivityGroup.group.getLocalActivityManager()
            .startActivity("podcast_detail" + String.valueOf(position), intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            .getDecorView();
        PodcastsActivityGroup.group.replaceView(nextView);
      } else if (CommonData.getPlayer().getCurrentMedia() instanceof Radio) {
        // TODO Vérifier que ça reste le comportement voulu
        // On remet l'onglet sur la partie you/me si ce n'est pas le cas
        // Pour faire quelque chose de plus élaboré, il faudrait
        // gérer les sous-onglets avec des TabHost...
        MainTabActivity.setCurrentTab(0);
        // Without the class, only the main tab changes here.
        try {
          Class<?> classMaster = Class.forName(CommonData.runOnTablet ? "fr.zenrevan.NRJTab.activity.RadioTabActivity" : "fr.zenrevan.nrj.activity.RadioTabActivity");
          
          Method setCurrentTabMethod = null;
          Method[] methods = classMaster.getMethods();
          for (Method m : methods) {
            if (m.getName().equalsIgnoreCase("setCurrentTab")) {
              setCurrentTabMethod = m;
            }
          }
          
          if (setCurrentTabMethod != null) {
            setCurrentTabMethod.invoke(null, 0);
          }
        } catch (ClassNotFoundException cnfe) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
      }
    }
  }
  
  /**
   * Quitte l'application et stoppe aussi les services
   */
  private static void quitApplication(Activity clientActivity) {
    // Each service intent stored in CommonData is stopped before System.exit ends the process. An
    // unset intent is skipped.
    if (CommonData.getPlaybackServiceIntent() != null) {
      clientActivity.stopService(CommonData.getPlaybackServiceIntent());
    }
    if (CommonData.getAppServiceIntent() != null) {
      clientActivity.stopService(CommonData.getAppServiceIntent());
    }
    System.exit(0);
  }
}
