package redshift.tools.objects;

import java.io.Serializable;
import java.util.Date;

/**
 * One page seen by the user, with the page it was reached from. Pages travel inside a serialized
 * Navigation.
 */
public class Page implements Serializable
{
	private static final long serialVersionUID = 4386150326720458419L;

	private String name;
	private String parent;
	private Date dateStart;
	private Date dateStop = null;

	public Page(String name, String parent, Date dateStart, Date dateStop)
	{
		this.name = name;
		this.parent = parent;
		this.dateStart = dateStart;
		this.dateStop = dateStop;
	}

	public Page(String name, String parent, Date dateStart)
	{
		this(name, parent, dateStart, null);
	}

	public Page(String name, String parent)
	{
		this(name, parent, new Date(), null);
	}

	public void stop()
	{
		// Only the first call records a stop time.
		if (this.dateStop == null) this.dateStop = new Date();
	}

	public String getName()
	{
		return this.name;
	}

	public String getPageStr()
	{
		// Same time units as Event: time is the seconds since start, delai the start-to-stop span.
		String xml = "<page name=\"" + this.name + "\" ";
		xml += "parent=\"" + this.parent + "\" ";
		xml += "time=\"" + ((new Date().getTime() - this.dateStart.getTime()) / 1000) + "\" ";
		if (this.dateStop != null) {
			xml += "delai=\"" + ((this.dateStop.getTime() - this.dateStart.getTime()) / 1000) + "\" ";
		}
		xml += "/>";
		return xml;
	}
}
