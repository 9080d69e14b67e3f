/*
 * Acts as a format-neutral ad. Once its format is known, display() builds the concrete ad class
 * for that format type from this ad's settings and shows it, and hide() forwards to whichever
 * delegate was built last. A format type it does not list shows nothing and leaves any earlier
 * delegate in place.
 */
package com.zenrevan.adshift.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrevan.adshift.sdk.models.Ad;
import com.zenrevan.adshift.sdk.models.Format;

public class Pleiade extends Ad {

    /**
     * Delegate created by the latest display(); null until a listed format has been shown.
     */
    private Ad ad;

    /**
     * Key and sub-key replace the base values only when non-null.
     */
    public Pleiade(Context context, String cle, String SousCle) {
        super(context);
        if (cle != null) {
            super.setCle(cle);
        }
        if (SousCle != null) {
            super.setSousCle(SousCle);
        }
    }



    public Pleiade(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public Pleiade(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void display() {
        // Each call builds a fresh delegate from this ad, so a previous delegate is replaced, not
        // reused.
        if (format.type == Format.Types.BANNER) {
            ad = new Bandeau(getContext(), this);
            ((Bandeau) ad).display();
        } else if (format.type == Format.Types.INTERSTITIAL) {
            ad = new Interstitiel(getContext(), this);
            ((Interstitiel) ad).display();
        } else if (format.type == Format.Types.CORNER) {
            ad = new Corner(getContext(), this);
            ((Corner) ad).display();
        } else if (format.type == Format.Types.CURTAIN) {
            ad = new Curtain(getContext(), this);
            ((Curtain) ad).display();
        } else if (format.type == Format.Types.DRIFT) {
            ad = new Drift(getContext(), this);
            ((Drift) ad).display();
        } else if (format.type == Format.Types.GATE) {
            ad = new Gate(getContext(), this);
            ((Gate) ad).display();
        } else if (format.type == Format.Types.SCRATCH) {
            ad = new Scratch(getContext(), this);
            ((Scratch) ad).display();
        } else if (format.type == Format.Types.SPOT) {
            ad = new Spot(getContext(), this);
            ((Spot) ad).display();
        }
    }

    @Override
    protected void hide() {
        // Before any listed format has been shown this does nothing.
        if (ad != null) {
            if (ad instanceof Bandeau) {((Bandeau) ad).hide();}
            if (ad instanceof Interstitiel) {((Interstitiel) ad).hide();}
            if (ad instanceof Corner) {((Corner) ad).hide();}
            if (ad instanceof Curtain) {((Curtain) ad).hide();}
            if (ad instanceof Drift) {((Drift) ad).hide();}
            if (ad instanceof Gate) {((Gate) ad).hide();}
            if (ad instanceof Scratch) {((Scratch) ad).hide();}
            if (ad instanceof Spot) {((Spot) ad).hide();}
        }
    }
}
