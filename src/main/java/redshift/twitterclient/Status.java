/*
 * Maps one tweet from an org.json JSONObject onto public fields, with a nested User built from the
 * "user" object. Missing keys fall back to the opt* defaults instead of throwing.
 */
package redshift.twitterclient;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {

    public boolean favorited;
    public boolean truncated;
    public boolean retweeted;
    public boolean current_user_retweet;
    public String created_at;
    public String id_str;
    public String in_reply_to_user_id_str;
    public String text;
    public String in_reply_to_status_id_str;
    public String in_reply_to_screen_name;
    public String source;
    public int retweet_count;
    public long id;
    public long in_reply_to_user_id;
    public long in_reply_to_status_id;
    public User user;

    public Status(JSONObject jObject) {

        // For a missing key, optBoolean gives false, optString an empty string, and optInt or
        // optLong 0, so an id of 0 cannot be told apart from an absent one.
        favorited = jObject.optBoolean("favorited");
        truncated = jObject.optBoolean("truncated");
        retweeted = jObject.optBoolean("retweeted");
        // True whenever the key is present with a non-null value, whatever that value is; false
        // when it is absent or JSON null.
        current_user_retweet = !jObject.isNull("current_user_retweet");
        created_at = jObject.optString("created_at");
        id_str = jObject.optString("id_str");
        in_reply_to_user_id_str = jObject.optString("in_reply_to_user_id_str");
        text = jObject.optString("text");
        in_reply_to_status_id_str = jObject.optString("in_reply_to_status_id_str");
        in_reply_to_screen_name = jObject.optString("in_reply_to_screen_name");
        source = jObject.optString("source");
        retweet_count = jObject.optInt("retweet_count");
        id = jObject.optLong("id");
        in_reply_to_user_id = jObject.optLong("in_reply_to_user_id");
        in_reply_to_status_id = jObject.optLong("in_reply_to_status_id");

        // getJSONObject throws when "user" is missing or is not an object; the exception is
        // printed and user stays null while the fields set above keep their values.
        try {
            user = new User(jObject.getJSONObject("user"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Lists every field, with user shown through its own toString, or as null when it was not
        // built.
        return "Status{" +
                "favorited=" + favorited +
                ", truncated=" + truncated +
                ", retweeted=" + retweeted +
                ", current_user_retweet=" + current_user_retweet +
                ", created_at='" + created_at + '\'' +
                ", id_str='" + id_str + '\'' +
                ", in_reply_to_user_id_str='" + in_reply_to_user_id_str + '\'' +
                ", text='" + text + '\'' +
                ", in_reply_to_status_id_str='" + in_reply_to_status_id_str + '\'' +
                ", in_reply_to_screen_name='" + in_reply_to_screen_name + '\'' +
                ", source='" + source + '\'' +
                ", retweet_count=" + retweet_count +
                ", id=" + id +
                ", in_reply_to_user_id=" + in_reply_to_user_id +
                ", in_reply_to_status_id=" + in_reply_to_status_id +
                ", user=" + user +
                '}';
    }
}
