/*
 * Plain data holder for one website link and its creation date.
 */
package fr.zenrevan.nrjcore.model;

import java.util.Date;

public class Website {
	public int id;
	public int idx;
	public String label;
	public String url;
	public Date date_create;
	public String xtpage;
}
