package com.zenrevan.adshift.sdk.models;

public class Text {
	public String title;
	public String desc1;
	public String desc2;

	public Text(String title, String desc1, String desc2) {
		this.title = title;
		this.desc1 = desc1;
		this.desc2 = desc2;
	}
}
