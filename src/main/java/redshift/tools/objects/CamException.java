/*
 * Holds one error report and renders it as an XML exception element. The constructor fixes the
 * report time, and getExceptionStr turns that time into an age measured when it is called, so the
 * same object can give different output on each call.
 */
package redshift.tools.objects;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

public class CamException implements Serializable {
    private static final long serialVersionUID = -4800515486295819197L;
    protected String id;
    protected int level;
    protected Date time;
    protected String message;
    protected String stacktrace;
    protected String ApplicationVersion;
    protected String idSession;

    public CamException(String id, int level, Date d, String message, String stacktrace, String ApplicationVersion, String idSession) {
        this.id = id;
        this.level = level;
        // A null date stamps the report with the construction time.
        if (d == null) this.time = new Date();
        else this.time = d;
        this.message = message;
        this.stacktrace = stacktrace;
        this.ApplicationVersion = ApplicationVersion;
        this.idSession = idSession;
    }

    public String getExceptionStr() {
        String xml = "<exception id=\"" + TextUtils.htmlEncode(this.id) + "\" ";
        xml += "level=\"" + this.level + "\" ";
        // Age in whole seconds, truncated: a report made 90,700 ms earlier gives time="90".
        xml += "time=\"" + ((new Date().getTime() - this.time.getTime()) / 1000) + "\" ";
        // The idsession attribute is left out when the session id is null or empty.
        if (this.idSession != null && !this.idSession.isEmpty()) {
            xml += "idsession=\"" + this.idSession + "\" ";
        }
        xml += "version=\"" + this.ApplicationVersion + "\" ";
        xml += ">";
        xml += "\t<message><![CDATA[" + this.message + "]]></message>";
        xml += "\t<stacktrace><![CDATA[" + this.stacktrace + "]]></stacktrace>";
        xml += "</exception>";
        return xml;
    }
}
