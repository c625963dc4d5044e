/*
 * Picks a target decode size for an ImageView. For each axis it takes the measured size, unless
 * the layout wraps content or the view is not yet measured. It then falls back to the layout
 * parameter if that is positive, and finally to the screen size.
 */
package com.belbeza.lucid.mobile.app.image.loader;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageSizeUtils {

	public static ImageSize getImageSizeForView(ImageView view) {
		
		int width = 0;
		int height = 0;
		DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
		ViewGroup.LayoutParams lp = view.getLayoutParams();		
		
		if( lp.width == ViewGroup.LayoutParams.WRAP_CONTENT ){
			width = 0;
		}else{
			width = view.getWidth();
		}
		
		// MATCH_PARENT and WRAP_CONTENT are negative, so they fall through to the screen width.
		// For example, an unmeasured view with a width of 200 px in its layout gets 200.
		if( width <= 0 ) width = lp.width;
		if( width <= 0 ) width = metrics.widthPixels;

		
		if( lp.height == ViewGroup.LayoutParams.WRAP_CONTENT ){
			height = 0;
		}else{
			height = view.getHeight();
		}
		
		if (height <= 0) height = lp.height;
		if (height <= 0) height = metrics.heightPixels;
		
		
		return( new ImageSize(width,height) );
	}

}
