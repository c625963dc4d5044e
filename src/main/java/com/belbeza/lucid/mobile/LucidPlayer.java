/*
 * Acts as the Android application object that holds process-wide player state: a static singleton,
 * the keys parsed from the keys.xml asset, the currently selected key and an expansion file that
 * is opened lazily. onCreate builds the PlayerKey, parses the keys, publishes the instance and
 * sets up the image loader, so every static accessor and key lookup depends on it having run.
 * Selecting a key goes through initKey, which configures and initialises the shared PlayerKey and
 * saves the key id. The selected key then scopes the database helper and the message flags. Two
 * preference stores are used: a private LucidPrefs file for the selected key id, and the default
 * shared preferences for user settings and message flags.
 */
package com.belbeza.lucid.mobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belbeza.lucid.mobile.app.constants.Constants;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.app.database.DatabaseManager;
import com.belbeza.lucid.mobile.app.download.XAPKFile;
import com.belbeza.lucid.mobile.app.expansion.LZFileSupport;
import com.belbeza.lucid.mobile.app.expansion.LiteZipResourceFile;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoader;
import com.belbeza.lucid.mobile.app.image.loader.ImageLoaderConfig;
import com.belbeza.lucid.mobile.app.io.KeysParser;
import com.belbeza.lucid.mobile.app.io.SaxKeysParser;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.model.Keys;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.utils.IOUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class LucidPlayer extends Application implements Constants {

    private final String LOG_TAG = LucidPlayer.class.getSimpleName();

    // Application preferences..
    private static final String LUCID_PREFS = "LucidPrefs";
    /**
     * Name under which the selected key's id is stored in the LucidPrefs file.
     */
    private static final String PREFS_SELECTED_KEY = "selected_key";

    public static final String VIEW_INDEX = "view_index";

    /**
     * Set only at the end of onCreate; until then checkInstance makes getInstance and getContext
     * throw IllegalStateException.
     */
    private static LucidPlayer instance;

    private PlayerKey playerKey;
    private Keys keys;
    private Key selectedKey;
    /**
     * Null until initExpansionFile succeeds.
     */
    private LiteZipResourceFile expansionFile;

    private static void checkInstance() {
        if (instance == null)
            throw new IllegalStateException("null instance");
    }

    public static LucidPlayer getInstance() {
        checkInstance();
        return instance;
    }

    public static Context getContext() {
        checkInstance();
        return instance.getApplicationContext();
    }

    // Keys..

    public PlayerKey getPlayerKey() {
        // playerKey is assigned in onCreate, so this fails only when called before the application
        // has been created.
        if (playerKey == null) {
            throw new IllegalStateException("null playerKey");
        }
        return playerKey;
    }

    /**
     * Whether the app requires a license check.
     */
    public boolean getAppNeedsLicense() {
        return false;
    }

    /**
     * Public key used for license verification.
     */
    public String getAppPublicKey() {
        return "";
    }

    /**
     * Salt used by the licensing procedure.
     */
    public byte[] getAppSalt() {
        String s = "";
        return s.getBytes();
    }

    /**
     * Whether the app reads its media from an expansion file.
     */
    public boolean getAppNeedsExpansionFile() {
        return false;
    }

    /**
     * Whether the user must accept a EULA before use.
     */
    public boolean getAppNeedsEula() {
        return false;
    }

    public boolean isResourceInExpansionFile(String resourceName) {
        return false;
    }

    public LiteZipResourceFile getExpansionFile() {
        return expansionFile;
    }

    /*
    Override to supply the app's APK expansion files.
     */
    public XAPKFile[] getXAPKFiles() {
        // An empty array leaves both versions in initExpansionFile at -1.
        return new XAPKFile[0];
    }

    public List<Key> getKeys() {
        checkKeys();
        return keys.getKeys();
    }

    public int getKeyCount() {
        checkKeys();
        return keys.getCount();
    }

    public Key getKeyById(final int keyId) {
        checkKeys();
        return keys.getKey(keyId);
    }

    /**
     * keys is null when loadKeysFromAssets hit an IOException, so getKeys, getKeyCount and
     * getKeyById call this first and report that case as an IllegalStateException.
     */
    private void checkKeys() {
        if (keys == null) {
            throw new IllegalStateException("null keys, keys.xml not found or readable?");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.d(LOG_TAG, "creating new playerKey..");
        this.playerKey = new PlayerKey();
        this.keys = loadKeysFromAssets();
        // playerKey and keys are assigned before instance is published, so code that reaches the
        // app through getInstance sees both fields set.
        instance = this;
        this.initImageLoader(getApplicationContext());
    }

    // ORM

    public DatabaseHelper getDatabaseHelper(Context context) {
        // The helper is requested with the selected key's name and version; getSelectedKey falls
        // back to the saved id in LucidPrefs if initKey has not run yet.
        return DatabaseManager.getHelper(context,
                getSelectedKey().getName(),
                getSelectedKey().getVersion());
    }

    public void releaseDatabaseHelper(DatabaseHelper databaseHelper) {
        DatabaseManager.releaseHelper();
    }

    // Image loader/cache

    public void initImageLoader(final Context context) {
        ImageLoaderConfig config = new ImageLoaderConfig.Builder()
                .resetViewBeforeLoading(true)
                .useExpansionFile(getAppNeedsExpansionFile())
                .build();
        L.d(LOG_TAG, "initImageLoader, config: " + config);
        ImageLoader.getInstance().init(context, config);
    }

    public void initExpansionFile(final Context context) throws IOException {
        // Locking on the application object lets concurrent callers open the file only once, and
        // the null check skips the work once a file is held.
        synchronized (this) {
            if (expansionFile == null) {
                // -1 is passed on when no XAPK entry of that kind is listed; if several entries of
                // one kind exist, the last one in the array wins.
                int mainVersion = -1;
                int patchVersion = -1;
                XAPKFile[] xAPKFiles = LucidPlayer.getInstance().getXAPKFiles();
                for (XAPKFile xAPKFile : xAPKFiles) {
                    if (xAPKFile.isMain()) {
                        mainVersion = xAPKFile.getVersion();
                    } else if (xAPKFile.isPatch()) {
                        patchVersion = xAPKFile.getVersion();
                    }
                }
                L.d(LOG_TAG, "initExpansionFile, mainVersion: " + mainVersion +
                        ", patchVersion: " + patchVersion);
                expansionFile = LZFileSupport.getExpansionZipFile(context, mainVersion, patchVersion);
                // On failure expansionFile stays null, so a later call tries again.
                if (expansionFile == null) {
                    throw new IOException("expansion file not found!");
                }
            }
        }
    }

    public void initKey() {
        L.d(LOG_TAG, "initKey, entered..");
        Key key;
        // With more than one key the saved id is used, or id 1 if none was saved; otherwise the
        // first listed key is taken, and an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if (getKeyCount() > 1) {
            key = readSelectedKey();
        } else {
            List<Key> keyList = getKeys();
            key = keyList.get(0);
        }
        initKey(key);
    }

    public void initKey(final Key key) {
        L.d(LOG_TAG, "initKey, key: " + key);
        // selectedKey changes before the PlayerKey setup, so it names the new key even if that
        // setup throws.
        selectedKey = key;
        try {
            PlayerKey playerKey = getPlayerKey();
            // An already initialised PlayerKey is closed first so the shared instance can be set
            // up again with the new key's settings.
            if (playerKey.isInit()) {
                playerKey.closeKey();
            }
            // The user's settings (SettingsActivity) take precedence over the key's own values.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // getBoolean falls back to the key's own value only when the user has never stored the
            // setting, so a stored false wins over a key that allows misints.
            playerKey.setAllowMisints(settings.getBoolean("allow_misints", key.getAllowMisints()));
            playerKey.setRetainUncerts(settings.getBoolean("retain_uncerts", key.getRetainUncerts()));
            playerKey.setMatchingType(key.getMatchingType());
            playerKey.initKey(getApplicationContext());
        } finally {
            // Done in finally so the chosen id is saved even when initialisation fails, and the
            // no-argument initKey reads it back on its next run.
            saveSelectedKey(key);
        }
    }

    public void restartKey() {
        PlayerKey playerKey = getPlayerKey();
        playerKey.restartKey(getApplicationContext());
    }

    // Preferences..

    public Key getSelectedKey() {
        if (selectedKey == null) {
            selectedKey = readSelectedKey();
        }
        return selectedKey;
    }

    private Key readSelectedKey() {
        // Defaults to id 1 when no key has been saved yet.
        int keyId = getLucidPreferences().getInt(PREFS_SELECTED_KEY, 1);
        return this.keys.getKey(keyId);
    }

    private void saveSelectedKey(final Key key) {
        SharedPreferences preferences = getLucidPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFS_SELECTED_KEY, key.getId());
        // commit writes synchronously, so the id is stored before initKey returns.
        editor.commit();
    }

    public boolean getHideDifferencesMessage() {
        // Flags are stored per key: with selected key id 3 this reads hide_differences_message_3,
        // so hiding a message for one key leaves it shown for the others.
        return getBooleanPreference(getSettingsKey("hide_differences_message"), false);
    }

    public void setHideDifferncesMessage(boolean value) {
        setBooleanPreference(getSettingsKey("hide_differences_message"), value);
    }

    public boolean getHideFindBestMessage() {
        return getBooleanPreference(getSettingsKey("hide_find_best_message"), false);
    }

    public void setHideFindBestMessage(boolean value) {
        setBooleanPreference(getSettingsKey("hide_find_best_message"), value);
    }

    public boolean getHideRestartMessage() {
        return getBooleanPreference(getSettingsKey("hide_restart_key_message"), false);
    }

    public void setHideRestartMessage(boolean value) {
        setBooleanPreference(getSettingsKey("hide_restart_key_message"), value);
    }

    public boolean getHideWelcomeMessage() {
        return getBooleanPreference(getSettingsKey("hide_welcome_message"), false);
    }

    public void setHideWelcomeMessage(boolean value) {
        setBooleanPreference(getSettingsKey("hide_welcome_message"), value);
    }

    private boolean getBooleanPreference(final String key) {
        return getBooleanPreference(key, true);
    }

    private boolean getBooleanPreference(final String key, boolean _default) {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(key, _default);
    }

    private boolean setBooleanPreference(final String key, final boolean value) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        // Returns the value written, not the result of commit.
        return value;
    }

    private String getSettingsKey(String key) {
        // Appends an underscore and the selected key's id, which calls getSelectedKey and so may
        // read LucidPrefs on first use.
        return key.concat("_" + getInstance().getSelectedKey().getId());
    }

    private SharedPreferences getPreferences() {
        // The same default store that initKey reads the user settings from.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private SharedPreferences getLucidPreferences() {
        // Private file holding only the selected key id.
        return getSharedPreferences(LUCID_PREFS, MODE_PRIVATE);
    }

    private Keys loadKeysFromAssets() {
        L.d(LOG_TAG, "loadKeysFromAssets, entered");
        Keys keys;
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("keys.xml");
            KeysParser keysParser = new SaxKeysParser();
            keys = keysParser.parseKeys(inputStream);
        } catch (IOException ioe) {
            L.e(LOG_TAG, "exception parsing keys: " + ioe.getMessage(), ioe);
            // A read or parse IOException leaves keys null, which the later checkKeys calls
            // report.
            keys = null;
        } finally {
            // Closed in finally so the asset stream is released on both the success and the
            // failure path.
            IOUtils.closeQuietly(inputStream);
        }
        return keys;
    }
}
