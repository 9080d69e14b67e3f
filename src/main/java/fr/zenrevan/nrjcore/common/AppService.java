package fr.zenrevan.nrjcore.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import com.at.ATParams;
import com.at.ATTag;

import fr.zenrevan.nrjcore.util.RSLog;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.Page;
import redshift.tools.webtools;
import redshift.tools.xmltools;

/**
 * Binding is refused (onBind returns null). The class mainly holds static helpers for page
 * tracking with Cam and Xiti and for refreshing stored XML files. All of this state is shared
 * process-wide.
 */
public class AppService extends Service {
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    // SharedPreference du Push
    public static final String PREFS_NAME_PUSH = "PushPrefs";

    private static final String LOG_TAG = AppService.class.getName();

    /**
     * Last page given to Cam. It is stopped when the next page is opened and named as that page's
     * predecessor.
     */
    static Page previousPage;
    static String lastPage, lastXTN2;

    // XITI
    private static Hashtable<String, Hashtable<String, String>> xitiTags = null;
    /**
     * Both values are replaced by initXiti.
     */
    private static String SUBDOMAIN = "logxxx"; // sub domaine de xiti
    private static String SITEID = "123456"; // site id de xiti
    public static ATTag attag = null;

    private static String userAgent;

    private static String mPageName;

    /**
     * Built once and then cached. With release 4.4, locale fr_FR, model M and build ID B, the part
     * inside the parentheses reads "Linux; U; Android 4.4; fr-fr; M Build/B".
     */
    static String genereUA() {
        if (userAgent == null) {
            StringBuffer result = new StringBuffer();
            String version = android.os.Build.VERSION.RELEASE;

            if (version.length() > 0) {
                result.append(version);
            } else {
                result.append("1.0");
            }

            result.append("; ");
            java.util.Locale ll = java.util.Locale.getDefault();
            String language = ll.getLanguage();

            if (language != null) {
                result.append(language.toLowerCase());

                String country = ll.getCountry();

                if (country != null) {
                    result.append("-");
                    result.append(country.toLowerCase());
                }
            } else {
                result.append("en");
            }

            String model = android.os.Build.MODEL;

            if (model.length() > 0) {
                result.append("; ");
                result.append(model);
            }

            String id = android.os.Build.ID;

            if (id.length() > 0) {
                result.append(" Build/");
                result.append(id);
            }

            userAgent = String
                    .format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17",
                            result);
        }

        return userAgent;
    }

    /**
     * Perform the navigation with Cam instead of Xiti
     *
     * @param mContext
     * @param pageName
     */
    public static void performNav(Context mContext, String pageName) {
        Cam cam = CamHandlerService.getCamInstance(mContext);

        // Tracking runs only when the Cam setting trace_nav is true. A missing setting counts as
        // true.
        if (Boolean.parseBoolean(cam.get("trace_nav", "true"))) {
            // When Cam holds no page, the remembered page is dropped so that it is neither stopped
            // nor named as the predecessor.
            if (!cam.hasPage()) {
                previousPage = null;
            }

            if (previousPage != null) {
                previousPage.stop();
            }

            Log.v("performNav", pageName + " - "
                    + (previousPage == null ? "" : previousPage.getName()));
            Page p = cam.getNewPage(pageName,
                    previousPage == null ? "" : previousPage.getName());
            previousPage = p;
            cam.addPage(p);
        }
    }

    public static void setXitiTags(Hashtable<String, Hashtable<String, String>> tags) {
        AppService.xitiTags = tags;
    }

    public static Hashtable<String, Hashtable<String, String>> getXitiTags() {
        return xitiTags;
    }

    /**
     * Initialize Xiti tracking tool
     *
     * @param subdomain
     * @param siteid
     */
    public static void initXiti(String subdomain, String siteid, Context mContext) {
        // "ERROR" marks a missing value. The subdomain falls back to a default, but the site id
        // has no fallback.
        if (subdomain.equals("ERROR")) {
            subdomain = "logc146";
            Log.e("Xitii", "Unable to get subdomain (initXiti) so put a default one: "
                    + subdomain);
        } else {
            RSLog.v("Xitii", "subdomain found: " + subdomain);
        }

        if (siteid.equals("ERROR")) {
            Log.e("Xitii", "Unable to get siteID (initXiti)");
        } else {
            RSLog.v("Xitii", "siteID found: " + siteid);
        }

        SUBDOMAIN = subdomain;
        SITEID = siteid;

        // Init ATTag
        if (!subdomain.equals("ERROR") && !SITEID.equals("ERROR")) {
            attag = ATTag.init(mContext, SUBDOMAIN, SITEID);
            attag.setOfflineMode(ATTag.OfflineMode.OfflineModeRequired);
        }
    }

    /**
     * Trigger the sending of a new tracking call for a Xiti event using Xiti
     * smartphone API
     *
     * @param page - Name
     * @param xtn2 - Plus
     */
    public static void performXiti(String page, String xtn2, boolean isBackground) {
        // Any exception is logged and swallowed, so a tracking failure never reaches the caller.
        try {
            // If cleaning throws, mPageName still holds the previous call's name, and that name is
            // what the catch logs.
            mPageName = stringCleanForXiti(page);

            ATParams atp = new ATParams();
            atp.setPage(mPageName);
            atp.setLevel2(xtn2);

            RSLog.v("Xiti", "--> performXiti(" + mPageName + "," + xtn2 + ")");

            if (isBackground) {
                atp.xt_sendTag(ATParams.BackgroundType.TASK);
            } else {
                atp.xt_sendTag();
            }
        } catch (Exception e) {
            RSLog.w("Xiti", "Exception " + e.getMessage() + " when trying to performXiti(" + mPageName + "," + xtn2 + ")");
        }
    }

    /**
     * Trigger the sending of a new tracking call for a Xiti event using Xiti
     * smartphone API
     *
     * @param page         - Name of the page
     * @param xtn2         - Plus
     * @param rememberLast If true, store page and xtn2 for future use with
     *                     performLastXiti
     */
    public static void performXiti(String page, String xtn2, boolean rememberLast, boolean isBackground) {
        if (rememberLast) {
            lastPage = page;
            lastXTN2 = xtn2;
        }

        performXiti(page, xtn2, isBackground);
    }

    /**
     * Resend the last Xiti hit
     */
    public static void performLastXiti(boolean isBackground) {
        // Sends nulls until a call with rememberLast set to true has run.
        performXiti(lastPage, lastXTN2, isBackground);
    }

    /*
     * Empty the tracking waiting list
     */
    public static void clearHits() {
        ATTag.sendNow();
    }

    /**
     * Only ASCII letters, digits, underscore, colon and hyphen survive.
     */
    static Pattern invalidCharPattern = Pattern.compile("[^a-zA-Z_:\\-0-9]");

    /**
     * @see #invalidCharPattern
     */
    public static String stringCleanForXiti(String page) {
        // HTML is decoded first, so entities such as "&eacute;" get folded too. Spaces become
        // underscores before the filter would drop them. "Top 40 été" gives "Top_40_ete". Unlisted
        // accents are removed, not folded: "Garçon" gives "Garon".
        page = Html.fromHtml(page).toString().replaceAll(" ", "_")
                .replaceAll("é", "e").replaceAll("é".toUpperCase(), "E")
                .replaceAll("è", "e").replaceAll("è".toUpperCase(), "E")
                .replaceAll("ê", "e").replaceAll("ê".toUpperCase(), "E")
                .replaceAll("ë", "e").replaceAll("ë".toUpperCase(), "E")
                .replaceAll("à", "a").replaceAll("à".toUpperCase(), "A")
                .replaceAll("î", "i").replaceAll("î".toUpperCase(), "I")
                .replaceAll("ï", "i").replaceAll("ï".toUpperCase(), "I")
                .replaceAll("û", "u").replaceAll("û".toUpperCase(), "U")
                .replaceAll("ü", "u").replaceAll("ü".toUpperCase(), "U");

        Matcher m = invalidCharPattern.matcher(page);

        page = m.replaceAll("");
        return page;
    }

    /**
     * Update an XML file (FileName)
     *
     * @param kURL
     * @param FileName
     * @return true if the XML File is OK and not empty, false if already updated
     * or any HTTP error or empty string.
     */
    public static boolean UpdateXML(String kURL, String FileName, Context mContext) {
        String Datas = "";

        if (kURL.startsWith("http://")) {
            Datas = webtools.Download(kURL);
        } else {
            Datas = kURL;
        }

        // Every false outcome still sets the stored file's modification time to now. Only the true
        // path writes the file.
        boolean ret = false;

        // indexOf must be above 0, so a tag at the very first character does not count. At least
        // one character, such as an XML declaration, must come before it.
        if (Datas.indexOf("<titre>") > 0 || Datas.indexOf("<title>") > 0) {
            // The file is written only when the content differs from the stored copy and is not
            // one of the error markers.
            if (!Datas.equals(xmltools.ReadFile(FileName, mContext)) && !(Datas.startsWith("Exception") || Datas.equals("ERROR") || Datas.equals(""))) { // XML must be correct and different from the current saved file
                // A reply carrying status="fail" is never stored.
                if (Datas.contains("status=\"fail\"")) {
                    // MAJ du TimeStamp
                    new File(mContext.getFilesDir() + "/" + FileName).setLastModified(new Date().getTime());
                    ret = false;
                } else {
                    xmltools.WriteFile(FileName, Datas, mContext);
                    ret = true;
                }

            } else {
                // MAJ du TimeStamp
                new File(mContext.getFilesDir() + "/" + FileName).setLastModified(new Date().getTime());
                ret = false;
            }
        } else {
            // MAJ du TimeStamp
            new File(mContext.getFilesDir() + "/" + FileName).setLastModified(new Date().getTime());
            ret = false;
        }

        return ret;
    }
}
