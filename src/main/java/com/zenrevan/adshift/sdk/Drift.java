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
import android.widget.LinearLayout;

import com.zenrevan.adshift.sdk.models.Ad;
import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.views.VueFlottante;

/**
 * Annonce au format drift : l'image est affichée dans une VueFlottante animée,
 * à l'intérieur d'un dialogue translucide, puis disparaît au bout d'un certain laps de temps.
 */
public class Drift extends Ad{
	
	/**
	 * Message codes for the handler below. They are compared against msg.what, so each one must
	 * stay distinct.
	 */
	private static int HANDLER_SHOW_AD=0;
	private static int HANDLER_HIDE_AD=1;
	private static int REQUEST_NEW_AD=2;
	private int orientation;
	private Dialog dialog;
	private VueFlottante iv;
	
	
	/**
	 * Enumeration pour choisir l'animation du drift
	 */
	public enum DriftAnimation{
		GRAVITY,
		BOUNCE
	}

	/** Constructeur
	 * @param context Le Context de l'application
	 * @param cle La cle de l'application
	 * @param SousCle La sous cle de l'application
	 */
	public Drift(Context context, String cle, String SousCle) {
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
    public Drift(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructeur
     * @param context Le Context de l'application
     * @param attrs L'AttributeSet de l'application
     * @param defStyle Style du Context
     */
    public Drift(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Constructeur
     * @param mContext Le Context de l'application
     * @param ad L'annonce source
     */
    protected Drift(final Context mContext, final Ad ad) {
		super(mContext, ad);
	}
    
    @Override
	protected void onDetachedFromWindow() {
		// Pending show and hide messages are dropped once the view leaves the window. A queued
		// REQUEST_NEW_AD is not removed.
		handler.removeMessages(HANDLER_HIDE_AD);
		handler.removeMessages(HANDLER_SHOW_AD);
		if (dialog != null && dialog.isShowing()) {
			((Activity) getContext()).setRequestedOrientation(orientation);
			dialog.dismiss();
		}
		super.onDetachedFromWindow();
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
				if (dialog == null || !dialog.isShowing()) {
    		        // The requested orientation is saved before lockscreen() changes it. Both the
    		        // hide path and the cancel listener restore it.
    		        orientation=((Activity) getContext()).getRequestedOrientation();
                    ((Activity) getContext()).runOnUiThread (new Runnable() {
                        @Override
                        public void run() {
        		    		
        		    		lockscreen();
        		    		
        		    		dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        		    		
        		    		final LinearLayout layout = new LinearLayout(getContext());
        		    		
        		    		// The drift animation is read here at show time, so setAnimation only
        		    		// affects later shows.
        		    		iv = new VueFlottante(getContext(), bitmap, driftanim, format.ratioScreen, format.ratioContent);
        		    		iv.setAnimation(getAnimation());  	
        		    		
        		    		iv.setVueFlottanteListener(new VueFlottante.VueFlottanteListener() {
        		    			@Override
        		    			public void OnStop() {
        		    				handler.sendEmptyMessage(HANDLER_HIDE_AD);
        		    			}

								@Override
								public void OnClick() {
									onClick(Drift.this);
								}

								@Override
								public void OnTouchDown() {
									// A touch cancels the pending auto-hide.
									handler.removeMessages(HANDLER_HIDE_AD);								
								}

								@Override
								public void OnTouchUp() {
									// Releasing the touch restarts the full `time` delay instead
									// of resuming the old one.
									handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);
									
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
        		    		// then skips scheduling the hide.
        		    		try {
        		                
        		    		    dialog.show();
        		    		    
        		    		} catch (Exception e) {
        		    			Log.e("AdShift", "Unable to show "+Format.Types.DRIFT, e);
        		    			((Activity) getContext()).setRequestedOrientation(orientation);
        		    			if (onAdListener != null) {
        		    				onAdListener.onAdError();
        		    			}
        		    		}
        		    			        		    			        		    			
        		    		if (dialog.isShowing()) {
        		    		    handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);      		    				
        		    		}
                        }
                    });
				}
			} 
			else if (msg.what == HANDLER_HIDE_AD) {               
				if (dialog != null && dialog.isShowing()) {
                    // iv is set together with the dialog, so it is non-null whenever the dialog is
                    // showing.
                    if(iv.isInUse){
                        // la vue est en cours d'utilisation, on repousse le masquage
                        handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);
                    }else{
                        if (onAdListener != null) {
                            onAdListener.onAdWillDisappear();
                        }
                        Activity activity = (Activity)getContext();
                        // The orientation is restored before cancel(). cancel() also runs the
                        // cancel listener, which sets the same orientation again.
                        activity.setRequestedOrientation(orientation);
                        dialog.cancel();
                        bitmap.recycle();
                    }                
				}
			}
        }
};	

	@Override
	protected void display() {
		if (format.type != Format.Types.DRIFT) {
			Log.e("AdShift", "Invalid format in "+Format.Types.DRIFT+": "+format.type);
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
	 * This only stores the animation. It is applied at the next HANDLER_SHOW_AD.
	 */
	@Override
	public void setAnimation(DriftAnimation anim) {
			driftanim = anim;
	}
}
