/*
 * Stores a language choice as an integer under "language_style" and reads it back as a Locale,
 * using 0 for simplified Chinese, 1 for English and 2 for traditional Chinese.
 */
package com.lc.commonlib;

import java.util.Locale;

public class SetLanguageUtils {
    public static void setLanguage(Locale language) {
        int style = -1;
        // Locales are compared by reference, so only these constants match; any other Locale, even
        // an equal one, stores -1.
        if (language == Locale.SIMPLIFIED_CHINESE) {
            style = 0;
        } else if (language == Locale.ENGLISH) {
            style = 1;
        } else if (language == Locale.TRADITIONAL_CHINESE) {
            style = 2;
        }
        SPUtils.putInt("language_style", style);
    }

    public static Locale updateLanguage() {
        Locale localeChu;
        // When nothing is stored, the fallback 0 gives simplified Chinese; a stored -1 gives the
        // device default locale.
        switch (SPUtils.getInt("language_style", 0)) {
            case 0:
                localeChu = Locale.SIMPLIFIED_CHINESE;
                break;
            case 1:
                localeChu = Locale.ENGLISH;
                break;
            case 2:
                localeChu = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                localeChu = Locale.getDefault();
        }

        return localeChu;
    }
}
