package com.zenrevan.adshift.sdk.models;

/**
 * The text element of an ad; only its first description is shown.
 */
public class Text {
	public String desc1;

	public Text(String title, String desc1, String desc2) {
		this.desc1 = desc1;
	}
}
