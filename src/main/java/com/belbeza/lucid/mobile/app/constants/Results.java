/*
 * Pairs request and result codes for the feature and settings flows; each pair shares one value,
 * 10 or 100.
 */
package com.belbeza.lucid.mobile.app.constants;

public interface Results {

    public static final int REQUEST_FEATURE = 10;

    public static final int RESULT_FEATURE = 10;

    public static final int REQUEST_SETTINGS = 100;

    public static final int RESULT_SETTINGS = 100;

}
