package redshift.tools.objects;

import redshift.tools.Cam;

public class Mailing {
    /**
     * The status id
     */
    public Cam.Status status;
    /**
     * The mailing Id
     */
    private int id;
    /**
     * The mailing name
     */
    private String name;
    /**
     * The key
     */
    private String key;

    public Mailing(String id, String nameM) {
        // id must parse as an int, otherwise NumberFormatException is thrown.
        this.id = Integer.parseInt(id);
        this.name = nameM;
    }

    public Mailing(String id, String nameM, String key) {
        this.id = Integer.parseInt(id);
        this.name = nameM;
        this.key = key;
    }

    /**
     * Set the key
     *
     * @param key The key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Get the mailing identifier of this object
     *
     * @return The Id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Build the generated request of this mailing object
     */
    public String getMailingStr(Cam.REGISTERING_TYPE registering_type, String phone_id) {
        String XML = "";
        XML += "<action name=\"MAILING\" id=\"" + id + "\" " + " phoneid=\"" + phone_id + "\">";
        // registering_type must be non-null. UNREGISTER adds the unsubscribe flag.
        if (registering_type.equals(Cam.REGISTERING_TYPE.UNREGISTER)) XML += "<param name=\"unsubscribe\"/>";
        // The key parameter is sent only once a key is set.
        if (key != null) XML += "<param name=\"key\">" + key + "</param>";
        XML += "</action>";
        return XML;
    }

}
