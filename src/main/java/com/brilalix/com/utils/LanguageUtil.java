/*
 * Chooses, applies and saves the app's display language as one of three tags, en, zh_CN and zh_TW,
 * stored under preference_lang_key in the boc_pref preferences. A saved tag wins. When none is
 * saved, getSavedLanguage falls back to a tag taken from the JVM default locale by the device
 * checks. toLocale maps any tag to one of three Locales, and applyLocale pushes that Locale into
 * both Locale.getDefault and the context's Resources configuration. After that, the device checks
 * see the applied locale rather than the original system one. getStringInLocale reads a string in
 * a given locale through a separate configuration context, leaving the current one untouched.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * 多语言设置工具类
 */
public class LanguageUtil {
    
    /**
     * These three tags are the only values getCurrentLanguageTag returns and the only cases
     * applySavedLanguage switches on.
     */
    public static final String LANG_EN    = "en";           // 英文
    public static final String LANG_ZH_CN = "zh_CN";        // 简体中文
    public static final String LANG_ZH_TW = "zh_TW";        // 繁体中文
    
    
    /**
     * 当前设备语言设置支持
     * 英语          ：英语，该设置为英文或者其他语言，则显示英文
     * 简体中文       ：简体中文（中国）简体中文（新加坡），默认从简
     * 繁体中文       ：中文（香港）中文（台湾），默认繁体
     *
     * @return 当前语言标记
     */
    public static String getCurrentLanguageTag() {
        // The checks read Locale.getDefault, which applyLocale overwrites, so once a language has
        // been applied this reports that language rather than the system setting. A default such
        // as plain zh with no country, or any non-Chinese locale, falls through to LANG_EN.
        if (isSimplifiedChineseDevice()) {
            return LANG_ZH_CN;
        } else if (isTraditionalChineseDevice()) {
            return LANG_ZH_TW;
        } else {
            return LANG_EN;
        }
    }
    
    /**
     * 获取当前多语言设置的文字
     *
     * @param context Context
     * @param resId   字符对应的资源id
     * @return 当前语言设置中的文字
     */
    public static String getLocalizedString(Context context, int resId) {
        Locale locale = getSavedLocale(context);
        return getStringInLocale(context, resId, locale);
    }
    
    /**
     * 根据给定的语言获取相应的文字
     *
     * @param context Context
     * @param resId   字符对应的资源id
     * @param locale  给定的语言
     * @return 给定语言设置中的文字
     */
    public static String getStringInLocale(Context context, int resId, Locale locale) {
        // Stays empty when the lookup fails, for example with an unknown resource id, so callers
        // get an empty string rather than an exception.
        String localizedString = "";
        try {
            // The configuration is copied so that setting the locale below does not alter the
            // context's own resources; only the derived context sees the change.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.locale = locale;
            Resources resources = context.createConfigurationContext(configuration).getResources();

            localizedString = resources.getString(resId);
        } catch (Exception e) {
            Logger.error("LanguageUtil", Log.getStackTraceString(e));
        }
        return localizedString;
    }
    
    /**
     * 将语言标签转换为语言对象
     *
     * @param tag 语言标签
     * @return Locale
     */
    public static Locale toLocale(String tag) {
        // Any tag outside the Chinese patterns, including null, maps to English. Example: zh_HK
        // passes the traditional check and gives Locale.TRADITIONAL_CHINESE, whose string form is
        // zh_TW.
        return isSimplifiedChineseTag(tag)
                ? Locale.SIMPLIFIED_CHINESE
                : isTraditionalChineseTag(tag)
                ? Locale.TRADITIONAL_CHINESE
                : Locale.ENGLISH;
    }
    
    /**
     * 初始化语言设置
     *
     * @param context Context
     */
    public static void initLanguage(Context context) {
        // Never null or empty here, because an unset preference is replaced with a tag taken from
        // the device.
        String language = getSavedLanguage(context);
        Locale locale = toLocale(language);
        Logger.info("LanguageUtil", "initLanguage: language->" + locale.toString());

        // Must run before the write below. applyLocale changes Locale.getDefault, so
        // getCurrentLanguageTag then returns the tag of the applied locale. Example: a saved zh_HK
        // becomes TRADITIONAL_CHINESE and is written back as zh_TW, and a saved fr becomes en.
        applyLocale(context, locale);

        Logger.info("LanguageUtil", "initLanguage: sp->" + getCurrentLanguageTag());
        // 同步至SP
        PreferenceUtil.getPrefs("boc_pref", context)
                .edit()
                .putString("preference_lang_key", LanguageUtil.getCurrentLanguageTag())
                .commit();
    }
    
    /**
     * 更改并保存应用语言设置
     *
     * @param context Context
     */
    public static void changeLanguage(Context context, String language) {
        Logger.info("LanguageUtil", "changeLanguage: language->" + language);
        applyLocale(context, toLocale(language));
        
        // Unlike initLanguage, this stores the argument as given, so zh_HK stays zh_HK in
        // preferences. commit writes synchronously before returning.
        PreferenceUtil.getPrefs("boc_pref", context)
                .edit()
                .putString("preference_lang_key", language)
                .commit();
    }
    
    /**
     * 应用语言配置
     *
     * @param context Context
     */
    public static void applyLocale(Context context, Locale locale) {
        // Setting the JVM default first makes the device checks and getCurrentLanguageTag follow
        // the new locale. The Resources configuration object is changed in place, so every later
        // lookup through these resources uses the new locale.
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
    
    /**
     * 获取保存到sp的语言设置，若无则获取当前设备的语言设置
     *
     * @return 当前语言标记
     */
    public static String getSavedLanguage(Context context) {
        // The empty default marks an unset preference, which is handled just below.
        String language = PreferenceUtil.getPrefs("boc_pref", context)
                .getString("preference_lang_key", "");
        Logger.info("LanguageUtil", "getCurrentLanguage: sp->" + language);
        // TextUtils.isEmpty also treats null as empty, so whatever is stored, the result is a
        // non-empty tag.
        if (TextUtils.isEmpty(language)) {
            language = getCurrentLanguageTag();
        }
        Logger.info("LanguageUtil", "getCurrentLanguage: language->" + language);
        return language;
    }
    
    /**
     * 改变当前app的语言
     */
    public static void changeLanguageIfValid(Context context, String language) {
        // Applies the locale for this session only; nothing is written to preferences. A null or
        // empty argument leaves the current locale unchanged.
        if (!TextUtils.isEmpty(language)) {
            applyLocale(context, toLocale(language));
        }
    }
    
    /**
     * 判断当前设备语言是否为英语
     *
     * @return 是/否
     */
    public static boolean isEnglishDevice() {
        if (Locale.getDefault() != null) {
            String language = Locale.getDefault().toString();
            // Locale.toString gives forms such as en_US, so any English variant matches.
            return language.startsWith("en");
        }
        
        return false;
    }
    
    /**
     * 判断语言tag是否为英语
     *
     * @param tag 语言tag
     * @return 是/否
     */
    public static boolean isEnglishTag(String tag) {
        // Null is rejected before startsWith is called.
        return tag != null && tag.startsWith("en");
    }
    
    /**
     * 获取保存的语言设置
     *
     * @return Locale
     */
    public static Locale getSavedLocale(Context context) {
        String language = getSavedLanguage(context);
        return toLocale(language);
    }
    
    /**
     * 判断当前设备语言是否为简体中文
     *
     * @return 是/否
     */
    public static boolean isSimplifiedChineseDevice() {
        if (Locale.getDefault() != null) {
            String language = Locale.getDefault().toString();
            // Locale.toString can carry a script suffix, as in zh_CN_#Hans, and the startsWith
            // checks still match that form.
            return Locale.SIMPLIFIED_CHINESE.equals(Locale.getDefault())
                    || "zh_CN".equalsIgnoreCase(language)
                    || "zh_SG".equalsIgnoreCase(language)
                    || language.startsWith("zh_CN")
                    || language.startsWith("zh_SG");
        }
        
        return false;
    }
    
    /**
     * 判断语言tag是否为简体中文
     *
     * @param tag 语言tag
     * @return 是/否
     */
    public static boolean isSimplifiedChineseTag(String tag) {
        // Unlike the device check, a bare zh is accepted as simplified Chinese.
        return tag != null
                && ("zh".equalsIgnoreCase(tag)
                || "zh_CN".equalsIgnoreCase(tag)
                || "zh_SG".equalsIgnoreCase(tag)
                || tag.startsWith("zh_CN")
                || tag.startsWith("zh_SG"));
    }
    
    /**
     * 应用当前已设置的的语言
     *
     * @param context Context
     */
    public static void applySavedLanguage(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // getSavedLanguage always returns a non-empty string here. A saved tag other than the
        // three constants, such as zh_HK stored by changeLanguage, matches no case and leaves
        // config.locale as it was, though the configuration is still updated.
        switch (getSavedLanguage(context)) {
        case LANG_EN:
            config.locale = Locale.ENGLISH;
            break;
        case LANG_ZH_TW:
            config.locale = Locale.TRADITIONAL_CHINESE;
            break;
        case LANG_ZH_CN:
            config.locale = Locale.SIMPLIFIED_CHINESE;
            break;
        }
        // Unlike applyLocale, this does not call Locale.setDefault, so the device checks keep
        // reading the previous default.
        resources.updateConfiguration(config, dm);
    }
    
    /**
     * 判断当前设备语言是否为繁体中文
     *
     * @return 是/否
     */
    public static boolean isTraditionalChineseDevice() {
        if (Locale.getDefault() != null) {
            String language = Locale.getDefault().toString();
            // getCurrentLanguageTag calls this only after the simplified test fails, so zh_HK and
            // zh_TW defaults lead to LANG_ZH_TW.
            return Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault())
                    || "zh_HK".equalsIgnoreCase(language)
                    || "zh_TW".equalsIgnoreCase(language)
                    || language.startsWith("zh_HK")
                    || language.startsWith("zh_TW");
        }
        
        return false;
    }
    
    /**
     * 判断语言tag是否为繁体中文
     *
     * @param tag 语言tag
     * @return 是/否
     */
    public static boolean isTraditionalChineseTag(String tag) {
        // A bare zh is not accepted here; isSimplifiedChineseTag treats it as simplified.
        return tag != null
                && ("zh_HK".equalsIgnoreCase(tag)
                || "zh_TW".equalsIgnoreCase(tag)
                || tag.startsWith("zh_HK")
                || tag.startsWith("zh_TW"));
    }
}
