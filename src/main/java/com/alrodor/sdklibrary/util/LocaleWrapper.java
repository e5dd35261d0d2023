/*
 * Copies the context's configuration, swaps in the locale and returns a new context built from it;
 * the passed context keeps its own resources.
 */
package com.alrodor.sdklibrary.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources use the given locale.
 */
public class LocaleWrapper {

    public static Context wrap(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
