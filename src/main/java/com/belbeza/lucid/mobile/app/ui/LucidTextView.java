/*
 * A TextView that, from every constructor, switches its font to the app's configured custom
 * typeface through TypeFaceUtils and keeps the style the view already has. This only happens when
 * the player config enables custom typefaces.
 */
package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.app.utils.TypeFaceUtils;

public class LucidTextView extends TextView {

    public LucidTextView(Context context) {
        super(context);
        initTypeFace();
    }

    public LucidTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeFace();
    }

    public LucidTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeFace();
    }

    private void initTypeFace() {
        if (useCustomTypeFace()) {
            TypeFaceUtils.applyTypeface(getContext(), this);
        }
    }

    private boolean useCustomTypeFace() {
        // Layout-editor previews never get the custom font, whatever the config says.
        return isInEditMode() ? false : LucidPlayerConfig.useCustomTypeFace();
    }

}
