package redshift.tools;

import org.w3c.dom.Node;

/**
 * Base of the objects that xmltools.getObjectFromXML builds, one per matching DOM element.
 */
public abstract class ParsableObject
{
	public ParsableObject()
	{
	}

	public abstract void parse(Node n);
}
