/*
 * Reads a whole asset file as UTF-8 text through the application context. If the file can't be
 * opened or read, it logs the error and returns null; the stream is closed in the finally block.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStream;

public class TextUtils {

	private static final String LOG_TAG = TextUtils.class.getSimpleName();

	public static String getTextFromAssets(Context context, String path) {
	    L.d(LOG_TAG, "getTextFromAssets, path: " + path);
	    Context appContext = context.getApplicationContext();
		String text = null;
	    InputStream is = null;
	    try {
	        is = appContext.getAssets().open(path);
	        text = IOUtils.toString(is, "UTF-8"); 
	    } catch (IOException ioe) {
	        L.e(LOG_TAG, "error reading from path: " + path, ioe);            
	    } finally {
	        IOUtils.closeQuietly(is);
	    }
		return text;
	}

}
