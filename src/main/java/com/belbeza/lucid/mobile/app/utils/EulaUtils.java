package com.belbeza.lucid.mobile.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class EulaUtils {
    
    private static final String EULA_PREFS_NAME = "eula";    
    private static final String ACCEPTED_EULA_KEY = "eula.terms_accepted";
    
    private EulaUtils() {
        // utility class
    }

    /**
     * Returns whether the user accepted the eula.
     * 
     * @param context the caller Context
     */
    public static boolean getAcceptedEula(Context context) {
        // Reports false until acceptance has been stored.
        return getValue(context, ACCEPTED_EULA_KEY, false);
    }

    /**
     * Sets the accepted eula to true.
     * 
     * @param context the caller Context
     */
    public static void setAcceptedEula(Context context) {
        setAcceptedEula(context, true);
    }

    /**
     * Sets the accepted eula.
     * 
     * @param context the caller Context
     * @param acceptedEula the value indicating if the user accepted the EULA
     */
    public static void setAcceptedEula(Context context, Boolean acceptedEula) {
        setValue(context, ACCEPTED_EULA_KEY, acceptedEula);
    }
    
    /**
     * Reads from a private preference file separate from other app settings.
     */
    private static boolean getValue(Context context, String key, Boolean defaultValue) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(EULA_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    private static void setValue(Context context, String key, Boolean value) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(EULA_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // apply writes asynchronously, so an immediate read in the same process still sees the new
        // value but a crash right after may lose it.
        editor.apply();
    }

}
