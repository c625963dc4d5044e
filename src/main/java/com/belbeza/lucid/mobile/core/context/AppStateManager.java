package com.belbeza.lucid.mobile.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds app state values by key and notifies per-key listeners; all public methods lock on this
 * instance, and listeners run while that lock is held.
 */
public class AppStateManager {

    // A map of keys to values.
    private Map<String, Object> values = new HashMap<>();

    // A map of keys to state change listeners.
    private Map<String, List<AppStateChangeListener>> listeners = new HashMap<>();

    /**
     * Listener interface for receiving notifications of app state changes.
     *
     */
    public interface AppStateChangeListener {

        /**
         * Called when the value of an application state key changes.
         *
         * @param key   the application state key that changed
         * @param value the new state value
         */
        void appStateChanged(final String key, final Object value);
    }

    /**
     * Register an app state listener listening for changes to the specified state key.
     *
     * @param key      the state key
     * @param listener the app state change listener
     */
    public void registerListener(final String key, final AppStateChangeListener listener) {
        // The list for a key is created on first registration; registering the same listener twice
        // adds it twice and it is then notified twice.
        synchronized (this) {
            if (!this.listeners.containsKey(key)) {
                this.listeners.put(key, new ArrayList<AppStateChangeListener>());
            }
            this.listeners.get(key).add(listener);
        }
    }

    /**
     * Unregister an app state listener.
     *
     * @param key      the state key
     * @param listener the app state change listener
     */
    public void unregisterListener(final String key, final AppStateChangeListener listener) {
        synchronized (this) {
            // An unknown key is ignored; the emptied list stays in the map.
            if (this.listeners.containsKey(key)) {
                this.listeners.get(key).remove(listener);
            }
        }
    }

    /**
     * Test whether the app state contains the specified key.
     *
     * @param key the key to find
     * @return true if the app state contains the specified key, otherwise false
     */
    public boolean contains(String key) {
        synchronized (this) {
            return this.values.containsKey(key);
        }
    }

    /**
     * Get the String associated with the specified app state key. If no String is associated with the key, the default value is returned.
     *
     * @param key          the app state key
     * @param defaultValue the default value to return if there's no app state for key
     * @return the String associated with the specified key, or default value
     */
    public String getString(String key, String defaultValue) {
        synchronized (this) {
            // The cast throws ClassCastException if the key holds a value of another type; only a
            // missing or null value yields the default.
            String value = (String) this.values.get(key);
            return value != null ? value : defaultValue;
        }
    }

    /**
     * Get the int associated with the specified app state key. If no int is associated with the key, the default value is returned.
     *
     * @param key          the app state key
     * @param defaultValue the default value to return if there's no app state for key
     * @return the int associated with the specified key, or default value
     */
    public int getInt(String key, int defaultValue) {
        synchronized (this) {
            // A Long stored under this key fails the cast; Integer and Long values are not
            // converted into each other.
            Integer value = (Integer) this.values.get(key);
            return value != null ? value : defaultValue;
        }
    }

    /**
     * Get the long associated with the specified app state key. If no long is associated with the key, the default value is returned.
     *
     * @param key          the app state key
     * @param defaultValue the default value to return if there's no app state for key
     * @return the long associated with the specified key, or default value
     */
    public long getLong(String key, long defaultValue) {
        synchronized (this) {
            Long value = (Long) this.values.get(key);
            return value != null ? value : defaultValue;
        }
    }

    /**
     * Get the boolean associated with the specified app state key. If no boolean is associated with the key, the default value is returned.
     *
     * @param key          the app state key
     * @param defaultValue the default value to return if there's no app state for key
     * @return the boolean associated with the specified key, or default value
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        synchronized (this) {
            Boolean value = (Boolean) this.values.get(key);
            return value != null ? value : defaultValue;
        }
    }

    /**
     * Set a value for the specified app state. Listeners are notified if the value changes. Call this method if you're not sure whether the
     * new value is the same as the current value.
     *
     * @param key      the app state key
     * @param newValue the new value associated with key
     */
    @SuppressWarnings("unused")
    public void setValue(final String key, final Object newValue) {
        synchronized (this) {

            // Notify listeners if this is a new value.
            Object value = this.values.get(key);
            // A null newValue always counts as changed when the current value is null, so setting
            // null twice notifies twice; equality uses the stored value's equals.
            if (value == null || !value.equals(newValue)) {
                this.values.put(key, newValue);
                notifyListeners(key, newValue);
            }
        }
    }

    /**
     * Update a value for the specified app state. Listeners are always notified of the update. Call this method if you know, or don't care,
     * whether the new value is the same as the current value.
     *
     * @param key      the app state key
     * @param newValue the new value associated with key
     */
    @SuppressWarnings("unused")
    public void updateValue(final String key, final Object newValue) {
        synchronized (this) {

            // Set the new value and notify listeners.
            this.values.put(key, newValue);
            // Listeners are called inside the lock, so a listener that registers or unregisters
            // for this key modifies the list being iterated and gets a
            // ConcurrentModificationException.
            notifyListeners(key, newValue);
        }
    }

    /**
     * Notifies registered listeners of a change to an app state value.
     *
     * @param key   the app state key
     * @param value the new app state value
     */
    private void notifyListeners(final String key, final Object value) {
        // Callers hold the lock on this; the method is only called from setValue and updateValue.
        if (listeners.containsKey(key)) {
            for (AppStateChangeListener listener : this.listeners.get(key)) {
                listener.appStateChanged(key, value);
            }
        }
    }
}
