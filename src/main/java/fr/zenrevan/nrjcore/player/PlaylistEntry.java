package fr.zenrevan.nrjcore.player;

import fr.zenrevan.nrjcore.model.Radio;

/**
 * Une entrée d'une playlist : stocke les infos de construction du PlaylistEntry
 *
 */
public class PlaylistEntry {
    // Url of the media
    public final String url;
    // Title of the entry
    public final String title;
    // True if the entry is a stream
    public final boolean isStream;
    //Format of the radio for the player
    public Radio.Format formatAudio;
    //Object "Media" that need to be prepare to be played
    public Object currentMedia;
    //ID of the entry
    public int id;
    //ID d'un programme éventuel le cas echeant
    public int idProgLive;


    /**
     * Instancie une entrée en fonction du type de média (stream ou emission)
     * @param id
     * @param idProgLive
     * @param url
     * @param title
     * @param isStream
     * @param refMedia
     * @param format
     */
    public PlaylistEntry(int id, int idProgLive, String url,String title,boolean isStream, Object refMedia,Radio.Format format) {
        this.id= id;
        this.idProgLive = idProgLive;

        // url, title and isStream are fixed at construction. id, idProgLive, formatAudio and
        // currentMedia stay public and can be changed afterwards.
        this.url = url;
        this.title = title;
        this.isStream = isStream;
        this.currentMedia = refMedia;

        this.formatAudio = format;
    }
}
