package redshift.tools.objects;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import redshift.tools.Base64Coder;
import redshift.tools.Cam;

public class Mail {
    /**
     * The status id
     */
    public Cam.Status status;
    /**
     * The mail id
     */
    private int id;
    /**
     * The mail name
     */
    private String name;
    /**
     * The mail attachments
     */
    private List<Attachment> attachments;
    /**
     * Paramèters associated with the mail
     */
    private Hashtable<String, String> params;

    /**
     * id must be a decimal integer, otherwise Integer.parseInt throws NumberFormatException.
     */
    public Mail(String id, String name) {
        this.id = Integer.parseInt(id);
        this.name = name;
    }

    public Mail(String id, String name, Hashtable<String, String> params) {
        this.id = Integer.parseInt(id);
        this.name = name;
        this.params = params;
    }

    /**
     * Add an attachment on the mail
     *
     * @param a The attachment
     */
    public void addAttachement(Attachment a) {
        if (attachments == null) attachments = new ArrayList<Attachment>();
        attachments.add(a);
    }

    /**
     * Add a parameter on the mail
     *
     * @param paramName  The parameter name
     * @param paramValue The parameter value
     */
    public void addParams(String paramName, String paramValue) {
        // Hashtable rejects a null name or value with a NullPointerException.
        if (params == null) params = new Hashtable<String, String>();
        params.put(paramName, paramValue);
    }

    /**
     * Gets the mail identifier
     *
     * @return The mail id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Build the generated request of this mail object
     */
    public String getMailStr() {
        String XML = "";
        XML += "<action name=\"MAIL\" id=\"" + id + "\">";
        if (params != null && !params.isEmpty()) {
            // Parameters come out in Hashtable enumeration order, not in the order they were
            // added.
            for (Enumeration<String> key = params.keys(); key.hasMoreElements(); ) {
                String cle = key.nextElement();
                if (params.get(cle) != null)
                    XML += "<param name=\"" + cle + "\"><![CDATA[" + params.get(cle) + "]]></param>";
                else
                    XML += "<param name=\"" + cle + "\"><![CDATA[]]></param>";
            }
        }
        // With no attachment added the list stays null and no boundary is written.
        if (attachments != null) {
            int size = attachments.size();
            for (int i = 0; i < size; i++) {
                XML += "<boundary filename=\"" + attachments.get(i).fileName + "\" contenttype=\"" + attachments.get(i).contentType + "\">";
                // Attachment bytes are Base64-encoded so binary content fits inside CDATA.
                XML += "<![CDATA[" + new String(Base64Coder.encode(attachments.get(i).datas)) + "]]>";
                XML += "</boundary>";
            }
        }
        XML += "</action>";
        return XML;
    }

}
