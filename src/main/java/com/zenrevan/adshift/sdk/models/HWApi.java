package com.zenrevan.adshift.sdk.models;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(11)
public class HWApi {
	/**
	 * Set the layer type of the view to LAYER_TYPE_HARDWARE
	 * @param v The view which needs to be set to LAYER_TYPE_HARDWARE
	 */
	public static void accelerate(View v){
		v.setLayerType(View.LAYER_TYPE_HARDWARE, null) ;
	}
}
