/*
 * Shows the preference screen from R.xml.key_settings and copies two boolean preferences into the
 * application's PlayerKey as they change. onCreate reads the stored values, defaulting to true,
 * and registers the activity as a shared-preference listener. Each change to a key listed in
 * KEY_OPTIONS is pushed to the PlayerKey and sets a restart flag. When the user leaves by the up
 * button or back, that flag is returned to the caller in the result intent under
 * "_result_needs_restart".
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.core.PlayerKey;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	// Keys
	public static final String KEY_ALLOW_MISINTS = "allow_misints";
	public static final String KEY_RETAIN_UNCERTS = "retain_uncerts";
	
	/**
	 * The keys that onSharedPreferenceChanged acts on; a key added here without its own branch
	 * there would only set the restart flag.
	 */
	public static final String[] KEY_OPTIONS = {
											KEY_ALLOW_MISINTS, 
											KEY_RETAIN_UNCERTS
										   };

	// Whether the application requires restarting after changes to the settings
	private boolean needsRestart = false;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.key_settings);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These cached values are used as fallbacks when onSharedPreferenceChanged reads the
        // changed key.
        allowMisints = sharedPrefs.getBoolean(KEY_ALLOW_MISINTS, true);
        retainUncerts = sharedPrefs.getBoolean(KEY_RETAIN_UNCERTS, true);

		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The result must be set before finish so the caller receives the restart flag.
	        	setActivityResult();
	        	finish();
	            break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}

	@Override
	public void onBackPressed() {
		setActivityResult();
		super.onBackPressed();
	}

	private void setActivityResult() {
		// Set restart flag in result intent
		Intent data = new Intent();
		data.putExtra("_result_needs_restart", needsRestart);
		// When the activity is embedded in a parent activity, the result is set on that parent
		// instead of on this activity.
		if (getParent() == null) {
			setResult(RESULT_OK, data);
		} else {
			getParent().setResult(RESULT_OK, data);
		}
	}

	public PlayerKey getPlayerKey() {
		return ((LucidPlayer) getApplication()).getPlayerKey();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Check whether the valid options have been changed
		if (contains(KEY_OPTIONS, key)) {
			if (key.equals(KEY_ALLOW_MISINTS)) {
				boolean misInts = sharedPrefs.getBoolean(KEY_ALLOW_MISINTS, allowMisints);
				getPlayerKey().setAllowMisints(misInts);
			} else if (key.equals(KEY_RETAIN_UNCERTS)) {
				boolean retain = sharedPrefs.getBoolean(KEY_RETAIN_UNCERTS, retainUncerts);
				getPlayerKey().setRetainUncerts(retain);
			}
			// Once set, the flag stays true for the rest of this activity's life, even if the
			// value is switched back.
			needsRestart = true;
		}
	}

	private boolean allowMisints;
	private boolean retainUncerts;

	/**
	 * Linear scan with equals; a null target returns false without touching the array.
	 */
	private static boolean contains(String[] strings, String target) {
		if (target != null) {
			for (int i=0; i < strings.length; i++) {
				if (target.equals(strings[i])) {
					return true; 
				}
			}
		}
		return false;
	}
	
}
