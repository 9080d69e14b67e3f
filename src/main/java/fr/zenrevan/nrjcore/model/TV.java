/*
 * Plain data holder for one TV channel's identifiers, stream URLs and logo.
 */
package fr.zenrevan.nrjcore.model;

public class TV {
	public int id;
	public int idx;
	public String name;
	public String description;
	public String streaming_hls;
	public String rtsp_hq;
	public String rtsp_lq;
	public String logoUrl;
	public String xtpage;
}
