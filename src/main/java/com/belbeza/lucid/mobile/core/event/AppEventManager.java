package com.belbeza.lucid.mobile.core.event;

import com.belbeza.lucid.mobile.core.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple event manager for broadcasting application events, using the observer pattern.
 *
 */
public class AppEventManager {

    private static final String LOG_TAG = AppEventManager.class.getSimpleName();

    /**
     * Keyed by event name; each key's listener list keeps strong references to its listeners until
     * they are unregistered.
     */
    private Map<String, List<AppEventListener>> listeners = new HashMap<>();

    /**
     * Registers a listener to the specified app event key.
     *
     * @param listener the app event listener
     * @param key      the app event key
     */
    public void registerListener(final AppEventListener listener, final String key) {
        L.d(LOG_TAG, "registerListener, key: " + key + ", listener: " + listener);
        synchronized (this) {
            if (!this.listeners.containsKey(key)) {
                this.listeners.put(key, new ArrayList<AppEventListener>());
            }
            // Duplicate registration is not checked, so a listener added twice receives each event
            // twice.
            this.listeners.get(key).add(listener);
        }
    }

    /**
     * Unregisters the app event listener from the specified key.
     *
     * @param listener the app event listener
     * @param key      the app event key
     */
    public void unregisterListener(final AppEventListener listener, final String key) {
        L.d(LOG_TAG, "unregisterListener, key: " + key + ", listener: " + listener);
        synchronized (this) {
            if (this.listeners.containsKey(key)) {
                this.listeners.get(key).remove(listener);
            }
        }
    }

    /**
     * Unregister an app event listener from all app event keys.
     *
     * @param listener the app event listener
     */
    public void unregisterListener(final AppEventListener listener) {
        L.d(LOG_TAG, "unregisterListener, listener: " + listener);
        synchronized (this) {
            // Removes every occurrence of the listener except duplicates, since List.remove drops
            // only the first match per key.
            for (String key : this.listeners.keySet()) {
                this.listeners.get(key).remove(listener);
            }
        }
    }

    /**
     * Fires the application event to all registered listeners.
     *
     * @param e the app event to fire
     */
    public void fireEvent(final AppEvent e) {
        L.d(LOG_TAG, "fireEvent, e: " + e);
        // Listeners run while the lock is held; one that registers or unregisters for the same key
        // during onEvent causes a ConcurrentModificationException.
        synchronized (this) {
            if (this.listeners.containsKey(e.getKey())) {
                for (AppEventListener listener : this.listeners.get(e.getKey())) {
                    listener.onEvent(e.getKey(), e);
                }
            }
        }
    }

    public interface AppEventListener {

        /**
         * Called when a registered listener is notified of an application event.
         *
         * @param key the app event key to which a listener is registered
         * @param e   the app event
         */
        void onEvent(final String key, final AppEvent e);
    }
}
