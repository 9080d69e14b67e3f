/*
 * Holds a tag name with an optional value and URL, and instances sort by tag name.
 */
package com.zenrevan.adshift.sdk.models;

public class Tag implements Comparable<Tag> {
	/**
	 * @uml.property  name="tag"
	 */
	public String tag;
	/**
	 * @uml.property  name="value"
	 */
	public String value;
	/**
	 * @uml.property  name="url"
	 */
	public String url;

	public Tag(String tag) {
		this.tag = tag;
	}

	public Tag(String tag, String value, String url) {
		this.tag = tag;
		this.value = value;
		this.url = url;
	}

	/**
	 * Uses lexicographic String order on tag; a null tag on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(Tag another) {
		return this.tag.compareTo(another.tag);
	}
}
