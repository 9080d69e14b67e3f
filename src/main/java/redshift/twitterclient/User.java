/*
 * Builds a flat user record from one parsed JSON object by copying each known key into a public
 * field, and toString prints every field back out. The constructor is the only setup step and
 * reads each key once. A missing key never throws: the opt* readers give 0, false or an empty
 * string, and a color field stays 0. The five color keys are handled apart, through
 * Color.parseColor.
 */
package redshift.twitterclient;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * The five color fields hold packed ARGB ints from Color.parseColor. A value of 0 means the
	 * key was absent or JSON null, and a parsed color can also be 0.
	 */
	public int profile_sidebar_fill_color;
	public int profile_sidebar_border_color;
	public int profile_link_color;
	public int favourites_count;
	public boolean profile_background_tile;
	public boolean is_translator;
	public boolean contributors_enabled;
	public int utc_offset;
	public long id;
	public boolean profile_use_background_image;
	public int listed_count;
	public int profile_text_color;
	public int followers_count;
	public boolean isprotected;
	public int profile_background_color;
	public boolean verified;
	public boolean geo_enabled;
	public boolean default_profile_image;
	public int statuses_count;
	public int friends_count;
	public boolean show_all_inline_media;
	public String name;
	public boolean default_profile;
	public String screen_name;
	public String profile_image_url; 
	public String created_at; 
	public String location; 
	public String id_str; 
	public String url;
	public String profile_image_url_https; 
	public String lang; 
	public String profile_background_image_url_https; 
	public String time_zone; 
	public String description; 
	public String profile_background_image_url; 

	public User(JSONObject jObject) {			
		// Colors arrive as hex strings without the leading '#'
		if (jObject.has("profile_sidebar_fill_color") && !jObject.isNull("profile_sidebar_fill_color") ) {
			try {
				// parseColor throws IllegalArgumentException on a string it cannot read. Only
				// JSONException is caught here, so that exception leaves the constructor and no
				// User is made.
				this.profile_sidebar_fill_color = Color.parseColor("#"+jObject.get("profile_sidebar_fill_color")); 
			} catch (JSONException e) {
				// On a JSONException, the trace is printed and the field keeps 0, so construction
				// goes on with the next key.
				e.printStackTrace();
			}
		} 
		if (jObject.has("profile_sidebar_border_color") && !jObject.isNull("profile_sidebar_border_color") ) {
			try {
				this.profile_sidebar_border_color = Color.parseColor("#"+jObject.get("profile_sidebar_border_color")); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (jObject.has("profile_link_color") && !jObject.isNull("profile_link_color") ) {
			try {
				this.profile_link_color = Color.parseColor("#"+jObject.get("profile_link_color")); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// optBoolean returns false for a missing key, so an absent flag cannot be told apart from
		// a false one.
		this.profile_background_tile = jObject.optBoolean("profile_background_tile");
		this.is_translator =jObject.optBoolean("is_translator");
		
		// optString returns an empty string for a missing key, so callers should expect "" rather
		// than null for these text fields.
		this.name =jObject.optString("name");
		this.profile_image_url = jObject.optString("profile_image_url");
		this.created_at =jObject.optString("created_at");
		this.location =jObject.optString("location");
		
		this.id_str =jObject.optString("id_str");
		this.default_profile =jObject.optBoolean("default_profile");
		this.contributors_enabled =jObject.optBoolean("contributors_enabled");
		this.favourites_count = jObject.optInt("favourites_count");
		this.url =jObject.optString("url");
		this.profile_image_url_https =jObject.optString("profile_image_url_https");
		// A missing offset reads as 0, the same value as an offset of zero.
		this.utc_offset =jObject.optInt("utc_offset");
		// The numeric id is read as a long. A value too large for int would lose digits if read
		// with optInt, and id_str keeps the same id as text.
		this.id =jObject.optLong("id");
		this.profile_use_background_image =jObject.optBoolean("profile_use_background_image");
		this.listed_count =jObject.optInt("listed_count");
		
		if (jObject.has("profile_text_color") && !jObject.isNull("profile_text_color") ) {
			try { 
				this.profile_text_color = Color.parseColor("#"+jObject.get("profile_text_color")); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.lang =jObject.optString("lang");
		this.followers_count =jObject.optInt("followers_count");
		// The JSON key "protected" is stored in isprotected because protected is a reserved word
		// in Java and cannot be a field name.
		this.isprotected =jObject.optBoolean("protected");
		this.profile_background_image_url_https =jObject.optString("profile_background_image_url_https");
	
		
		if (jObject.has("profile_background_color") && !jObject.isNull("profile_background_color") ) {
			try {
				this.profile_background_color = Color.parseColor("#"+jObject.get("profile_background_color")); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		
		this.verified  =jObject.optBoolean("verified");
		this.geo_enabled  =jObject.optBoolean("geo_enabled");
		this.time_zone  =jObject.optString("time_zone");
		this.description  =jObject.optString("description");
		this.default_profile_image  =jObject.optBoolean("default_profile_image");
		this.profile_background_image_url  =jObject.optString("profile_background_image_url");
		this.statuses_count  =jObject.optInt("statuses_count");
		this.friends_count  =jObject.optInt("friends_count");
		this.show_all_inline_media  =jObject.optBoolean("show_all_inline_media");
		this.screen_name  =jObject.optString("screen_name");
	}
	@Override
	public String toString() {
		// Numbers and flags print bare, and strings print inside single quotes. Color ints print
		// as signed decimals, so an opaque color shows as a negative number.
		return "User{profile_sidebar_fill_color=" + profile_sidebar_fill_color
				+ ", profile_sidebar_border_color="
				+ profile_sidebar_border_color + ", profile_link_color="
				+ profile_link_color + ", favourites_count="
				+ favourites_count + ", utc_offset=" + utc_offset
				+ ", listed_count=" + listed_count + ", profile_text_color="
				+ profile_text_color + ", followers_count=" + followers_count
				+ ", profile_background_color=" + profile_background_color
				+ ", statuses_count=" + statuses_count + ", friends_count="
				+ friends_count + ", id=" + id + ", profile_background_tile="
				+ profile_background_tile + ", is_translator=" + is_translator
				+ ", default_profile=" + default_profile
				+ ", contributors_enabled=" + contributors_enabled
				+ ", profile_use_background_image="
				+ profile_use_background_image + ", isprotected=" + isprotected
				+ ", verified=" + verified + ", geo_enabled=" + geo_enabled
				+ ", default_profile_image=" + default_profile_image
				+ ", show_all_inline_media=" + show_all_inline_media
				+ ", name='" + name + "', profile_image_url='"
				+ profile_image_url + "', created_at='" + created_at
				+ "', location='" + location + "', id_str='" + id_str + "', url='"
				+ url + "', profile_image_url_https='"
				+ profile_image_url_https + "', lang='" + lang
				+ "', profile_background_image_url_https='"
				+ profile_background_image_url_https + "', time_zone='"
				+ time_zone + "', description='" + description
				+ "', profile_background_image_url='"
				+ profile_background_image_url + "', screen_name='"
				+ screen_name + "'}";
	}
	
	
}
