/*
 * Gathers shared values and, by extending the four key interfaces, exposes every extras, intent,
 * result and settings key through one type.
 */
package com.belbeza.lucid.mobile.app.constants;

public interface Constants extends Extras, Intents, Results, Settings {

    public static final String CHARSET_UTF8 = "utf-8";

    public static final String EMPTY = "";

    public static final int ENTITY_PAGER_ALL = 1;

    public static final String MIME_TEXT_HTML = "text/html";

    public static final int ENTITY_PAGER_REMAINING = 0;

}
