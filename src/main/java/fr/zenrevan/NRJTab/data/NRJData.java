/*
 * Keeps parsed NRJ content in static lists shared by the whole process: TV channels, the top 20
 * tracks, TV replay collections, wall videos and "à la une" items. Each setter replaces the stored
 * list reference and each getter hands back that same reference, so every getter returns null
 * until its setter has run. The only lookup, getTVReplayCollectionById, searches the stored
 * collection list.
 */
package fr.zenrevan.NRJTab.data;

import fr.zenrevan.nrjcore.model.ParsableMorceau;
import fr.zenrevan.nrjcore.model.ParsableTVReplayCollection;
import fr.zenrevan.nrjcore.model.ParsableTVReplayVideo;
import fr.zenrevan.nrjcore.model.TV;

import java.util.List;

public class NRJData {
    private static final String LOG_TAG = NRJData.class.getName();

    private static List<TV> mTVs = null;

    private static List<ParsableMorceau> mTop20Morceaux = null;

    private static List<ParsableTVReplayCollection> mTVReplayCollections = null;

    private static List<ParsableTVReplayVideo> mWallVideos = null;
    /**
     * Held as Object, so these items can be of mixed types and callers must check each item's type
     * before using it.
     */
    private static List<Object> mTVReplayALaUneItems = null;

    public static void setTVs(List<TV> tvs) {
        mTVs = tvs;
    }

    public static List<TV> getTVs() {
        return mTVs;
    }

    public static List<ParsableMorceau> getTop20Morceaux() {
        return mTop20Morceaux;
    }

    public static void setTop20Morceaux(List<ParsableMorceau> top20Morceaux) {
        NRJData.mTop20Morceaux = top20Morceaux;
    }

    public static void setTVReplayCollections(List<ParsableTVReplayCollection> mTVReplayIRs) {
        NRJData.mTVReplayCollections = mTVReplayIRs;
    }

    public static List<ParsableTVReplayCollection> getTVReplayCollections() {
        return mTVReplayCollections;
    }

    /**
     * Scans every collection without stopping early, so when several share the id the last match
     * is returned, and null when none match; calling this before setTVReplayCollections throws
     * NullPointerException.
     */
    public static ParsableTVReplayCollection getTVReplayCollectionById(int collectionID) {
        ParsableTVReplayCollection collection = null;
        for (ParsableTVReplayCollection aCollection : mTVReplayCollections) {
            if (aCollection.id == collectionID) {
                collection = aCollection;
            }
        }
        return collection;
    }

    public static void setTVReplayALaUneItems(List<Object> mTVReplayALaUneItems) {
        NRJData.mTVReplayALaUneItems = mTVReplayALaUneItems;
    }

    public static List<Object> getTVReplayALaUneItems() {
        return mTVReplayALaUneItems;
    }

    public static void setWallVideos(List<ParsableTVReplayVideo> mNews) {
        NRJData.mWallVideos = mNews;
    }

    public static List<ParsableTVReplayVideo> getWallVideos() {
        return mWallVideos;
    }
}
