package redshift.tools;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding).
 */
public class Base64Coder
{
	public static char[] encode(byte[] in)
	{
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}
}
