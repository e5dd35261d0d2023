/*
 * Stores the SDK's language as a locale tag string and resolves tags to one of three Java locales.
 * setLanguage turns the request code into a tag, and getLocale then resolves the stored tag, so it
 * returns English until setLanguage is called.
 */
package com.alrodor.sdklibrary.util;

import android.content.Context;

import java.util.Locale;

public class LocaleUtil {

    private static String language = "";

    public static Locale getLocale() {
        DebugLog.d("TAG", "language:" + language);
        return toLocale(language);
    }

    /**
     * Checks simplified first, then traditional, else English. For example, "zh_HK" gives
     * TRADITIONAL_CHINESE, while "fr" or null gives ENGLISH.
     */
    public static Locale toLocale(String l) {
        if (isSimplifiedChinese(l)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (isTraditionalChinese(l)) {
            return Locale.TRADITIONAL_CHINESE;
        }
        return Locale.ENGLISH;
    }

    /**
     * The context is not used. Matching ignores case, so "t" also gives zh_TW. A null language
     * throws NullPointerException.
     */
    public static void setLanguage(Context context, String language) {
        //根据类型设置locale
        if (language.equalsIgnoreCase("T")) {
            LocaleUtil.language = "zh_TW";
        } else if (language.equalsIgnoreCase("S")) {
            LocaleUtil.language = "zh_CN";
        } else {
            LocaleUtil.language = "en";
        }
    }

    /**
     * Plain "zh" counts as simplified. Exact matches ignore case but the prefix checks do not, so
     * "zh_cn" matches and "zh_cn_x" does not.
     */
    public static boolean isSimplifiedChinese(String language) {
        return (language != null
                && ("zh".equalsIgnoreCase(language)
                || "zh_CN".equalsIgnoreCase(language)
                || "zh_SG".equalsIgnoreCase(language)
                || language.startsWith("zh_CN")
                || language.startsWith("zh_SG")));
    }

    public static boolean isTraditionalChinese(String language) {
        return (language != null
                && ("zh_HK".equalsIgnoreCase(language)
                || "zh_TW".equalsIgnoreCase(language)
                || "zh_MO".equalsIgnoreCase(language)
                || language.startsWith("zh_HK")
                || language.startsWith("zh_TW")
                || language.startsWith("zh_MO")));
    }
}
