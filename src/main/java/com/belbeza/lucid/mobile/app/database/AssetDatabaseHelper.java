/*
 * Keeps a SQLite database in the app's data directory, seeded by copying a prebuilt file from the
 * app's assets, and hands one shared handle to its callers. getReadableDatabase first tries
 * getWritableDatabase. That method opens the existing working file, or overwrites it with the
 * asset copy when it won't open or its stored version is below the expected one. If the read-write
 * path throws, a read-only open is tried instead. The cached handle and the initializing flag are
 * shared by every entry point under the object's lock, so a reentrant call during opening throws
 * instead of recursing.
 */
package com.belbeza.lucid.mobile.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AssetDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Middle segment of the asset path, so database "keys" is read from assets at
     * keys/databases/keys.db.
     */
    private static final String ASSETS_DATABASE_PATH = "databases";

    private static final String DATABASE_PATH = "databases";

    private static final String LOG_TAG = AssetDatabaseHelper.class.getSimpleName();

    /**
     * The single handle both getters return; whenever a new open finishes, the old handle is
     * closed and replaced.
     */
    private SQLiteDatabase mDatabase = null;

    /**
     * True while an open or copy is in progress; close and both getters throw if they are entered
     * during that window.
     */
    private boolean mInitializing = false;

    private final Context mContext;

    private final SQLiteDatabase.CursorFactory mFactory;

    private final String mDatabasePath;

    private final String mName;

    private final int mVersion;

    public AssetDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        if (version < 1) {
            throw new IllegalArgumentException("version must be >= 1");
        }

        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        mContext = context;
        mName = name;
        mFactory = factory;
        mVersion = version;

        // Computed once as <dataDir>/databases; openDatabase and copyDatabaseFromAssets both
        // append /<name>.db to it, so they address the same file.
        mDatabasePath = context.getApplicationInfo().dataDir + "/" + DATABASE_PATH;
    }

    public String getName() {
        return mName;
    }

    /**
     * Refuses to run during an open because mDatabase is about to be replaced; otherwise it closes
     * and forgets the handle so the next getter reopens it.
     */
    public synchronized void close() {
        if (mInitializing) {
            throw new IllegalStateException("close called during db init!");
        }
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        // Reuses the cache only if it is open and writable; a read-only handle left by
        // getReadableDatabase's fallback triggers a fresh read-write attempt.
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            return mDatabase;
        }

        if (mInitializing) {
            throw new IllegalStateException("getWritableDatabase called during init!");
        }

        SQLiteDatabase db = null;
        try {
            mInitializing = true;
            // The first pass opens the existing working file and copies from assets only if that
            // open fails.
            db = createOrOpenDatabase(mName, false);
            int version = db.getVersion();

            L.d(LOG_TAG, "db.version: " + version);

            // An older stored version means the working file is closed, overwritten from assets
            // and stamped with mVersion; for example, a file at 2 with mVersion 3 is recopied and
            // set to 3. A stored version at or above mVersion is kept as is.
            if (version < mVersion) {
                L.i(LOG_TAG, "expected db.version: " + mVersion + ", upgrading...");

                if (db != null) {
                    db.close();
                }
                db = createOrOpenDatabase(mName, true);
                db.setVersion(mVersion);
            }
            // onOpen runs only after any recopy and version stamp, so it sees the final file and
            // version.
            onOpen(db);

            L.d(LOG_TAG, "opened read-write database: " + mName);
        } catch (IOException ioe) {
            L.e(LOG_TAG, "exception opening database: " + ioe.getMessage(), ioe);
            if (db != null) {
                db.close();
            }
            // No handle is cached or returned; the SQLiteException lets getReadableDatabase fall
            // back to read-only.
            db = null;
            throw new SQLiteException(ioe.getMessage(), ioe);
        } finally {
            // Runs on success and failure alike: it clears the flag, closes any previous handle
            // and caches db, which is null after a failure.
            mInitializing = false;
            if (mDatabase != null) {
                mDatabase.close();
            }
            mDatabase = db;
        }
        return db;
    }

    /**
     * Returns any open cached handle, writable or not; otherwise it prefers a writable open and
     * falls back to read-only only when that attempt throws SQLiteException.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }

        if (mInitializing) {
            throw new IllegalStateException("getReadableDatabase called during init!");
        }

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (SQLiteException e) {
            L.e(LOG_TAG, "unable to open read-write database, will try read-only..");

            db = null;
            try {
                mInitializing = true;

                // This path never copies from assets, so it can succeed only when a working file
                // already exists.
                db = openDatabase(mName, SQLiteDatabase.OPEN_READONLY);

                // openDatabase gives null when no file opens; the read-write failure is passed on.
                if (db == null) {
                    throw e;
                }

                // A read-only handle cannot be restamped, so any mismatch, higher or lower, is an
                // error; a file at 2 with mVersion 3 throws here.
                if (db.getVersion() != mVersion) {
                    throw new SQLiteException("unable to upgrade read-only database: " + mName);
                }
                onOpen(db);

                L.d(LOG_TAG, "opened read-only database: " + mName);

            } finally {
                mInitializing = false;
                // Skips closing when the cached handle is the very one about to be stored.
                if (mDatabase != null && mDatabase != db) {
                    mDatabase.close();
                }
                mDatabase = db;
            }
        }
        return db;
    }

    /**
     * With force false, an existing file that opens is returned as is. With force true, or when
     * that open yields null, the asset is copied over the working file and opened again, and that
     * second open can still return null.
     */
    private SQLiteDatabase createOrOpenDatabase(String dbName, boolean force) throws IOException {
        SQLiteDatabase db = null;
        if (!force) {
            db = openDatabase(dbName, SQLiteDatabase.OPEN_READWRITE);
            if (db != null) {
                return db;
            }
        }
        copyDatabaseFromAssets(dbName);

        db = openDatabase(dbName, SQLiteDatabase.OPEN_READWRITE);
        return db;
    }

    /**
     * Turns SQLiteException into a logged null return, so callers test for null rather than catch.
     */
    private SQLiteDatabase openDatabase(String dbName, int mode) {
        L.d(LOG_TAG, "openDatabase, dbName: " + dbName + ", mode: " + mode);

        SQLiteDatabase db = null;
        try {
            String dbPath = mDatabasePath + "/" + dbName + ".db";
            db = SQLiteDatabase.openDatabase(dbPath, mFactory, mode);
            L.d(LOG_TAG, "opened database: " + dbName);

        } catch (SQLiteException e) {
            L.e(LOG_TAG, "error opening database: " + dbName + ": " + e.getMessage());
        }
        return db;
    }

    /**
     * Streams the asset over the working copy and creates parent folders first. Any IOException is
     * rethrown with the database name, and both streams are closed either way.
     */
    private void copyDatabaseFromAssets(String dbName) throws IOException {

        L.d(LOG_TAG, "copyDatabaseFromAssets, dbName: " + dbName);

        InputStream fis = null;
        OutputStream fos = null;
        try {
            String assetsPath = dbName + "/" + ASSETS_DATABASE_PATH + "/" + dbName + ".db";
            fis = mContext.getAssets().open(assetsPath);

            String dbPath = mDatabasePath + "/" + dbName + ".db";
            File dbFile = new File(dbPath);

            // ensure database folder(s) exist
            if (!dbFile.getParentFile().exists()) {
                dbFile.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(dbFile);
            IOUtils.copy(fis, fos);

            L.d(LOG_TAG, "copied database: " + dbName);

        } catch (IOException ioe) {
            throw new IOException("error copying database: " + dbName + ", error: " + ioe.getMessage(), ioe);
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }

}
