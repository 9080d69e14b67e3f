/*
 * Plain holder for a user's id, first name and picture URL. The empty constructor sets the name
 * and URL to "" but leaves the id null.
 */
package fr.zenrevan.nrjcore.model;

public class FacebookUser {
	public String mID;
	public String mFirstname;
	public String mPictureURL;

	public FacebookUser() {
		mFirstname = "";
		mPictureURL = "";
	}

	public FacebookUser(String id, String fn, String picture_url) {
		super();
		mID = id;
		mFirstname = fn;
		mPictureURL = picture_url;
	}

}
