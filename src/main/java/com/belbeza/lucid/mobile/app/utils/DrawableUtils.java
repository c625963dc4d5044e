/*
 * Loads a Drawable from an assets path, and converts dp values to pixels using the display
 * density.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStream;

public class DrawableUtils {
    
    private static final String LOG_TAG = DrawableUtils.class.getSimpleName(); 
    
    public static Drawable getImageFromAssetPath(Context context, String path) {
        // This stays null when the asset can't be opened or read; the error is logged and the
        // stream is closed in the finally block.
        Drawable drawable = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            drawable = Drawable.createFromStream(is, null);
        } catch (IOException ioe) {
            L.e(LOG_TAG, "error reading image from assets path: " + path, ioe);            
        } finally {
            IOUtils.closeQuietly(is);
        }
        
        return drawable;
    }
    
    public static int getDensityPixels(Context context, int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
        // + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
