/*
 * Applies the configured custom font, loaded from assets under fonts/, to text views while keeping
 * each view's bold or italic style.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.core.utils.L;

public class TypeFaceUtils {

    /**
     * The font is loaded once, from the first context passed in, and reused for every later call.
     */
    private static Typeface sTypeface;

    private static Typeface getTypeface(Context context) {
        if (sTypeface == null) {
            String name = LucidPlayerConfig.customTypeFaceName();
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
        }
        return sTypeface;
    }
    
    public static void applyTypeface(Context context, TextView view) {
        if (view == null) {
            L.w(TypeFaceUtils.class.getSimpleName(), "invalid view, null");
        } else if (LucidPlayerConfig.useCustomTypeFace()) {
            Typeface tf = getTypeface(context.getApplicationContext());
            // Views without a typeface fall back to NORMAL. Otherwise their current style, such as
            // bold or italic, is carried over to the new font.
            int style = Typeface.NORMAL;
            
            if (view.getTypeface() != null) {
                style = view.getTypeface().getStyle();
            }
            view.setTypeface(tf, style);
        }
    }

}
