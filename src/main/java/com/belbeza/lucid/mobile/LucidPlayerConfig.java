/*
 * Exposes app-wide flags, strings and numbers that are defined as Android resources, each read
 * through the application context of LucidPlayer. Every accessor does a fresh resource lookup on
 * each call, so no value is cached, and each throws IllegalStateException if LucidPlayer.onCreate
 * has not yet run. DEFAULT_VIEW_INDEX differs: it is read once when the class is initialised, so
 * the class must not be touched before the application instance exists.
 */
package com.belbeza.lucid.mobile;

public final class LucidPlayerConfig {

    /**
     * The three helpers share one path: the static application context, its Resources, then the
     * typed getter for the id. A missing id makes Resources throw Resources.NotFoundException.
     */
    private static int getInteger(int resourceId) {
        return LucidPlayer.getContext().getResources().getInteger(resourceId);
    }

    private static boolean getBoolean(int resourceId) {
        return LucidPlayer.getContext().getResources().getBoolean(resourceId);
    }

    private static String getString(int resourceId) {
        return LucidPlayer.getContext().getResources().getString(resourceId);
    }

    public static String appPublicKey() {
        return getString(R.string.app_public_key);
    }

    public static boolean confirmKeyExit() {
        return getBoolean(R.bool.confirm_key_exit);
    }

    public static boolean confirmKeyRestart() {
        return getBoolean(R.bool.confirm_key_restart);
    }

    public static boolean enableAbout() {
        return getBoolean(R.bool.enable_about);
    }

    public static boolean enableBest() {
        return getBoolean(R.bool.enable_best);
    }

    public static boolean enableDifferences() {
        return getBoolean(R.bool.enable_differences);
    }

    public static boolean enableGlossary() {
        return getBoolean(R.bool.enable_glossary);
    }

    public static boolean enableHowto() {
        return getBoolean(R.bool.enable_howto);
    }

    public static boolean enableReporting() {
        return getBoolean(R.bool.enable_reporting);
    }

    public static boolean enableTutorial() {
        return getBoolean(R.bool.enable_tutorial);
    }

    public static int entityPagerMode() {
        return getInteger(R.integer.entity_pager_mode);
    }

    public static boolean featureListTextMediaIcons() {
        return getBoolean(R.bool.feature_list_text_media_icons);
    }

    public static boolean hasIntroPage() {
        return getBoolean(R.bool.has_intro_page);
    }

    public static boolean imagePagerCaptions() {
        return getBoolean(R.bool.image_pager_captions);
    }

    public static String introActionName() {
        return getString(R.string.intro_action_name);
    }

    public static boolean italiciseOtherName() {
        return getBoolean(R.bool.italicise_other_name);
    }

    public static boolean reportingToolbarEnabled() {
        return getBoolean(R.bool.reporting_toolbar_enabled);
    }

    public static boolean showDiscardedMessage() {
        return getBoolean(R.bool.show_discarded_message);
    }

    public static boolean showDifferencesMessage() {
        return getBoolean(R.bool.show_differences_message);
    }

    public static boolean showFindBestMessage() {
        return getBoolean(R.bool.show_find_best_message);
    }

    public static boolean showWelcomeMessage() {
        return getBoolean(R.bool.show_welcome_message);
    }

    public static boolean showWarningDialog() {
        return getBoolean(R.bool.show_warning_dialog);
    }

    public static boolean entityFastScroll() {
        return getBoolean(R.bool.entity_fast_scroll);
    }

    public static boolean useCustomSearch() {
        return getBoolean(R.bool.use_custom_search);
    }

    public static boolean useCustomTypeFace() {
        return getBoolean(R.bool.use_custom_typeface);
    }

    public static boolean useKeyResources() {
        return getBoolean(R.bool.use_key_resources);
    }

    public static boolean useTitleAsImageCaption() {
        return getBoolean(R.bool.use_title_as_image_caption);
    }

    public static boolean colorGroupingEntities() {
        return getBoolean(R.bool.color_grouping_entities);
    }

    public static String customSearchAction() {
        return getString(R.string.custom_search_action);
    }

    public static String customTypeFaceName() {
        return getString(R.string.custom_typeface_name);
    }

    public static String reportingActionName() {
        return getString(R.string.reporting_action_name);
    }

    public static String tutorialActionName() {
        return getString(R.string.tutorial_action_name);
    }

    public static boolean webViewEnableJavascript() {
        return getBoolean(R.bool.webview_enable_javascript);
    }

    public static String[] italicSeparators() {
        // Takes the same context and Resources path as the helpers, because there is no helper for
        // string arrays.
        return LucidPlayer.getContext().getResources().getStringArray(R.array.italic_separators);
    }

    // Initialisation

    public static final int DEFAULT_VIEW_INDEX = LucidPlayerConfig.getInteger(R.integer.default_view_index);
    
}
