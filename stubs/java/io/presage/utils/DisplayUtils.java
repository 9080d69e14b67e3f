// Stand-in for the Presage (Ogury) ad library, written for this project from its callers; not the vendor's code.
package io.presage.utils;

import android.content.res.Resources;

public class DisplayUtils {

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
