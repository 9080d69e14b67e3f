package com.zenrevan.adshift.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.zenrevan.adshift.sdk.models.Ad;
import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.views.VueBanniere;

/**
 * Annonce au format rideau : l'image est affichée dans une VueBanniere ajoutée
 * par-dessus le contenu de l'activité, puis masquée au bout d'un certain laps de temps.
 */
public class Curtain extends Ad{

	private VueBanniere iv;
	private int delai_click = 2;
	/**
	 * Message codes for the handler below. They are compared against msg.what, so each one must
	 * stay distinct.
	 */
	private static int HANDLER_SHOW_AD=0;
	private static int HANDLER_HIDE_AD=1;
	private static int REQUEST_NEW_AD=2;

	/** Constructeur
	 * @param context Le Context de l'application
	 * @param cle La cle de l'application
	 * @param SousCle La sous cle de l'application
	 */
	public Curtain(Context context, String cle, String SousCle) {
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
    public Curtain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructeur
     * @param context Le Context de l'application
     * @param attrs L'AttributeSet de l'application
     * @param defStyle Style du Context
     */
    public Curtain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Constructeur
     * @param mContext Le Context de l'application
     * @param ad L'annonce source
     */
    protected Curtain(final Context mContext, final Ad ad) {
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
			} else if (msg.what == HANDLER_SHOW_AD) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					public void run() {
						// A new view is built on every show from the current bitmap and format
						// alignment, replacing the previous iv reference.
						iv = new VueBanniere(getContext(), bitmap, format.bkg, format.valign, format.halign);
						iv.setVueBanniereListener(new VueBanniere.VueBanniereListener() {

							@Override
							public void OnStop() {
								handler.sendEmptyMessage(HANDLER_HIDE_AD);
							}

							@Override
							public void OnClick() {
								// on lance le clic après un délai
								Runnable r = new Runnable() {

									@Override
									public void run() {
										onClick(Curtain.this);
										hide();
									}
								};
								
								// The click is delayed by delai_click seconds (2 gives 2000 ms).
								// Only then is the listener told and the curtain hidden.
								handler.postDelayed(r, delai_click * 1000);
							}
						});

						((Activity) getContext()).addContentView(iv, new FrameLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
						// addContentView stacks the view over the existing content; bringToFront
						// keeps it on top of any sibling added later.
						iv.bringToFront();
						// on donne le focus à la vue
						iv.setFocusable(true);
						iv.requestFocusFromTouch();
						iv.setVisibility(VISIBLE);

						// Auto-hide is scheduled only if the view is actually on screen. Otherwise
						// no hide timer runs.
						if (iv.isShown()) {
							handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);
						}
					}
				});
			} else if (msg.what == HANDLER_HIDE_AD) {
				// iv is null before the first show. A hide that arrives while nothing is shown
				// does nothing.
				if (iv != null && iv.isShown()) {
	                // While the view is in use, the hide is re-posted every `time` ms until it is
	                // released.
	                if(iv.isInUse){
	                    // la vue est en cours d'utilisation, on repousse le masquage
	                    handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);
	                }else{
	                    if (onAdListener != null) {
	                        onAdListener.onAdWillDisappear();
	                    }
	                    
	                    // The listener is notified before the view goes GONE, and the bitmap
	                    // passed to the view is recycled last.
	                    iv.setVisibility(GONE);
	                    iv.onDetachedFromWindow();
	                    if (iv.getParent() instanceof android.view.ViewGroup) {
	                        ((android.view.ViewGroup) iv.getParent()).removeView(iv);
	                    }
	                    bitmap.recycle();     
	                }       
				}
			}
		}
};
    
    @Override
	protected void display() {
		// A format other than CURTAIN reports onAdError and shows nothing.
		if (format.type != Format.Types.CURTAIN) {
			Log.e("AdShift", "Invalid format in "+Format.Types.CURTAIN+": "+format.type);
			if (onAdListener != null) {
				onAdListener.onAdError();
			}
		}  else {
			// Showing goes through the main-looper handler, so display() may be called from any
			// thread.
			handler.sendEmptyMessage(HANDLER_SHOW_AD);
		}
	}
    
	@Override
	protected void hide() {
		handler.sendEmptyMessage(HANDLER_HIDE_AD);
	}
	
}
