/*
 * Reacts to the outcome of loading an image into an ImageView. A successful load removes the
 * placeholder background. A failure, or a loaded drawable only 1 pixel high, clears the bitmap and
 * shows a default background instead.
 */
package fr.zenrevan.nrjcore.util;

import android.widget.ImageView;

import fr.zenrevan.nrjcore.R;

public class BaseImageLoaderCallback {

	private final String LOG = this.getClass().getName();
	
	/**
	 * -1 means no custom placeholder, in which case R.drawable.default_image is used.
	 */
	private int defaultImageResId = -1;
	
	public BaseImageLoaderCallback(){}

	public BaseImageLoaderCallback(int defaultImageResId){
		this.defaultImageResId = defaultImageResId;
	}
	
	public void onImageLoaded(ImageView imageView, String urlImage) {
		
		// A 1-pixel-high drawable is handled the same way as a failed load.
		if(imageView.getDrawable().getIntrinsicHeight() == 1) {
			RSLog.i(LOG, "ImageLoader height returned = 1x1 (url:" + urlImage + ")");
			
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(null);
			
			if(defaultImageResId != -1) {
				imageView.setBackgroundResource(defaultImageResId); // Default image
				
			}
			else {
				imageView.setBackgroundResource(R.drawable.default_image); // Default image

			}
		}
		else {
			// on supprime l'image par default
			imageView.setBackgroundDrawable(null);
		}
	}

	public void onImageError(ImageView imageView, String urlImage, Throwable throwable) {
		
		RSLog.i(LOG, "ImageLoader error (url:" + urlImage + ") -> error:" + throwable.getMessage());
		
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(null);
		
		if(defaultImageResId != -1) {
			imageView.setBackgroundResource(defaultImageResId); // Default image
			
		}
		else {
			imageView.setBackgroundResource(R.drawable.default_image); // Default image

		}
		
	}

}
