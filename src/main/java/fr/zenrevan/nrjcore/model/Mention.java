/*
 * Public-field record for a labelled entry carrying Android HTML content, an index, a page tag and
 * a creation date.
 */
package fr.zenrevan.nrjcore.model;

import java.util.Date;

public class Mention {

	public int id;
	public int idx;
	public String label;
	public String xtpage;
	public Date date_create;
	public String html_android;
}
