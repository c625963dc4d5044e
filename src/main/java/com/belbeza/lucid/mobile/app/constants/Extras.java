/*
 * Defines underscore-prefixed string keys for values passed between components; sender and
 * receiver must use the same constant so the key strings match exactly.
 */
package com.belbeza.lucid.mobile.app.constants;

public interface Extras {

    public static final String EXTRAS_BACK_NAVIGATION = "_back_navigation";

    public static final String EXTRAS_BASE_PATH = "_base_path";

    public static final String EXTRAS_CONTENT_PATH = "_content_path";

    public static final String EXTRAS_ENTITIES = "_entities";

    public static final String EXTRAS_FEATURES = "_features";

    public static final String EXTRAS_FEATURE_SELECTED = "_feature_selected";

    public static final String EXTRAS_FILENAME = "_filename";

    public static final String EXTRAS_ITEM_ID = "_item_id";

    public static final String EXTRAS_ITEM_IDS = "_item_ids";

    public static final String EXTRAS_KEY_ID = "_key_id";

    public static final String EXTRAS_LOAD_DATA = "_load_data";

    /**
     * The key string carries a "_result" segment that the constant name lacks, so code matching
     * the raw string must use this value, not one built from the name.
     */
    public static final String EXTRAS_NEEDS_RESTART = "_result_needs_restart";

    public static final String EXTRAS_OVERVIEW_MODE = "_overview_mode";

    public static final String EXTRAS_REPORTING_ITEM_ID = "_reporting_item_id";

    public static final String EXTRAS_SEARCH_PATH = "_search_path";

    public static final String EXTRAS_TITLE = "_title";

    public static final String EXTRAS_ZOOM_ENABLED = "_zoom_enabled";

}
