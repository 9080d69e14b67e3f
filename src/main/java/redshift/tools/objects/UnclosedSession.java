/*
 * Records a session id with its creation time and renders it as a CLOSE action whose time
 * attribute is the session's age in seconds. writeUnclosedSession appends instances to a file of
 * serialized objects, and readUnclosedSession reads them back. Because the date is serialized too,
 * a session read back later still counts its age from its original creation.
 */
package redshift.tools.objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import redshift.tools.Cam;
import redshift.tools.xmltools;

public class UnclosedSession implements Serializable {
	private static final long serialVersionUID = -9198043113740573236L;
	private String sessionId;
    private Date date;

    public UnclosedSession(String sessionId) {
        super();
        this.sessionId = sessionId;
        this.date = new Date();
    }

    public String getUnclosedSessionStr() {
        // Whole seconds since construction: 125,800 ms gives 125.
        int time = (int) ((new Date().getTime() - this.date.getTime()) / 1000);
        // A session whose age has reached Cam.delayConserv gives the empty string, so appending it
        // adds nothing.
        return (time < Cam.delayConserv) ? "<action name=\"CLOSE\" sessionid=\"" + this.sessionId + "\" time=\"" + time + "\" />" : "";
    }

    /**
     * @param u the unclosed session to write in file
     * @param fileName the file name
     */
    public static void writeUnclosedSession(UnclosedSession u, String fileName) {
        // Whether the file exists is checked before writing, and that decides the stream class
        // serialize uses.
        xmltools.WriteFile(fileName, serialize(u, !(new File(fileName)).exists()));
    }

    /**
     * serialize the unclosed session
     * 
     * @param e the unclosed session
     * @param newFile whether the target file does not exist yet
     * @return the serialized bytes, or null on failure
     */
    private static byte[] serialize(UnclosedSession e, boolean newFile)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes = null;
        try
        {
            ObjectOutputStream stream;
            if (newFile)
                stream = new ObjectOutputStream(bos);
            else
                stream = new AppendableObjectOutputStream(bos);

            stream.writeObject(e);
            // Closing flushes the object stream into bos before its bytes are taken.
            stream.close();

            bytes = bos.toByteArray();
        } catch (IOException ex) {
            // Nothing to do
        }
        return bytes;
    }

    @SuppressWarnings("resource")
    public static List<UnclosedSession> readUnclosedSession(String FileName)
    {
        List<UnclosedSession> webRequests = new ArrayList<UnclosedSession>();
        try (FileInputStream fis = new FileInputStream(FileName);
                ObjectInputStream in = new ObjectInputStream(fis))
        {
            boolean read = true;

            // The loop stops on a null record, or when readObject throws at end of file or on a
            // bad record; the catch keeps the sessions already read.
            while (read) {
                Object object = null;
                object = in.readObject();
                if (object != null) {
                    webRequests.add((UnclosedSession) object);
                } else {
                    read = false;
                }
            }

            in.close();
        } catch (ClassNotFoundException | IOException e) {
            // Nothing to do
        }

        return webRequests;
    }
}
