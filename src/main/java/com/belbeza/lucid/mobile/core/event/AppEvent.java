/*
 * Carries one application event as a fixed string key plus an optional payload that can be
 * replaced after construction. AppEventManager looks up listeners by getKey, so the key alone
 * decides who receives the event, and the constants below are keys callers can share.
 */
package com.belbeza.lucid.mobile.core.event;

import java.io.Serializable;

/**
 * An application event.
 *
 */
public class AppEvent implements Serializable {

    private static final long serialVersionUID = -7184443395819623277L;

    /**
     * Keys are matched by string equality in AppEventManager's map, so a listener must register
     * the exact same string to receive these events.
     */
    public static final String INIT_KEY = "init_key";
    public static final String RESTART_KEY = "restart_key";

    public static final String FEATURE_SELECTED = "feature_selected";
    public static final String STATE_SELECTED = "state_selected";
    public static final String FEATURES_UNSCOPED = "features_unscoped";

    public static final String FEATURES_DISCARDED = "features_discarded";
    public static final String FEATURES_RESTORED = "features_restored";
    public static final String ENTITIES_DISCARDED = "entities_discarded";
    public static final String ENTITIES_RESTORED = "entities_restored";

    private final String key;
    private Object value;

    public AppEvent(String key) {

        this.key = key;
    }

    /**
     * Delegates to the key-only constructor so the final key is assigned in one place; with that
     * constructor alone the value stays null.
     */
    public AppEvent(String key, Object value) {

        this(key);
        this.value = value;
    }

    public String getKey() {

        return key;
    }

    public Object getValue() {

        return value;
    }

    public void setValue(Object value) {

        this.value = value;
    }

    @Override
    public String toString() {
        // A null value prints as "null", e.g. "AppEvent[key=init_key,value=null]".
        return "AppEvent[key=" + key + ",value=" + value + "]";
    }

}
