/*
 * Reveals a bitmap a strip at a time, then hides it the same way. Each step crops the stored
 * bitmap to `offset` rows and shows the crop: the bottom rows for DOWN, the top rows for UP. Each
 * step reposts itself on the main-looper handler every 26 ms. `advanceRunnable` grows the strip by
 * 5 rows until it reaches height-1. `rback` shrinks it by 5 rows down to 1, then clears the image
 * and calls the disappear listener. The animated `setImageBitmap` starts the reveal and `clear`
 * starts the reverse; each displayed crop is recycled when the next one replaces it.
 */
package com.zenrevan.adshift.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zenrevan.adshift.sdk.models.Ad;

public class ImageViewSdk extends ImageView {

	private Bitmap bitmap;
	public Ad.AdAnimation anim;
	int offset;
	Handler handler = new Handler(Looper.getMainLooper());

	public interface OnDisapearListener {
		/**
		 * On anim complete
		 */
		void OnAdDisapear();
	}

	OnDisapearListener onAdListener;


	Runnable advanceRunnable = new Runnable() {
		@Override
		public void run() {
			// Clamps offset to [1, height-1]: with height 100, offset 97 becomes 102 and then 99.
			// With height 1, min gives 0 and max brings it back to 1, so the height check below
			// skips cropping.
			offset = offset + 5;
			offset = Math.min(offset, bitmap.getHeight() - 1);
			offset = Math.max(offset, 1);
			if (bitmap.getHeight() >=2) {
				setLayout();
			} else {
				setImageBitmap( null);
			}
		}
	};

	Runnable rback = new Runnable() {
		@Override
		public void run() {
			offset = offset - 5;
			offset = Math.min(offset, bitmap.getHeight() - 1);
			offset = Math.max(offset, 1);
			if (bitmap.getHeight() >=2) {
				setLayoutBack();
			} else {
				setImageBitmap( null);
			}
		}
	};

	public ImageViewSdk(Context context) {
		super(context);
	}

	public void setImageBitmap(Bitmap image, boolean doAnimation, Ad.AdAnimation anim) {
		// Cancels any pending step in either direction so that only one animation chain runs at a
		// time.
		handler.removeCallbacks(advanceRunnable);
		handler.removeCallbacks(rback);
		// Recycles the previous source unless it is the same bitmap being set again.
		if (bitmap != null && bitmap.equals(image) == false) {
			bitmap.recycle();
		}
		if (doAnimation) {
			this.anim = anim;
			this.bitmap = image;
			offset = 1;
			setLayout();
		} else {
			this.bitmap = image;
			super.setImageBitmap(image);
		}
	}


	public void clear() {

		if (this.anim == Ad.AdAnimation.DOWN || this.anim == Ad.AdAnimation.UP) {
			// Starting from the full height makes the reverse crop begin with the whole image and
			// shrink by 5 rows per step.
			this.offset = bitmap.getHeight();
			setLayoutBack();
		} else {
			// Without an UP or DOWN animation the image disappears at once and the listener is
			// told immediately.
			super.setImageBitmap(null);
			if (onAdListener != null) {
				onAdListener.OnAdDisapear();
			}
		}
	}


	private void setLayout() {
		if (super.getDrawable() != null) {
			super.getDrawable().setCallback(null);
			// Recycles the crop shown by the previous step, but never the source bitmap itself,
			// which the non-animated path shows directly. The cast assumes the drawable is a
			// BitmapDrawable.
			if (((BitmapDrawable)super.getDrawable()).getBitmap() != null && ((BitmapDrawable)super.getDrawable()).getBitmap().equals(bitmap)==false) {
				((BitmapDrawable)super.getDrawable()).getBitmap().recycle();
			}
		}

		if (anim == Ad.AdAnimation.DOWN) {
			super.setImageBitmap(
					Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - offset, bitmap.getWidth(), offset));
		}

		else if (anim == Ad.AdAnimation.UP) {
			super.setImageBitmap(
					Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), offset));

		}

		// Keeps stepping until the strip is height-1 rows tall, the upper clamp bound, so the
		// chain always ends.
		if (offset < bitmap.getHeight() - 1) {
			handler.postDelayed(advanceRunnable, 26);
		}
	}

	private void setLayoutBack()
	{
		if (super.getDrawable() != null) {
			super.getDrawable().setCallback(null);
			if (((BitmapDrawable)super.getDrawable()).getBitmap() != null && ((BitmapDrawable)super.getDrawable()).getBitmap().equals(bitmap)==false) {
				((BitmapDrawable)super.getDrawable()).getBitmap().recycle();
			}
		}

		if (anim == Ad.AdAnimation.DOWN) {

			super.setImageBitmap(
					Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - offset,bitmap.getWidth(), offset));
		} else if (anim == Ad.AdAnimation.UP) {
			super.setImageBitmap(
					Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), offset));

		}
		// At 1 row, the lower clamp bound, the chain stops, the image is removed and the disappear
		// listener fires.
		if (offset > 1) {
			handler.postDelayed(rback, 26);
		} else {
			super.setImageBitmap( null);

			if (onAdListener != null) {
				onAdListener.OnAdDisapear();
			}

		}

	}

	public void setOnDisapearListener(OnDisapearListener onAdListener) {
		this.onAdListener = onAdListener;
	}

}
