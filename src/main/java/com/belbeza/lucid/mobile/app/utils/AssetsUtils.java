package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {
    
    /**
     * Gets the asset stream for the given path.
     *
     * @param context the current context
     * @param assetsPath the assets path
     * @return the opened asset stream
     * @throws IOException if the asset cannot be opened
     */
    public static InputStream getAssetsStream(Context context, String assetsPath) throws IOException {
        InputStream is;
        try {
            is = context.getAssets().open(assetsPath);
        } catch (IOException ioe) {
            // The exception is passed on unchanged to the caller.
            throw ioe;
        } 

        return is;
    }
    
    /**
     * Uses the selected key's media path as the prefix, falling back to the key name when it is
     * empty. A selected key must exist or this throws. The asset name is appended with no
     * separator added.
     */
    public static String getAssetsPath(String assetName) {
        Key key = LucidPlayer.getInstance().getSelectedKey();
        String mediaPath = key.getMediaPath();
        
        if (StringUtils.isEmpty(mediaPath)) {
            mediaPath = key.getName();
        }
        
        return mediaPath.concat(assetName);
    }

}
