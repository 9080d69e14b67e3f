/*
 * Public-field record for an application entry: its label, Android scheme, package and store link,
 * a page tag and a creation date. isInstalled starts false.
 */
package fr.zenrevan.nrjcore.model;

import java.util.Date;

public class Application {

	public int id;
	public int idx;
	public String label;
	public String android_scheme;
	public String android_package;
	public String xtpage;
	public Date date_create;
	public String android_market;

	public boolean isInstalled = false;
}
