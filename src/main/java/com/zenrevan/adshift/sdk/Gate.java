package com.zenrevan.adshift.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.zenrevan.adshift.sdk.models.Ad;
import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.views.VueInterstitielle;

/**
 * Annonce au format interstitiel : l'image est affichée dans une VueInterstitielle,
 * à l'intérieur d'un dialogue translucide, puis fermée au bout d'un certain laps de temps.
 */
public class Gate extends Ad{

	/**
	 * Message codes for the handler below. They are compared against msg.what, so each one must
	 * stay distinct.
	 */
	private static int HANDLER_SHOW_AD=0;
	private static int HANDLER_HIDE_AD=1;
	private static int REQUEST_NEW_AD=2;
	private int orientation;
	private Dialog dialog ;
	
	

	/** Constructeur
	 * @param context Le Context de l'application
	 * @param cle La cle de l'application
	 * @param SousCle La sous cle de l'application
	 */
	public Gate(Context context, String cle, String SousCle) {
		super(context);
		
		// imposo la clf si la casuistique lo permite
		if (cle != null)
			super.setCle(cle);
		
		// imposo la subclf si la casuistique lo permite
		if (SousCle != null)
			super.setSousCle(SousCle);
	}
	
	 /**
     * Constructeur
     * @param context Le Context de l'application
     * @param attrs L'AttributeSet de l'application
     */
    public Gate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructeur
     * @param context Le Context de l'application
     * @param attrs L'AttributeSet de l'application
     * @param defStyle Style du Context
     */
    public Gate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Constructeur
     * @param mContext Le Context de l'application
     * @param ad L'annonce source
     */
    protected Gate(final Context mContext, final Ad ad) {
		super(mContext, ad);
	}
    
    /**
     * Handler pour déclencher les différentes méthodes de création/suppression des pubs
     */
	Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	
			if (msg.what == REQUEST_NEW_AD) {
				launch();
			} 
			else if (msg.what == HANDLER_SHOW_AD) {
		    	 // A show that arrives while the dialog is already visible is ignored, so only one
		    	 // dialog exists at a time.
		    	 if(dialog == null || !dialog.isShowing())
			        {
		    		// The requested orientation is saved before lockscreen() changes it. It is
		    		// restored on hide and on cancel.
		    		orientation=((Activity) getContext()).getRequestedOrientation();
		
		    		lockscreen();
		
		    		((Activity) getContext()).runOnUiThread (new Runnable() {
		                public void run() 
		                {    		    		
		    		    	dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
		    		    		
		    		    	final FrameLayout layout = new FrameLayout(getContext());
		
		    		    	// iv is a final local so the delayed close below can reach it. No
		    		    	// field keeps it.
		    		    	final VueInterstitielle iv = new VueInterstitielle(getContext(), bitmap, 
		    		    	InterstitielAvanceAnimation.IN, InterstitielAvanceAnimation.DOWN,
		    		    	format.bkg, format.valign, format.halign);
		    		    	iv.setVueInterstitielleListener( new VueInterstitielle.VueInterstitielleListener() {
		
		    		    		@Override
		    		    		public void OnStop() {
		    		    			handler.sendEmptyMessage(HANDLER_HIDE_AD);
		    		    		}
		
								@Override
								public void OnClick() {
									onClick(Gate.this);
									// After a click the interstitial is hidden at once.
									hide();
								}         		    			
		
		    		    		});
		    		    	layout.addView(iv);
		    		    	
		    		    	dialog.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
		    		    	
		    		    	// Restores the orientation when the dialog is cancelled outside
		    		    	// HANDLER_HIDE_AD as well, for example with the back key.
		    		    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {							
								@Override
								public void onCancel(DialogInterface dialog) {
									((Activity) getContext()).setRequestedOrientation(orientation);
								}
							});
		    		    	
		    		    	// Exceptions from show() are caught here. The isShowing check below
		    		    	// then skips the timed close.
		    		    	try {
		                        
		    		    	    dialog.show();
		    		    	    
		    		    	} catch (Exception e) {
		    		    		Log.e("AdShift", "Unable to show "+Format.Types.GATE, e);
		    		    		((Activity) getContext()).setRequestedOrientation(orientation);
		    		    		if (onAdListener != null) {
		    		    			onAdListener.onAdError();
		    		    		}
		    		    	}
		
		                    if (dialog.isShowing()) {
		                        // The timeout closes the view rather than sending HANDLER_HIDE_AD.
		                        // It is a posted Runnable, so removeMessages(HANDLER_HIDE_AD) does
		                        // not cancel it.
		                        handler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										iv.close();
									}
								}, time);
		                    }
		                }
		             });
			        }
			} else if (msg.what == HANDLER_HIDE_AD) {
				// Drops queued duplicate hides, such as those from OnStop and a click arriving
				// close together, so the teardown runs once.
				handler.removeMessages(HANDLER_HIDE_AD);
				if (dialog != null && dialog.isShowing()) {
                    if (onAdListener != null) {
                        onAdListener.onAdWillDisappear();
                    }
                    Activity activity = (Activity)getContext();                
                    // The orientation is restored before cancel(), which also triggers the cancel
                    // listener.
                    activity.setRequestedOrientation(orientation);
                    dialog.cancel();
                    bitmap.recycle();
				}
			}
        }
        };
	
	
	@Override
	protected void display() {
		// A format other than GATE reports onAdError and shows nothing.
		if (format.type != Format.Types.GATE) {
			Log.e("AdShift", "Invalid format in "+Format.Types.GATE+": "+format.type);
			if (onAdListener != null) {
				onAdListener.onAdError();
			}
		}  else {
			handler.sendEmptyMessage(HANDLER_SHOW_AD);
		}
	}
	
	@Override
	protected void hide() {
		handler.sendEmptyMessage(HANDLER_HIDE_AD);
	}
	
	
	/**
	 * Enumération pour choisir l'animation des interstitiels
	 */
	public enum InterstitielAvanceAnimation{ 
		IN,
		OUT, 
		UP, 
		DOWN,
		NORMAL}

}
