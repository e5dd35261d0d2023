/*
 * Reads typed settings from a Bundle that stores its values as strings, and falls back to the
 * default when the bundle or key is missing.
 */
package com.qualevik.sdk.authenticator.support;

import android.os.Bundle;

public class BundleUtils {

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        String value;
        if (bundle != null) {
            value = bundle.getString(key);
            if (value != null) {
                // "12" gives 12, but a non-numeric string such as "abc" makes Integer.valueOf
                // throw.
                return Integer.valueOf(value);
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static String getString(Bundle bundle, String key, String defaultValue) {
        if (bundle != null) {
            return bundle.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        String value;
        if (bundle != null) {
            if ((value = bundle.getString(key)) != null) {
                // Only "true", in any case, gives true; a present value such as "yes" gives false,
                // not the default.
                return Boolean.valueOf(value);
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

}
