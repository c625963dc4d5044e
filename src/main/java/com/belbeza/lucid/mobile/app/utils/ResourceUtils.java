/*
 * Looks up app string resources by name and lets the selected key's prefix pick a key-specific
 * variant; it also reads raw resources into text. String lookups use LucidPlayer's global context,
 * while readFile uses the context passed in.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/***
 * This class contains help methods for getting resources from the Android 
 * applications resource package.
 ***/
public class ResourceUtils {

	private static final String LOG_TAG = "ResourceUtils"; 

	public static CharSequence readFile(Context context, int id) {
	    BufferedReader in = null;
		try {
		    in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id)));
		    String line;
		    StringBuilder buffer = new StringBuilder();
		    // Every line, including the last, gets a trailing newline. A read failure returns an
		    // empty string instead.
		    while ((line = in.readLine()) != null) {       
		         buffer.append(line).append('\n');
		    }
		    return buffer;
		} catch (IOException ioe) {
			return "";
		} finally {
		    IOUtils.closeQuietly(in);
		} 
	}
		
	public static String getString(String key) {
		String value;
		int id = getStringIdentifier(key);
		// An identifier of 0 means no such resource exists, so the not_found string is returned in
		// its place.
		if (id == 0) {
			L.w(LOG_TAG, "string not found: " + key);	
			value = getString(R.string.not_found);
		} else {
			value = getString(id);
		}
		return value;
	}
	
	public static String getString(String key, Object... parameters) {
		String value;
		int id = getStringIdentifier(key);
		if (id == 0) {
			L.w(LOG_TAG, "string not found: " + key);	
			value = getString(R.string.not_found);
		} else {
			value = getString(id, parameters);
		}
		return value;
	}
	
	private static String getString(int id) {
		return LucidPlayer.getContext().getString(id);
	}
	
	private static String getString(int id, Object... parameters) {
		return LucidPlayer.getContext().getString(id, parameters);
	}

	private static int getStringIdentifier(String keyName) {
		int id = 0;
		// For example, if the selected key is named abc and its abc_prefix string is abc_, then
		// the name title tries abc_title first and falls back to plain title if that is absent.
		if (LucidPlayerConfig.useKeyResources()) {
			String resourcePrefix = getResourcePrefix();
			if (StringUtils.isNotEmpty(resourcePrefix)) {
				id = getResourceIdentifier(resourcePrefix.concat(keyName), "string");
			}
		}

		// This is also reached when key resources are off or when no prefix exists.
		if (id == 0) {
			id = getResourceIdentifier(keyName, "string");
		}

		return id;
	}

	private static int getResourceIdentifier(String name, String defType) {
		final String packageName = LucidPlayer.getContext().getPackageName();
		return LucidPlayer.getContext().getResources().getIdentifier(name, defType, packageName);
	}
	
	private static String getResourcePrefix() {
		int id = 0;
		if (LucidPlayer.getInstance().getSelectedKey() != null) {
			id = getResourceIdentifier(LucidPlayer.getInstance().getSelectedKey().getName().concat("_prefix"), "string");
		}
		// The prefix is empty when no key is selected or when the key has no prefix resource.
		return (id != 0) ? getString(id) : "";
	}
	
	
}
