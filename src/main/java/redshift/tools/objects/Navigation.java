package redshift.tools.objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import redshift.tools.Cam;
import redshift.tools.xmltools;

/**
 * The page list is serialized along with the session fields. A Page that is not Serializable makes
 * serialize fail with NotSerializableException, an IOException, so it returns null.
 */
public class Navigation implements Serializable {
    /**
     * The navigation index status
     */
    public Cam.Status status;
    /**
     * The phone id
     */
    private String idPhone;
    /**
     * The page list
     */
    private List<Page> pages;
    private String sessionId;
    private String version;
    private static final long serialVersionUID = -3668681864835211121L;

    /**
     * Returns the numbers of pages that belongs to the navigation
     *
     * @return The number of pages
     */
    public int size() {
        // pages is created by the first addPage, so a navigation with no pages reports 0.
        return pages == null ? 0 : pages.size();
    }

    /**
     * Add a page to the navigation
     *
     * @param p The page
     */
    public void addPage(Page p) {
        if (pages == null) pages = new ArrayList<Page>();
        this.pages.add(p);
    }

    /**
     * Build the navigation request with the given phone id and version
     */
    public String getNavigationStr(String idPhone, String version) {
        // Uses the given phone id and version, not the stored fields. With no pages the result is
        // an empty string.
        String xml = "";
        if (pages != null && pages.size() > 0) {
            xml += "<nav phone=\"" + idPhone + "\" version=\"" + version + "\">";
            for (Page p : pages) {
                xml += p.getPageStr();
            }
            xml += "</nav>";
        }
        return xml;
    }

    /**
     * Build the navigation request with the stored session id, phone id and version
     */
    public String getUnclosedNavigationStr() {
        String xml = "";
        if (pages != null && pages.size() > 0) {
            // These fields are set only by writeNavigation. On a navigation never written they
            // print as "null".
            xml += "<nav id_session=\"" + this.sessionId + "\" phone=\"" + this.idPhone + "\" version=\"" + this.version + "\">";
            for (Page p : pages) {
                xml += p.getPageStr();
            }
            xml += "</nav>";
        }
        return xml;
    }



    /**
     * Store the session data in the navigation and append it to the file
     */
    public static void writeNavigation(Navigation nav, String fileName, String sessionId, String idPhone, String version) {
        // An empty navigation is neither stored nor given session data.
        if (nav.pages != null && nav.pages.size() > 0) {
            // The fields are set before serialize so they are part of the stored bytes and come
            // back through readNavigation.
            nav.sessionId = sessionId;
            nav.version = version;
            nav.idPhone = idPhone;
            xmltools.WriteFile(fileName, serialize(nav, !(new File(fileName)).exists()));
        }
    }

    /**
     * serialize the navigation
     *
     * @param e the navigation
     * @param newFile whether the target file does not exist yet
     * @return the serialized bytes, or null on failure
     */
    private static byte[] serialize(Navigation e, boolean newFile) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = null;
        try {
            ObjectOutputStream stream;
            // Only a new file gets the plain stream and its header.
            if (newFile)
                stream = new ObjectOutputStream(bos);
            else
                stream = new AppendableObjectOutputStream(bos);

            stream.writeObject(e);
            stream.close();

            bytes = bos.toByteArray();
        } catch (IOException ex) {
            // Nothing to do
        }
        return bytes;
    }

    public static List<Navigation> readNavigation(String FileName) {
        List<Navigation> events = new ArrayList<Navigation>();
        try (FileInputStream fis = new FileInputStream(FileName);
             ObjectInputStream in = new ObjectInputStream(fis)) {
            boolean read = true;
            // Ends when readObject throws EOFException at end of file. A missing file gives an
            // empty list.
            while (read) {
                Object object = null;
                object = in.readObject();
                if (object != null) {
                    events.add((Navigation) object);
                } else {
                    read = false;
                }
            }
            in.close();
        } catch (ClassNotFoundException | IOException e) {
            // Nothing to do
        }

        return events;
    }
}
