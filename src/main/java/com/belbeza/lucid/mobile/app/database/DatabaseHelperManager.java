/*
 * Reference-counts one shared DatabaseHelper: each getHelper call increments the count and each
 * releaseHelper call decrements it, closing and dropping the helper when the count reaches zero.
 * The next getHelper after that builds a new helper and clears ORMLite's DAO caches, so none bound
 * to the old helper are reused.
 */
package com.belbeza.lucid.mobile.app.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.belbeza.lucid.mobile.core.utils.L;

public class DatabaseHelperManager {

    private static final String LOG_TAG = DatabaseHelperManager.class.getSimpleName();

    private static volatile DatabaseHelper helper = null;

    private static boolean closed = false;

    private static int instances = 0;

    public static synchronized DatabaseHelper getHelper(Context context, String databaseName, int databaseVersion) {
        // The name and version matter only on creation; while a helper exists, later calls get it
        // whatever arguments they pass.
        if (helper == null) {
            if (closed) {

            }

            if (context == null) {
                throw new IllegalArgumentException("null context!");
            }
            try {
                // Uses the application context, so the shared helper holds no reference to the
                // caller's own context.
                helper = new DatabaseHelper(context.getApplicationContext(), databaseName, databaseVersion);
            } catch (Exception e) {
                throw new IllegalStateException("unable to create helper: " + e.getMessage(), e);
            }

            BaseDaoImpl.clearAllInternalObjectCaches();
            DaoManager.clearDaoCache();

            // A new helper's count restarts at zero, discarding any negative count from extra
            // releases; a count of -1 becomes 1 after this call.
            instances = 0;
        }
        instances++;

        return helper;
    }

    public static synchronized void releaseHelper() {
        instances--;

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
