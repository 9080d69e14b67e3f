package fr.zenrevan.nrjcore.player;

import android.content.Context;
import android.os.Handler;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.BufferReader;
import com.spoledge.aacdecoder.PlayerCallback;

import fr.zenrevan.nrjcore.util.Geolocalisation;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import redshift.service.CamHandlerService;

/**
 * Orchestre un AACPlayer
 *
 */
public class MediaPlayerAAC {
       private static final String TAG = MediaPlayerAAC.class.getSimpleName();

       //Capacite du buffer de decodage (ms) donnee a l'AACPlayer
       private final int CONSTANT_decodeBufferCapactityMs=200;

       /**
        * Sentinel meaning no phone id yet; start() keeps retrying the lookup while it still equals
        * "ERROR", and sends it as listenerid if the lookup fails.
        */
       private  String cam_IdPhone="ERROR";

       /**
        * Tag Adswizz utilise comme "playerid" dans le parametre amsparams
        */
        private String mAdswizzAMSTagStoredInResources="ERROR";

       /**
        * Parametres ajoutes a l'URL du flux :
         listenerid=<identifiant du telephone>
         lat=<float>
         lon=<float>
         * lat/lon ne sont ajoutes que si une position est connue.
       */

        private Handler mHandler;
        public enum PlayerState {STOPPED, PLAYING, BUFFERING, BUFFERING_WHILE_PLAYING }
        public PlayerState playerState;
        private AACPlayer aacPlayer;							// Player Streaming AAC


        private PlayerCallback mPlayerCallbackListener; //Class qui gere l'interface du player avec d'autre système comme étant des listeners
        private BufferReader.OnMetadataListener mListenerMetadata;
        public String mUrlFluxAAC;  //Attribut contenant l'url utilisé (donc possiblement avec des params en + => une fois envoyé).

        public MediaPlayerAAC(String TAG_adswizz)
        {
            // new Handler() binds to the calling thread's Looper, so this must be built on a
            // Looper thread; testMetadata runs there.
            this.mHandler=new Handler();
            this.playerState = PlayerState.STOPPED; //permet d'etre initialisé !
            mAdswizzAMSTagStoredInResources = TAG_adswizz;

            try {
                // mPlayerCallbackListener is still null here; setOnPlayerCallback later attaches
                // the real callback.
                aacPlayer = new AACPlayer(mPlayerCallbackListener, 2000, CONSTANT_decodeBufferCapactityMs);
            }
            catch(Exception e) { e.printStackTrace(); }
        }

        /**
         *
         * @param urlStream  le flux sans params de compta
         * @param context   sert a recuperer l'identifiant du telephone (les params d'URI automatises seront ajoutes ici)
         */
        public void start(String urlStream, Context context)
        {
        		// Reset to the bare URL on every call so query parameters from an earlier start
        		// are not appended twice.
        		mUrlFluxAAC = urlStream;

                //Si nouvelle instance de CamHandler Client  & ancienne ID encore en ERROR
            	if(CamHandlerService.getCamInstance(context)!= null && cam_IdPhone.equalsIgnoreCase("ERROR"))
                    cam_IdPhone = CamHandlerService.getCamInstance(context).get_idPhone();


                if (mUrlFluxAAC.contains("?"))
                    mUrlFluxAAC += "&";
                else
            	    mUrlFluxAAC += "?";

                  //Ajout des params
                  List<NameValuePair> params= new LinkedList<NameValuePair>();
                  //amsparams = playerid:<tag Adswizz>;skey:<temps courant en secondes>
                  String addwizzParams = "playerid:"+mAdswizzAMSTagStoredInResources+";skey:"+(long)(System.currentTimeMillis()*0.001);
                  params.add(new BasicNameValuePair("amsparams", addwizzParams));
                  params.add(new BasicNameValuePair("listenerid", this.cam_IdPhone));

                  //add Latitude & Longitude
                  if (Geolocalisation.mCurrentLocation!=null)
                  {   params.add(new BasicNameValuePair("lat", String.valueOf(Geolocalisation.mCurrentLocation.getLatitude())  ));
                      params.add(new BasicNameValuePair("lon", String.valueOf(Geolocalisation.mCurrentLocation.getLongitude()) ));
                  }

                //On les formate GET
                 String paramsString = URLEncodedUtils.format(params,"utf-8");
                 mUrlFluxAAC += paramsString;

                 this.start(); //Debut du play de la nouvelle URL toute trouvée
        }

        /**
         * Replays mUrlFluxAAC as it stands without rebuilding parameters. Nothing plays until
         * setOnPlayerCallback has succeeded.
         */
        public void start(){
            if (mPlayerCallbackListener != null) {
                //Assignation du listener métadata
                aacPlayer.setOnMetadataListener(mListenerMetadata);
                playerState = PlayerState.BUFFERING;
                aacPlayer.playAsync(mUrlFluxAAC);
            } else
                RSLog.w(TAG, "PlayerCallback has not been initialized (=null)");
        }

        /**
         * Runnable de test : envoie des metadonnees factices d'une publicite au listener metadata,
         * puis se reprogramme 20 secondes plus tard.
         */
        public Runnable testMetadata= new Runnable() {
            @Override
            public void run() {
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("durationMilliseconds", "10000"); //10secondes AD
                params.put("StreamTitle", "");
                params.put("insertionType","midroll"); //pour generic => midroll
                params.put("metadata", "adswizzContext=fHA6MTcx");
                params.put("StreamUrl", "");

                if (mListenerMetadata != null) {
                RSLog.w(TAG,"this is a fake onMetadataFound() (cf. Runnable testMetadata)");
                mListenerMetadata.onMetadataFound(params);
                }
                else
                    RSLog.w(TAG,"metadata listener is null => no metadata can be retrieved");
                // Reschedules itself every 20 s even when no listener is set; stop() does not
                // remove it from mHandler.
                mHandler.postDelayed(testMetadata, 20000); //on le redeclanche 20sec later
            }
        };


        public void stop() {
        	if (aacPlayer != null) {
        		RSLog.i(TAG, "stop acc");
        		aacPlayer.stop();
        		// State changes only when a player exists.
        		playerState = PlayerState.STOPPED;
        	}
        }



        public void setOnPlayerCallback(PlayerCallback pListener) {
            try
            {
                // Recreates the player if the constructor failed; an exception here leaves the
                // previous callback in place, and start() keeps refusing to play.
                if (aacPlayer == null)
                	aacPlayer = new AACPlayer(mPlayerCallbackListener, 2000, CONSTANT_decodeBufferCapactityMs);

                mPlayerCallbackListener = pListener;
                aacPlayer.setPlayerCallback(mPlayerCallbackListener);
            }
            catch(Exception e) { e.printStackTrace(); }
        }


        /**
         * Memorise le listener metadata, applique a l'AACPlayer au prochain start().
         * @param pListener listener des metadonnees du flux
         */
        public void setOnMetadataListener(BufferReader.OnMetadataListener pListener) {
            if (pListener!=null)
                RSLog.v(TAG, "Metadata listener set! (setOnMetadataListener())");

            this.mListenerMetadata = pListener; //oblige le Player AAC a appliquer aussi le meme Metadata Listener
        }
}
