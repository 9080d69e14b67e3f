/*
 * Wraps the support-library DrawerLayout so that every touch event it is offered, both for
 * interception and for its own handling, is logged by name through RSLog and then passed unchanged
 * to DrawerLayout, whose return value is kept.
 */
package fr.zenrevan.nrjcore.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fr.zenrevan.nrjcore.util.RSLog;

/**
 *
 * DrawerLayout that logs the touch events it receives.
 *
 */
public class RadioDrawerLayout extends DrawerLayout {

	private static final String TAG = RadioDrawerLayout.class.getName();
	
	/*-----------------------------------------------------------------
	 * 
	 * Constructeurs / Destructeurs
	 * 
	 *-----------------------------------------------------------------*/

	public RadioDrawerLayout(Context context) {
		// Passes null attributes on to the parent, as when the layout is built in code rather than
		// inflated from XML.
		super( context, null );
	}


	public RadioDrawerLayout(Context context, AttributeSet attrs) {
		super( context, attrs, 0 );
	}

	
	public RadioDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
	}


	/*-----------------------------------------------------------------
	 * 
	 * logGestion
	 * 
	 *-----------------------------------------------------------------*/


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Logging comes first and changes nothing, so whether the drag is taken from the children
		// is still decided by DrawerLayout alone.
		RSLog.i(TAG, "onInterceptTouchEvent : "+logMotionEvent(ev));
		return super.onInterceptTouchEvent( ev );
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RSLog.i(TAG, "onTouchEvent : "+logMotionEvent(event));
		return super.onTouchEvent( event );
	}
	

    /**
     * Masks the action so that multi-touch events map to their base action; pointer-down,
     * pointer-up and any other action keep the "not logged" text.
     */
    private String logMotionEvent( MotionEvent me ) {
    	String rc = "not logged";
    	switch(MotionEventCompat.getActionMasked( me)){
			case MotionEvent.ACTION_DOWN:
				rc = "ACTION_DOWN";
				break;
			case MotionEvent.ACTION_MOVE:
				rc = "ACTION_MOVE";
				break;
			case MotionEvent.ACTION_UP:
				rc = "ACTION_UP";
				break;
			case MotionEvent.ACTION_CANCEL:
				rc = "ACTION_CANCEL";
				break;
    	}
    	return rc;
    }
	
}
