/*
 * Shows a corner ad as a VueCorner laid over the host activity's content, with all view work done
 * through a main-looper handler. display checks for the CORNER format and sends a show message;
 * the show path builds the view from the bitmap, adds it to the activity and schedules a hide
 * after time ms. The hide path removes the view unless it reports itself in use, in which case it
 * tries again after another time ms. The context is cast to Activity, so it must be one.
 */
package com.zenrevan.adshift.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrevan.adshift.sdk.models.Ad;
import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.views.VueCorner;

/**
 * Vue publicitaire
 */
public class Corner extends Ad {

	private static int HANDLER_SHOW_AD = 0;
	private static int HANDLER_HIDE_AD = 1;
	/**
	 * When received, the handler calls launch.
	 */
	private static int REQUEST_NEW_AD = 2;
	private VueCorner iv;
	/**
	 * Delay in seconds before a corner click is passed on; 2 gives 2000 ms.
	 */
	private int delai_click = 2;

	@Override
	protected void onDetachedFromWindow() {
		// Drops pending show and hide messages so that neither runs after this view has left the
		// window.
		handler.removeMessages(HANDLER_HIDE_AD);
		handler.removeMessages(HANDLER_SHOW_AD);
		super.onDetachedFromWindow();
	}

	public Corner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public Corner(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	protected Corner(Context mContext, Ad ad) {
		super(mContext, ad);
	}

	public Corner(Context context, String cle, String SousCle) {
		super(context);
		if (cle != null)
			super.setCle(cle);
		if (SousCle != null)
			super.setSousCle(SousCle);
	}

	@Override
	protected void display() {

		if (format.type != Format.Types.CORNER) {
			Log.e("AdShift", "Invalid format in " + Format.Types.CORNER + ": "
					+ format.type);
			if (onAdListener != null) {
				onAdListener.onAdError();
			}
		} else {
			handler.sendEmptyMessage(HANDLER_SHOW_AD);
		}

	}

	@Override
	protected void hide() {
		handler.sendEmptyMessage(HANDLER_HIDE_AD);
	}

	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == REQUEST_NEW_AD) {
				launch();

			} else if (msg.what == HANDLER_SHOW_AD) {

				iv = new VueCorner(getContext(), bitmap, VueCorner.PUB_UNDER,
						format.bkg, format.valign, format.halign);
				iv.setVueCornerListener(new VueCorner.VueCornerListener() {
					@Override
					public void OnClick() {
						Runnable r = new Runnable() {
							public void run() {
								onClick(Corner.this);
							}
						};
						// Clicks are passed to onClick only after delai_click seconds.
						handler.postDelayed(r, delai_click * 1000);
					}

					@Override
					public void OnStop() {
						handler.sendEmptyMessage(HANDLER_HIDE_AD);
					}
				});
				((Activity) getContext()).addContentView(iv,
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT));
				// Brought to the front and focused from touch so that it draws above the content
				// and receives input.
				iv.bringToFront();
				iv.setFocusable(true);
				iv.requestFocusFromTouch();
				// Schedules the automatic hide for time ms after the show.
				handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);

			} else if (msg.what == HANDLER_HIDE_AD) {

				// Only a shown view that is not in use is removed, and only then is the listener
				// told it will disappear.
				if (iv != null && iv.isShown() && !iv.isInUse) {
					iv.onDetachedFromWindow();
					iv.setVisibility(View.GONE);
					if (iv.getParent() instanceof android.view.ViewGroup) {
						((android.view.ViewGroup) iv.getParent()).removeView(iv);
					}
					if (onAdListener != null)
						onAdListener.onAdWillDisappear();

				} else if (iv != null && iv.isShown() && iv.isInUse) {
					// vue en cours d'utilisation : nouvel essai plus tard
					handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);
				}

			}

		}
	};
}
