/*
 * Hides the soft keyboard for an activity, using the window token of its focused view.
 */
package com.belbeza.lucid.mobile.app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belbeza.lucid.mobile.core.utils.L;

public class InputUtils {
    
	private static final String LOG_TAG = InputUtils.class.getSimpleName();

	
	public static void hideSoftKeyboard(Activity context) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (inputManager != null) {
			View currentFocus = context.getCurrentFocus();
			// With no focused view there is no window token to pass, so after a warning the
			// keyboard is left as it is.
			if (currentFocus == null) {
				L.w(LOG_TAG, "hideSoftKeyboard, current focus is null...");	
				return;
			}
			
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}
	
}
