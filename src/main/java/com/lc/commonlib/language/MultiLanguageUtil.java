/*
 * Switches the app's display language among English, simplified Chinese and traditional Chinese,
 * coded 1, 2 and 3. configLanguage maps a reply's language value to a locale, passes it to
 * SetLanguageUtils.setLanguage and then applies the matching code to the resources of the saved or
 * application context through updateLanguage. attachBaseContext wraps an activity's context in a
 * configuration carrying the locale that SetLanguageUtils.updateLanguage returns. init should run
 * first so that updateLanguage has a context, although it falls back to App.getAppCtx().
 */
package com.lc.commonlib.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lc.commonlib.AppUtil;
import com.lc.commonlib.SetLanguageUtils;

import org.json.JSONObject;

import java.util.Locale;

/*************************************************
 * Description: 多语言切换, 1 英文 2 简体 3 繁体
 **************************************************/
public class MultiLanguageUtil {
    private static MultiLanguageUtil instance;
    /**
     * Replaced on every init call; updateLanguage prefers it over App.getAppCtx().
     */
    private static Context mContext;

    private MultiLanguageUtil() {
    }

    /**
     * Repeated calls replace the context but keep the first instance.
     */
    public static void init(Context context) {
        mContext = context;
        if (instance == null) {
            instance = new MultiLanguageUtil();
        }
    }

    public static MultiLanguageUtil getInstance() {
        if (instance == null) {
            instance = new MultiLanguageUtil();
        }
        return instance;
    }

    // Activity 的 context 使用保存的语言
    public static Context attachBaseContext(Context context) {
        Locale locale = SetLanguageUtils.updateLanguage();
        // A copy of the configuration is changed, so the given context's own resources stay as
        // they are and only the returned context carries the locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Applies the "language" of a host reply ("en", "cn", "zh-hk"); other values change nothing.
     */
    public static void configLanguage(JSONObject object) {
        // A null object or a reply without the key returns before anything changes.
        if (AppUtil.checkNull(object) || !object.has("language")) return;
        String language = object.optString("language");
        if (AppUtil.isEqual(language, "en")) {
            SetLanguageUtils.setLanguage(Locale.ENGLISH);
            getInstance().updateLanguage(1);
        } else if (AppUtil.isEqual(language, "cn")) {
            SetLanguageUtils.setLanguage(Locale.SIMPLIFIED_CHINESE);
            getInstance().updateLanguage(2);
        } else if (AppUtil.isEqual(language, "zh-hk")) {
            SetLanguageUtils.setLanguage(Locale.TRADITIONAL_CHINESE);
            getInstance().updateLanguage(3);
        }
    }

    /**
     * Codes outside 1 to 3 fall back to Locale.getDefault().
     */
    public void updateLanguage(int type) {
        Locale locale;
        switch (type) {
            case 1:
                locale = Locale.ENGLISH;
                break;
            case 2:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 3:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                locale = Locale.getDefault();
        }
        Context context = mContext != null ? mContext : com.lc.commonlib.App.getAppCtx();
        // With neither context available, the locale is not applied and nothing is reported.
        if (context == null) return;
        Resources resources = context.getResources();
        // Unlike attachBaseContext, this changes the live Configuration from getResources and
        // pushes it back with updateConfiguration, so the context's resources change in place.
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
