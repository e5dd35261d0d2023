/*
 * Compile-time constants for device tagging and build identity; DEVICE_TAG and the deprecated
 * LEGACY_DEVICE_TAG hold the same string, and DEBUG_ENABLED parses the literal "true".
 */
package com.qualevik.sdk.fingerprint;

/**
 * SDK constants.
 */
public final class SdkConstants {

    public static final String DEVICE_TAG = "com.qualevik.sdk.device";

    @Deprecated
    public static final String LEGACY_DEVICE_TAG = "com.qualevik.sdk.device";

    public static final String EMPTY_VALUE = "";

    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.2.419";

    public static final String BUILD_TYPE = "debug";

    public static final boolean DEBUG_ENABLED = Boolean.parseBoolean("true");

}
