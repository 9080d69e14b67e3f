package fr.zenrevan.nrjcore.util;

import android.util.Log;

/**
 * Static logging over android.util.Log. A null message is logged as "null" instead of throwing,
 * since callers pass e.getMessage() as is.
 */
public class RSLog {

	private static String text(String msg)
	{
		return msg != null ? msg : "null";
	}

	public static void v(String tag, String msg)
	{
		Log.v(tag, text(msg));
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, text(msg));
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, text(msg));
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, text(msg));
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		Log.w(tag, text(msg), tr);
	}

	public static void w(String tag, Throwable tr)
	{
		Log.w(tag, tr);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, text(msg));
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		Log.e(tag, text(msg), tr);
	}
}
