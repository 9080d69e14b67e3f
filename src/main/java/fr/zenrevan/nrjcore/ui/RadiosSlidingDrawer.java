/*
 * Subclasses the platform SlidingDrawer without adding behaviour, offering only the two
 * constructors used when inflating from XML.
 */
package fr.zenrevan.nrjcore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

public class RadiosSlidingDrawer extends SlidingDrawer {

	public RadiosSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	public RadiosSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
