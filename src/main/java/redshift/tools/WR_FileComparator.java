package redshift.tools;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders web request cache files by last modification time, oldest first.
 */
public class WR_FileComparator implements Comparator<Map.Entry<String, Long>>
{
	public WR_FileComparator()
	{
	}

	public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b)
	{
		return a.getValue().compareTo(b.getValue());
	}
}
