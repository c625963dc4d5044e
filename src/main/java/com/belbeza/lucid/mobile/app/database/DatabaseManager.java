/*
 * Shares a single DatabaseHelper across callers by counting acquisitions. getHelper creates the
 * helper on first use or after it was closed, and releaseHelper closes it once releases catch up
 * with acquisitions. Both methods are synchronized on the class, so the count, the helper and the
 * closed flag change together.
 */
package com.belbeza.lucid.mobile.app.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.belbeza.lucid.mobile.core.utils.L;

public class DatabaseManager {

    private static final String LOG_TAG = "DatabaseManager";

    private static volatile DatabaseHelper helper = null;

    private static int instances = 0;

    private static boolean closed = false;

    public static synchronized DatabaseHelper getHelper(Context context, String databaseName, int databaseVersion) {
        // Checked before the cached helper is returned, so a null context fails even when a helper
        // already exists.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null!");
        }

        if (helper == null) {
            if (closed) {
                L.i(LOG_TAG, "getHelper, re-opening closed helper...");
            }

            Context applicationContext = context.getApplicationContext();

            try {
                helper = new DatabaseHelper(applicationContext, databaseName, databaseVersion);
            } catch (Exception e) {
                throw new IllegalStateException("exception creating helper: " + e.getMessage(), e);
            }

            BaseDaoImpl.clearAllInternalObjectCaches();
            DaoManager.clearDaoCache();

            // Resetting before the increment means a new helper always starts with exactly one
            // holder, whatever the count was before.
            instances = 0;
        }
        instances++;

        return helper;

    }

    public static synchronized void releaseHelper() {
        instances--;

        // The helper closes at the first zero, and later extra releases only log. For example,
        // acquire, release, release leaves the count at -1 and logs a warning.
        if (instances <= 0) {
            if (helper != null) {
                helper.close();
                helper = null;
                closed = true;
            }
            if (instances < 0) {
                L.w(LOG_TAG, "releaseHelper, releases exceeds instances: " + instances);
            }
        }

    }

}
