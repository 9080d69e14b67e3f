/*
 * Shows a scratch ad in a translucent full-screen dialog and hides it after a delay or once it has
 * been scratched away. display() checks that the format is SCRATCH and queues a show message. The
 * main-looper handler saves and locks the screen orientation, builds the dialog around a VueOpaque
 * and schedules a hide after time. The hide branch keeps rescheduling itself while the view
 * reports isInUse. After that it notifies the listener, restores the orientation, cancels the
 * dialog and recycles the bitmap.
 */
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
import com.zenrevan.adshift.sdk.views.VueOpaque;

/**
 * An Ad that show up in the middle of the screen and disappear with a scratch
 */
public class Scratch extends Ad {
    /**
     * Message codes matched against msg.what in the handler; the values must stay distinct,
     * because each one selects exactly one branch.
     */
    private static int HANDLER_SHOW_AD = 0;
    private static int HANDLER_HIDE_AD = 1;
    private static int REQUEST_NEW_AD = 2;

    /**
     * Both are created in the show branch and read in the hide branch, which checks dialog first,
     * so iv is never read before it has been set.
     */
    private VueOpaque iv;
    private Dialog dialog;
    /**
     * The requested orientation as it was before lockscreen(); it is restored on hide, on cancel
     * and when show() fails.
     */
    private int orientation;
    /**
     * Delay in seconds before a click is forwarded; the default of 2 becomes a postDelayed of 2 *
     * 1000 = 2000 ms.
     */
    private int delai_click = 2;

    /**
     * The handler is bound to the main looper, so show and hide messages run one at a time on the
     * UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == REQUEST_NEW_AD) {
                launch();
            } else if (msg.what == HANDLER_SHOW_AD) {
                // A show message that arrives while the dialog is already showing is ignored, so a
                // second dialog never stacks on the first.
                if (dialog == null || !dialog.isShowing()) {
                    //lock him
                    orientation = ((Activity) getContext())
                            .getRequestedOrientation();
                    // The orientation is read just before lockscreen() changes it, so the saved
                    // value is the one to put back later.
                    lockscreen();

                    // display to screen
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            // The handler already runs on the UI thread, so runOnUiThread runs
                            // this Runnable at once instead of queueing it.
                            dialog = new Dialog(getContext(),
                                    android.R.style.Theme_Translucent_NoTitleBar);

                            FrameLayout layout = new FrameLayout(getContext());
                            iv = new VueOpaque(getContext(), bitmap, format.bkg, format.valign, format.halign);
                            iv.setVueOpaqueListener(new VueOpaque.VueOpaqueListener() {
                                @Override
                                public void OnStop() {
                                    // When the scratch ends, a hide is requested at once instead
                                    // of waiting for the timer; the hide branch still applies its
                                    // isInUse check.
                                    handler.sendEmptyMessage(HANDLER_HIDE_AD);
                                }

                                @Override
                                public void OnClick() {
                                    Runnable r = new Runnable() {
                                        public void run() {
                                            onClick(Scratch.this);
                                        }
                                    };
                                    // The click callback waits delai_click seconds and is posted
                                    // on the same handler, so it runs on the UI thread.
                                    handler.postDelayed(r, delai_click * 1000);
                                }
                            });
                            layout.addView(iv);
                            dialog.addContentView(layout, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.FILL_PARENT,
                                    FrameLayout.LayoutParams.FILL_PARENT));
                            dialog
                                    .setOnCancelListener(new Dialog.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            ((Activity) getContext())
                                                    .setRequestedOrientation(orientation);
                                        }
                                    });
                            try {
                                // show() can throw when the activity is no longer valid; the catch
                                // then restores the orientation and reports an error instead of
                                // crashing.
                                dialog.show();
                            } catch (Exception e) {
                                // activity is no longer valid, unlock it and
                                // report the error
                                ((Activity) getContext())
                                        .setRequestedOrientation(orientation);
                                if (onAdListener != null) {
                                    onAdListener.onAdError();
                                }
                            }
                            // A hide is scheduled only if the dialog actually appeared, so a
                            // failed show leaves no pending hide.
                            if (dialog.isShowing()) {
                                handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD,
                                        time);
                            }
                        }
                    });
                }
            } else if (msg.what == HANDLER_HIDE_AD) {
                if (dialog != null && dialog.isShowing()) {
                    // While the view is in use, the hide is postponed by another time interval and
                    // checked again, so the ad stays up until the user lets go.
                    if (iv.isInUse) {
                        handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);
                    } else {
                        if (onAdListener != null) {
                            onAdListener.onAdWillDisappear();
                        }
                        // unlock him
                        Activity activity = ((Activity) getContext());
                        activity.setRequestedOrientation(orientation);
                        // Cancelling also fires the cancel listener, which sets the same saved
                        // orientation again.
                        dialog.cancel();
                        // The bitmap is recycled only after the dialog has been cancelled, so the
                        // view never draws it in its recycled state.
                        bitmap.recycle();
                    }
                }
            }
        }
    };

    public Scratch(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
    }

    public Scratch(Context mContext, AttributeSet attrs, int defStyle) {
        super(mContext, attrs, defStyle);
    }

    /**
     * A null key leaves the value Ad already holds unchanged.
     */
    public Scratch(Context context, String cle, String SousCle) {
        super(context);
        if (cle != null) {
            super.setCle(cle);
        }
        if (SousCle != null) {
            super.setSousCle(SousCle);
        }

    }

    protected Scratch(Context mContext, Ad ad) {
        super(mContext, ad);
    }

    /**
     * The format type is checked before anything is queued; a non-SCRATCH format is logged and
     * reported through onAdError, and no dialog is built.
     */
    protected void display() {
        Format.Types type = Format.Types.SCRATCH;
        if (format.type != type) {
            Log.e("AdShift", "Invalid format in " + type + ": " + format.type);
            if (onAdListener != null) {
                onAdListener.onAdError();
            }
        } else {
            handler.sendEmptyMessage(HANDLER_SHOW_AD);
        }
    }

    /**
     * Hiding goes through the handler, so it is serialised with showing and still obeys the
     * isInUse deferral.
     */
    protected void hide() {
        handler.sendEmptyMessage(HANDLER_HIDE_AD);
    }
}
