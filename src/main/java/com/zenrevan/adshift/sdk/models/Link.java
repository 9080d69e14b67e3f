/*
 * Holds one link's type, text and parameter exactly as passed, with no checks or defaults.
 */
package com.zenrevan.adshift.sdk.models;

public class Link {
	/**
	 * @uml.property  name="type_lien"
	 */
	public String type_lien;
	/**
	 * @uml.property  name="text"
	 */
	public String text;
	/**
	 * @uml.property  name="param"
	 */
	public String param;

	public Link(String type_lien, String text, String param) {
		this.type_lien = type_lien;
		this.text = text;
		this.param = param;
	}
}
