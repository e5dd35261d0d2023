/*
 * Collects app-wide helpers behind one lazily created shared instance: preference-backed tokens
 * and flags, remote configuration updates, bitmap shrinking, branch distance sorting, sharing,
 * push routing and a one-time favourites migration. Remote configuration starts in fetchAppConfig,
 * which parses the server reply into the appConfig field and then applies either every known key
 * through applyConfig or one key through updateByKey. Each key then downloads a database through
 * ServerApi, fetches menu JSON into preSettingMenu, or changes AppConstants.timeoutMillis.
 * isActionAllowed reads whitelist JSON that only setActionWhiteListJson or isActionWhitelisted
 * store, so it returns false until one of them has run. Network helpers report back either through
 * CertCheckCallback methods or by posting numbered messages to a caller's Handler.
 */
package com.brilalix.com.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.Action;
import com.brilalix.com.bean.ActionList;
import com.brilalix.com.bean.AppConfig;
import com.brilalix.com.bean.Banknotes;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.bean.KeyValueVersion;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.bean.MenuUrlConfig;
import com.brilalix.com.bean.PreMainMenu;
import com.brilalix.com.bean.PreMainMenuConfig;
import com.brilalix.com.bean.PreSettingMenu;
import com.brilalix.com.bean.TeachImage;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.callback.VoidCallback;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.db.branch.ActivityDetailDao;
import com.brilalix.com.db.branch.FavoritePromotionDao;
import com.brilalix.com.db.branch.LegacyFavoritePromotionDao;
import com.brilalix.com.db.model.ActivityDetailData;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FavoritePromotionData;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.enums.ShareType;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.network.callback.MenuUrlListener;
import com.brilalix.com.task.SaveBitmapTask;
import com.brilalix.com.utils.config.ConfigStore;
import com.brilalix.com.utils.fileprovider.ImageSelector;
import com.belnoro.chat.ChatSDKManager;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import text.converter.core.StringDecoder;

/**
 * State held here lives only as long as the process: the cached config, menu, whitelist text and
 * dialog are plain fields, while tokens, flags and versions go to preferences through
 * SharedPreferencesUtil or the "boc_pref" file.
 */
public class AppUtils {

    /**
     * Tag passed to the Logger calls that don't use the class's simple name.
     */
    private static final String TAG = "b";

    /**
     * Menu parsed by the last downloadPreSettingMenu response; it is replaced on every response
     * and set to null when parsing fails. While it is non-null, updatePreSettingMenu with a config
     * in hand skips the download.
     */
    private PreSettingMenu preSettingMenu;
    /**
     * Last result of fetchAppConfig, overwritten on every response and left null after a parse
     * failure; getAppConfig returns whatever the latest attempt produced.
     */
    private AppConfig appConfig;
    /**
     * Whitelist JSON text stored by setActionWhiteListJson, which isActionWhitelisted calls;
     * isActionAllowed parses it on every call and treats null or empty as "nothing allowed".
     */
    private String actionWhiteListJson;
    /**
     * Only setDialog and getDialog touch this field; nothing in this class shows or dismisses the
     * dialog it holds.
     */
    private AlertDialog dialog;
    private static AppUtils instance;
    /**
     * Names looked up by reflection in isNotificationEnabled: the AppOpsManager field holding the
     * notification op code, and the op-checking method that returns a mode instead of throwing.
     */
    private static final String OP_POST_NOTIFICATION_NAME = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    /*
     * This is a singleton pattern
     * avoid instantiate the same pattern
     */
    public static AppUtils getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (AppUtils.class) {
                if (instance == null) {
                    instance = new AppUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Delegates to ConfigStore's shared instance, so the value depends on the environment type the
     * caller names as well as the key.
     */
    public static String getConfigValue(Context context, String environmentConfigType, String name) {
        return ConfigStore.getInstance().getValue(context, environmentConfigType, name);
    }

    public void setChannel(String channelId) {
        // Kept under "channel.key" so it survives restarts; getChannel reads it back and
        // isActionAllowed uses it to pick the whitelist entry.
        SharedPreferencesUtil.putPreference("channel.key",channelId);
    }

    public String getChannel() {
        return SharedPreferencesUtil.getPreference("channel.key",String.class);
    }


    public void setActionWhiteListJson(String actionWhiteListJson) {
        this.actionWhiteListJson = actionWhiteListJson;
    }

    /**
     * Written to the "boc_pref" file, which is also the file getDeviceToken reads.
     */
    public void saveDeviceToken(Context context, String deviceToken) {
        SharedPreferences preferences = PreferenceUtil.getPrefs("boc_pref", context);

        // commit writes synchronously, so a getDeviceToken call right after this returns sees the
        // new token.
        preferences.edit().putString("deviceToken",deviceToken).commit();

    }

    public void setPushNotifStatus(Context context, String status) {
        SharedPreferences preferences = PreferenceUtil.getPrefs("boc_pref", context);
        // Only the exact string "1" stores true; any other value, null included, stores false, and
        // getPushNotifStatus turns the boolean back into "1" or "0".
        if ("1".equals(status)) {
            preferences.edit().putBoolean("pushNotifStatus", true).commit();
        } else {
            preferences.edit().putBoolean("pushNotifStatus", false).commit();
        }

    }

    public void setSupported(boolean supported) {
        // Read back by isSupported, which unboxes the stored Boolean straight into its return
        // value.
        SharedPreferencesUtil.putPreference("is_supported.key",supported);
    }

    public void setOpenExoSystemMethod(boolean isOpenExoSystemMethod) {
        // Read back by isOpenExoSystemMethod under the same key.
        SharedPreferencesUtil.putPreference("is_openexosystem_method.key",isOpenExoSystemMethod);
    }



    public boolean isTokenRegistered() {
        boolean result = false;
        // Only the exact text "true" counts as registered; an absent, empty or other value gives
        // false.
        String value = SharedPreferencesUtil.getPreference("token_register",String.class);
        if (!TextUtils.isEmpty(value))  {
            if ("true".equals(value)) {
                result = true;
            }
        }
        return result;
    }

    public boolean isDeviceTokenChanged() {
        boolean result = false;
        // Same rule as isTokenRegistered, applied to the "devicetoken_change" key: only "true"
        // gives true.
        String value = SharedPreferencesUtil.getPreference("devicetoken_change",String.class);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if ("true".equals(value)) {
            result = true;
        }
        return result;
    }

    public boolean isFcmDeviceTokenChanged() {
        boolean result = false;
        // Same rule again for the "fcm_devicetoken_change" key, kept apart from the device token
        // flag above.
        String value = SharedPreferencesUtil.getPreference("fcm_devicetoken_change",String.class);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if ("true".equals(value)) {
            result = true;
        }
        return result;
    }

    public String getPushNotifStatus(Context context) {
        SharedPreferences preferences = PreferenceUtil.getPrefs("boc_pref", context);
        // contains is checked first so that a value never written comes back as "" and callers can
        // tell "unset" from "0"; the default passed to getBoolean can therefore never be used.
        if (preferences.contains("pushNotifStatus")) {
            return preferences.getBoolean("pushNotifStatus", true) ? "1" : "0";
        } else {
            return "";
        }
    }

    public String getPreviousDeviceToken(Context context) {

        // Reads the same "oldDeviceToken" key as getOldDeviceToken, so both methods always return
        // the same text.
        String token = SharedPreferencesUtil.getPreference("oldDeviceToken",String.class);
        // Null and empty values both come back as "", so callers of these token getters get a
        // string and never null.
        return TextUtils.isEmpty(token) ? "" : token;
    }

    public String getDeviceToken(Context context) {
        SharedPreferences prefs = PreferenceUtil.getPrefs("boc_pref", context);
        // Reads the token that saveDeviceToken stored in the same "boc_pref" file; an absent token
        // gives "" on the next line.
        String token = prefs.getString("deviceToken",null);

        return TextUtils.isEmpty(token) ? "" : token;
    }

    public String getOldDeviceToken(Context context) {

        String token = SharedPreferencesUtil.getPreference("oldDeviceToken",String.class);
        return TextUtils.isEmpty(token) ? "" : token;

    }

    public String getOldFcmToken(Context context) {
        // FCM tokens use their own "oldFcmToken" and "fcmToken" keys, separate from the device
        // token keys above.
        String token = SharedPreferencesUtil.getPreference("oldFcmToken",String.class);
        return TextUtils.isEmpty(token) ? "" : token;
    }

    /** True while the function's teaching panel has not been shown for an earlier click. */
    public boolean isFirstClick(Context context, Map<String, Integer> clickRecords, String functionKey) {
        // A null map or an absent key counts as a first click. With a recorded count, 0 or 1 gives
        // true and 2 or more gives false; for example a count of 1 gives true and a count of 2
        // gives false.
        Integer count = clickRecords == null ? null : clickRecords.get(functionKey);
        return count == null || count <= 1;
    }

    public String getFcmToken(Context context) {
        String token = SharedPreferencesUtil.getPreference("fcmToken",String.class);
        return TextUtils.isEmpty(token) ? "" : token;
    }

    public String getUuid() {
        // Nothing in this class writes "uuid"; before some other code stores it, this returns "".
        // getUserId keeps its own generated id under a different key.
        String token = SharedPreferencesUtil.getPreference("uuid",String.class);
        return TextUtils.isEmpty(token) ? "" : token;
    }

    public boolean isOpenExoSystemMethod() {
        return SharedPreferencesUtil.getPreference("is_openexosystem_method.key",Boolean.class);
    }

    public boolean isSupported() {
        return SharedPreferencesUtil.getPreference("is_supported.key",Boolean.class);
    }

    /**
     * Null until a downloadPreSettingMenu response parses, and null again after one that fails to
     * parse.
     */
    public PreSettingMenu getPreSettingMenu() {
        return preSettingMenu;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * update key value configuration and store it in local db
     * @param activity
     */
    private void applyConfig(Activity activity, AppConfig appConfig) {

        // Walks every entry and starts each recognised key's update with reload off and no
        // callback, so no prompt is shown from here and nothing is reported back. Unknown keys are
        // skipped. A key listed twice is applied twice, whereas updateByKey stops at the first
        // match.
        List<KeyValueVersion> listKeyValue = appConfig.getResult();

        for(int i=0; i<listKeyValue.size(); i++) {
            if("NotificationShowTime".equals(listKeyValue.get(i).getKey()))
            {
                // The value is taken as whole seconds; setNotificationShowTime multiplies it by
                // 1000.
                setNotificationShowTime(listKeyValue.get(i).getValue());
            }
            else if ("BranchDB".equals(listKeyValue.get(i).getKey())) {

                updateBranchDb(activity, listKeyValue.get(i).getValue(), listKeyValue.get(i).getVersion(), false, null);
                  }
            else if ("PreSettingMenu".equals(listKeyValue.get(i).getKey()))
            {
                downloadPreSettingMenu(activity,listKeyValue.get(i).getValue(), false, null);
            } else if ("FundDb".equals(listKeyValue.get(i).getKey())) {
                updateFundDb(activity, listKeyValue.get(i).getValue(), listKeyValue.get(i).getVersion(), false, null);

            }

        }

    }

    private void updateByKey(Activity activity, String key,AppConfig appConfig,boolean isReload,CertCheckCallback callback) {
        // Looks for the requested key only and applies the first matching entry, then returns at
        // once. If the key is not one of the four handled, or the list has no such entry, control
        // reaches the end and the callback gets onError.
        List<KeyValueVersion> listKeyValue = appConfig.getResult();

        if("NotificationShowTime".equals(key))
        {
            for(int i=0; i<listKeyValue.size(); i++) {
                if ("NotificationShowTime".equals(listKeyValue.get(i).getKey())) {
                    // This key is applied synchronously and the method returns without calling the
                    // callback, so a caller waiting on it for this key never hears back.
                    setNotificationShowTime(listKeyValue.get(i).getValue());
                    return;
                }
            }
        }

        if ("BranchDB".equals(key)) {
            for (int i = 0; i < listKeyValue.size(); i++) {
                if ("BranchDB".equals(listKeyValue.get(i).getKey())) {
                    // isReload and the callback are passed on here, unlike in applyConfig, so
                    // failures can prompt the user and reach the caller.
                    updateBranchDb(activity, listKeyValue.get(i).getValue(), listKeyValue.get(i).getVersion(), isReload, callback);
                    return;
                }
            }
        }

        if("PreSettingMenu".equals(key))
        {
            for(int i=0; i<listKeyValue.size(); i++) {
                if ("PreSettingMenu".equals(listKeyValue.get(i).getKey())) {
                    downloadPreSettingMenu(activity, listKeyValue.get(i).getValue(), isReload, callback);
                    return;
                }
            }
        }

        if ("FundDb".equals(key)) {
            for (int i = 0; i < listKeyValue.size(); i++) {
                if ("FundDb".equals(listKeyValue.get(i).getKey())) {
                    updateFundDb(activity, listKeyValue.get(i).getValue(), listKeyValue.get(i).getVersion(), isReload, callback);
                    return;
                }
            }
        }

        // Reached only when no entry matched. The request argument is null because no HTTP request
        // belongs to this failure.
        if (callback != null) {
            callback.onError(null,new Exception("Can not update appconfig by key"));
        }
    }

    private void updateBranchDb(final Activity activity, final String value, String version, final boolean refreshData, final CertCheckCallback callback) {
        // The version saved under "branch_db_version" is compared with the version offered by the
        // server.
        String oldBranchdbVersion = SharedPreferencesUtil.getPreference("branch_db_version",String.class);

        // The download is skipped only when a saved version exists, equals the offered one, and
        // boc_branch.db exists in the files directory; a deleted file forces a new download even
        // at the same version. The skip is reported through onError, so a waiting caller still
        // gets an answer.
        if (!TextUtils.isEmpty(oldBranchdbVersion) && oldBranchdbVersion.equals(version) && fileExists(activity,"boc_branch.db")) {
            if (callback != null) {
                callback.onError(null,new Exception("Can not update branch db"));
            }
        } else {
            // Passes the same file name and version key that were checked above.
            ServerApi.getInstance().downloadFile(activity, value, version, refreshData, callback, "boc_branch.db", "branch_db_version");
        }
    }

    private void updateFundDb(final Activity activity, final String value, String version, final boolean refreshData, final CertCheckCallback callback) {
        String oldFunddbVersion =  SharedPreferencesUtil.getPreference("fund_db_version",String.class);
        // Same skip rule as updateBranchDb, applied to fund.db and the "fund_db_version" key; a
        // skip is reported through onError.
        if (!TextUtils.isEmpty(oldFunddbVersion) && oldFunddbVersion.equals(version) && fileExists(activity,"fund.db")) {
            if (callback != null) {
                callback.onError(null,new Exception("Can not update fund db"));
            }
        } else {
            ServerApi.getInstance().downloadFile(activity, value, version, refreshData, callback, "fund.db", "fund_db_version");
        }
    }

    public boolean fileExists(Context context, String filename) {
        // Looks only in the app's internal files directory, the same directory the database checks
        // above and getBranchDbPath use.
        File file = new File(context.getFilesDir().getAbsolutePath(), filename);
        if(file.exists()){
            return true;
        }
        return false;
    }

    public String getBranchDbPath(Context context) {
        // Builds the path whether or not the file exists; use fileExists to check for it.
        return new File(context.getFilesDir().getAbsolutePath(), "boc_branch.db").getAbsolutePath();
    }

    public void updatePreSettingMenu(final Activity activity, AppConfig appConfig, final boolean isReload, final CertCheckCallback callback) {
        if (appConfig != null) {
            // With a config given, a download starts only when no menu is cached; with a cached
            // menu the call does nothing and the callback is never invoked. Without a config, a
            // new one is fetched and its PreSettingMenu entry is applied, which downloads again
            // even if a menu is cached.
            if (preSettingMenu == null) {
                updateByKey(activity, "PreSettingMenu", appConfig, isReload, callback);
            }
        } else {
            fetchAppConfig(activity, "PreSettingMenu", isReload, callback);
        }
    }

    public void updateBranchDbConfig(Activity activity, AppConfig appConfig, boolean isReload, CertCheckCallback callback) {
        if (appConfig != null) {
            // Unlike updatePreSettingMenu, a given config is always applied; the version and file
            // check in updateBranchDb decides whether anything downloads.
            updateByKey(activity, "BranchDB", appConfig, isReload, callback);
        } else {
            fetchAppConfig(activity, "BranchDB", isReload, callback);
        }
    }

    public void updateFundDbConfig(Activity activity, AppConfig appConfig, boolean isReload, CertCheckCallback callback) {
        if (appConfig != null) {
            // Same flow as updateBranchDbConfig, for the FundDb key.
            updateByKey(activity, "FundDb", appConfig, isReload, callback);
        } else {
            fetchAppConfig(activity, "FundDb", isReload, callback);
        }
    }

    private boolean fillBannerUrl(Context context, MenuUrl menuUrl, EBanner eBanner) {
        List<?> dataList;
        String lang;
        // Picks the list for the saved language: "zh_TW" reads the zh_HK list, "zh_CN" the zh_CN
        // list, and any other value reads en_US. lang is the code then stored on the banner, so
        // "en" stands for every language outside the two Chinese ones.
        switch (LanguageUtil.getSavedLanguage(context)) {
            case "zh_TW":
                dataList = menuUrl.getResult().getZh_HK();
                lang = "zh_TW";
                break;

            case "zh_CN":
                dataList = menuUrl.getResult().getZh_CN();
                lang = "zh_CN";
                break;

            default:
                dataList = menuUrl.getResult().getEn_US();
                lang = "en";
                break;
        }
        // Returns true only when an entry's id matches the banner id, ignoring case, and that
        // entry has a non-empty URL; the banner then takes the URL and language. A match with an
        // empty URL returns false at once, so later entries are never checked, and an empty banner
        // id gives false.
        for(int i=0; i<dataList.size(); i++ ) {
            if(!TextUtils.isEmpty(eBanner.getId()))  {
                if (eBanner.getId().equalsIgnoreCase(((MenuUrlConfig) dataList.get(i)).getId())) {
                    if(TextUtils.isEmpty(((MenuUrlConfig) dataList.get(i)).getAosUrl())) {
                        return false;

                    } else {
                        eBanner.setAosUrl(((MenuUrlConfig) dataList.get(i)).getAosUrl());
                        eBanner.setLanguage(lang);
                        return true;
                    }
                }
            }
        }
        return false;

    }

    public void fetchMenuUrl(final Context context, MenuUrl menuUrl, final EBanner eBanner,final MenuUrlListener listener) {

        // Without a MenuUrl the constants are loaded from the server first; with one, the banner
        // is matched straight away. Outcomes reach the listener as onSuccess when the banner got a
        // URL, onFinish when the data was usable but gave no URL, onFailure for a certificate
        // mismatch, and onStart for every other failure, including data that will not parse.
        if(menuUrl == null) {
            ServerApi.getInstance().loadConstants(context, new CertCheckCallback() {
                @Override
                public void onResponse(String data) {

                    MenuUrl menuUrl = null;
                    try {
                        // A parse exception is logged and leaves menuUrl null, which sends control
                        // to onStart below.
                        menuUrl = JSON.parseObject(data,MenuUrl.class);
                    } catch (Exception e) {
                        Logger.debug(AppUtils.class.getSimpleName(),"MenuUrl:"+Log.getStackTraceString(e));
                    }

                    if (menuUrl != null)  {
                        Logger.debug(AppUtils.class.getSimpleName(), "MenuUrl:success");
                        if(fillBannerUrl(context,menuUrl,eBanner))
                        {
                            // The freshly loaded MenuUrl goes to the listener, and callers can
                            // pass it back as the menuUrl argument later to skip the server load.
                            listener.onSuccess(menuUrl);
                        }
                        else {
                            listener.onFinish();
                        }
                    } else {
                        listener.onStart();

                    }

                }

                @Override
                public void onCertMatchFail(Exception e) {
                    listener.onFailure(e);

                }

                @Override
                public void onCertNonExist() {
                    listener.onStart();

                }

                @Override
                public void onNonConnectNet(Exception e) {
                    listener.onStart();
                }

                @Override
                public void onError(Request request, Exception cause) {
                    listener.onStart();

                }
            });
        }
        else {
            if(fillBannerUrl(context,menuUrl,eBanner))
            {
                listener.onSuccess(menuUrl);
            }
            else {
                listener.onFinish();
            }
        }
    }

    private void downloadPreSettingMenu(final Activity activity, String jsonFileName, final boolean isReload, final CertCheckCallback callback) {
        // Fetches the JSON file named by the config value and parses it into the shared
        // preSettingMenu field.
        ServerApi.getInstance().fetchUrl(activity, jsonFileName, new CertCheckCallback() {
            @Override
            public void onResponse(String data) {

                try {
                    preSettingMenu = JSON.parseObject(data,PreSettingMenu.class);
                } catch (Exception e) {
                    preSettingMenu = null;
                }

                if (preSettingMenu!=null)	{

                    Logger.debug(TAG,"PreSettingJson#1:"+preSettingMenu.toString());
                    if (callback != null) {
                        // Success passes null data; callers read the parsed menu through
                        // getPreSettingMenu.
                        callback.onResponse(null);
                    }

                } else {
                    Logger.debug(TAG,"PreSettingJson#2:null");
                    // A null parse result goes through this callback's own onError, so it gets the
                    // same reload prompt or direct forwarding as a network error.
                    onError(null,new Exception("preSetting Menu is null."));
                }
            }

            @Override
            public void onCertMatchFail(final Exception e) {
                // With isReload set, the user sees a prompt first and the caller's callback runs
                // only from the dialog's callback; if the activity is null or finishing, neither
                // the prompt nor the callback happens. Without isReload the callback is called
                // directly.
                if (isReload) {
                    if (activity != null && !activity.isFinishing()) {
                        AppUtils.getInstance().showCertsFailedPrompt(activity, new DialogUtils.ClickCallback() {

                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onCertMatchFail(e);
                                }

                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onCertMatchFail(e);
                    }
                }

            }

            @Override
            public void onCertNonExist() {
                // Same reload rule as above, but a missing certificate gets the network prompt
                // rather than the certificate prompt.
                if (isReload) {
                    if (activity != null && !activity.isFinishing()) {
                        AppUtils.getInstance().showNetworkPrompt(activity, new DialogUtils.ClickCallback() {

                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onCertNonExist();
                                }

                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onCertNonExist();
                    }
                }

            }

            @Override
            public void onNonConnectNet(final Exception e) {
                // No connection: network prompt when reloading, otherwise the exception is passed
                // straight on.
                if (isReload) {
                    if (activity != null && !activity.isFinishing()) {
                        AppUtils.getInstance().showNetworkPrompt(activity, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onNonConnectNet(e);
                                }

                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onNonConnectNet(e);
                    }
                }

            }

            @Override
            public void onError(final Request request, final Exception e) {
                // Errors follow the same path, passing the original request and exception through
                // unchanged.
                if (isReload) {
                    if (activity != null && !activity.isFinishing()) {
                        AppUtils.getInstance().showNetworkPrompt(activity, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onError(request,e);
                                }

                            }

                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onError(request,e);
                    }
                }
            }

        });
    }

    public void fetchAppConfig(Activity activity,String key,boolean isReload,CertCheckCallback callback) {

        // Asks the server for the configuration; every outcome ends in the caller's callback,
        // except a good response with an empty key, which runs applyConfig and never calls the
        // callback.
        ServerApi.getInstance().getAppConfig(activity, new CertCheckCallback() {
            @Override
            public void onResponse(String data) {
                try {
                    // Stored in the shared field before it is checked, so getAppConfig reflects
                    // this attempt even when it failed.
                    appConfig = JSON.parseObject(data,AppConfig.class);
                } catch (Exception e) {
                    appConfig = null;
                    Logger.debug(TAG,Log.getStackTraceString(e));
                }

                // A response counts as good only when it parses and its error code is exactly
                // "000000". An empty key then applies every entry; otherwise only that key is
                // applied and the callback is passed on.
                if (appConfig!=null&&"000000".equals(appConfig.getErrorCode())) {
                    Logger.debug(TAG,"AppConfig#1:"+appConfig.toString());
                    if (TextUtils.isEmpty(key)) {
                        Logger.debug(TAG,"AppConfig#2:update all config");
                        applyConfig(activity,appConfig);
                    } else {
                        Logger.debug(TAG,"AppConfig#3:update "+key+" config");
                        updateByKey(activity,key,appConfig,isReload,callback);
                    }
                } else {
                    Logger.debug(TAG,"AppConfig#4:onError.");
                    // A bad reply or a different error code reuses onError, so it gets the same
                    // reload prompt and forwarding as a transport error.
                    onError(null,new Exception("Can not update appconfig"));
                }
            }


            @Override
            public void onCertMatchFail(final Exception e) {
                Logger.debug(TAG,"AppConfig:onCertMatchFail");
                // Failure handling mirrors downloadPreSettingMenu: with isReload the callback
                // waits for the dialog, and with a null or finishing activity it is not called at
                // all.
                if (isReload) {
                    if (activity != null && !activity.isFinishing()) {
                        AppUtils.getInstance().showCertsFailedPrompt(activity, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onCertMatchFail(e);
                                }

                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onCertMatchFail(e);
                    }
                }


            }

            @Override
            public void onCertNonExist() {
                Logger.debug(TAG,"AppConfig:onCertNonExist");
                if (isReload) {
                    if (activity != null && !activity.isFinishing()) {
                        AppUtils.getInstance().showNetworkPrompt(activity, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onCertNonExist();
                                }

                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onCertNonExist();
                    }
                }

            }

            @Override
            public void onNonConnectNet(final Exception e) {
                Logger.debug(TAG,"AppConfig:onNonConnectNet");
                if (isReload) {
                    if (activity != null && !activity.isFinishing()) {
                        AppUtils.getInstance().showNetworkPrompt(activity, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onNonConnectNet(e);
                                }

                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onNonConnectNet(e);
                    }
                }

            }

            @Override
            public void onError(final Request request, final Exception e) {
                if (isReload) {
                    if (activity != null && !activity.isFinishing()) {
                        AppUtils.getInstance().showNetworkPrompt(activity, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onError(request,e);
                                }

                            }

                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onError(request,e);
                    }
                }
            }

        });
    }

    public void showNetworkPrompt(final Context context, DialogUtils.ClickCallback okCallback) {
        // Both prompts build a one-button message dialog from localized strings, show it at once
        // and hand okCallback to DialogUtils with the confirm label.
        DialogUtils.showMessageDialog(context, LanguageUtil.getLocalizedString(context, R.string.web_network_prompt), LanguageUtil.getLocalizedString(context, R.string.common_affirm), okCallback).show();
    }

    public void showCertsFailedPrompt(Context context, DialogUtils.ClickCallback okCallback) {
        DialogUtils.showMessageDialog(context, LanguageUtil.getLocalizedString(context, R.string.certs_failed), LanguageUtil.getLocalizedString(context, R.string.common_affirm), okCallback).show();
    }

    private void setNotificationShowTime(String showTime) {
        // Seconds become milliseconds; for example "5" gives 5000. A non-numeric value makes
        // parseInt throw NumberFormatException, which nothing here catches, so it reaches the
        // response handler that called applyConfig or updateByKey.
        AppConstants.timeoutMillis = (Integer.parseInt(showTime) * 1000);
        Logger.debug(TAG,"pop window show time:"+String.valueOf(AppConstants.timeoutMillis));
    }

    public Bitmap compressBitmap(Bitmap bitmap) {
        // 压缩
        byte[] bytes = FileUtil.bitmapToPngBytes(bitmap, false);

        // Only PNG encodings larger than 1,024,000 bytes are shrunk; smaller ones, or an encoding
        // that returns null, give back the original bitmap.
        if (bytes!=null&&bytes.length > 1024000L) {
            Bitmap result = null;
            byte[] temp = new byte[0];

            // Each try scales the original bitmap, not the previous result, first to half of each
            // side and then to a third, a quarter and so on. For example, 4000x3000 is tried at
            // 2000x1500, then 1333x1000, then 1000x750.
            int scale = 2;
            if (scale < Math.min(bitmap.getWidth(), bitmap.getHeight())) {
                result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, true);

                temp = FileUtil.bitmapToPngBytes(result, false);
                scale++;
            }
            // Keeps shrinking until the encoded size is at most the limit, or until the scale
            // reaches the shorter side. temp always holds the PNG bytes of the most recent attempt.
            while (temp.length > 1024000L) {
                if (scale < Math.min(bitmap.getWidth(), bitmap.getHeight())) {
                    result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, true);
                    temp = FileUtil.bitmapToPngBytes(result, false);
                    scale++;
                } else {
                    break;
                }

                // Logs the byte size of the latest try, not the scale.
                Logger.debug(TAG,"scale value:"+String.valueOf(temp.length));
            }
            Logger.debug(TAG,"scale value:"+String.valueOf(scale));
            // The scaled copy is returned; this method does not recycle or change the original
            // bitmap.
            return result;
        }
        return bitmap;
    }

    public Bitmap compressBitmapWithLimit(Bitmap bitmap, long limitNum) {
        // 压缩
        byte[] bytes = FileUtil.bitmapToPngBytes(bitmap, false);
        // Same loop with a byte limit chosen by the caller, but the first try already divides each
        // side by 10, then by 11, 12 and so on. For example, 2000x1000 is tried at 200x100, then
        // 181x90.
        if (bytes!=null&&bytes.length > limitNum) {
            Bitmap result = null;
            byte[] temp = new byte[0];
            int scale = 10;
            if (scale < Math.min(bitmap.getWidth(), bitmap.getHeight())) {
                result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, true);
                temp = FileUtil.bitmapToPngBytes(result, false);
                scale++;
            }
            while (temp.length > limitNum) {
                if (scale < Math.min(bitmap.getWidth(), bitmap.getHeight())) {
                    result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, true);
                    temp = FileUtil.bitmapToPngBytes(result, false);
                    scale++;
                } else {
                    break;
                }
            }
            Logger.debug(TAG,"scale value:"+String.valueOf(scale));
            return result;
        }
        return bitmap;
    }

    public AlertDialog showPermissionDialog(Activity activity, String title, String content, View.OnClickListener listener) {
        // The dialog cannot be cancelled, so back presses and outside taps leave it open; the only
        // listener set here is the caller's one on the continue button, and the returned dialog
        // lets the caller dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogBaseTheme);
        AlertDialog dialog = builder.create();

        View view = View.inflate(activity, R.layout.layout_permission, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
        AppCompatButton btnContinue = (AppCompatButton) view.findViewById(R.id.btnContinue);

        btnContinue.setOnClickListener(listener);
        tvTitle.setText(title);
        tvContent.setText(content);
        dialog.setView(view);
        dialog.setCancelable(false);
        // StatusBarUtils is asked to use dark status bar content on this dialog's window, only on
        // Marshmallow and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            StatusBarUtils.setMiuiDarkMode(dialog.getWindow(),true);
        }
        dialog.show();

        return dialog;
    }

    public String getLocationProvider(LocationManager locationManager) {
        // Only enabled providers are considered, and network is preferred over GPS. Null means
        // neither is enabled, so callers must handle it before requesting updates.
        List<String> providerList = locationManager.getProviders(true);

        if (providerList.contains(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER;

        if (providerList.contains(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;

        return null;
    }

    public String convertString(String str) {
        String convertStr = str;
        try {
            // On IOException the error is logged and the input is returned unchanged.
            convertStr = StringDecoder.getInstance().decode(str);
        } catch (IOException exception) {
            Logger.error(TAG,Log.getStackTraceString(exception));
        }
        return convertStr;

    }

    public String getLanguageCode(Context context) {
        String result = "en_US";
        // Maps the saved language to the code used in the lists: "zh_TW" becomes "zh_HK", "zh_CN"
        // stays, and "en" or any other value gives "en_US".
        switch (LanguageUtil.getSavedLanguage(context)) {
            case "en":
                result = "en_US";
                break;

            case "zh_TW":
                result = "zh_HK";
                break;

            case "zh_CN":
                result = "zh_CN";
                break;
        }

        return result;
    }

    public String getDashboardPref(String fileName, Context context) {
        // Reads from the preference file the caller names, not the shared "boc_pref" file; null
        // when nothing was saved.
        SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getString("dashboard_pref", null);
    }

    /**
     * Synchronized on the shared instance, so two refreshes never compute distances or sort the
     * same list at the same time. The list is changed and sorted in place, and the same object is
     * returned.
     */
    public synchronized List<BranchData> sortBranchesByDistance(Context context, List<BranchData> mBranchDataList, Location userLocation) {
        if (userLocation != null) {
            Logger.error(TAG,"-------getDistanceList------"+SystemClock.currentThreadTimeMillis());
            String sMile = LanguageUtil.getLocalizedString(context, R.string.branch_mile);
            String sMeter = LanguageUtil.getLocalizedString(context, R.string.branch_meter);
            for (BranchData item : mBranchDataList) {
                float distance;
                // The application's tab index, set by checkNetworkStatus, picks the coordinates: 1
                // uses the branch's main latitude and longitude, and any other value the Cn pair.
                if (((BaseApplication) context.getApplicationContext()).getTabIndex() == 1) {
                    distance = LocationUtil.distanceMeters(userLocation.getLatitude(), userLocation.getLongitude(), item.getLatitude(), item.getLongtitude());

                } else {
                    distance = LocationUtil.distanceMeters(userLocation.getLatitude(), userLocation.getLongitude(), item.getCnLatitude(), item.getCnLongtitude());
                }
                Logger.error(TAG,"getDistanceList:----" + distance);
                item.setDistanceFloat(distance);
                // Over 1000 m the label is only the localized mile string, with no number;
                // otherwise it is the metres rounded to a whole number plus the metre string, so
                // 356.7 becomes "357" plus that string.
                if (distance > 1000) {
                    item.setDistance(sMile);
                } else {
                    item.setDistance(String.format("%.0f", distance) + sMeter);
                }

            }
        }
        try {
            // Sorting uses BranchData's natural order and also runs when no location is given, so
            // distances from an earlier run are reused.
            if (mBranchDataList.size() > 1)
                Collections.sort(mBranchDataList);
        } catch (Exception exception) {
            Logger.error(TAG,Log.getStackTraceString(exception));
            for (int i = 0; i < mBranchDataList.size(); i++) {
                Logger.error(TAG,"排序出现异常：----" + mBranchDataList.get(i).getDistanceFloat());
            }
        }
        return mBranchDataList;
    }

    public void openAppSettings(Activity activity) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(i);
    }

    public synchronized void refreshBranchDistances(final Context context, final Location location, final VoidCallback callback) {
        // Sorting runs on the AsyncTask's background thread, and onPostExecute stores the result
        // in the application on the main thread.
        AsyncTask executeTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                List<BranchData> mBranchDataList = ((BaseApplication) context.getApplicationContext()).getBranchDataList();

                // An absent or empty list returns null, which leaves the stored list untouched.
                if (mBranchDataList != null && mBranchDataList.size() > 0) {
                    return sortBranchesByDistance(context, mBranchDataList, location);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object data) {
                super.onPostExecute(data);

                // The result is the same list object the application already holds, now sorted;
                // storing it again makes the order explicit to the application.
                if (data != null && ((List) data).size() > 0) {
                    ((BaseApplication) context.getApplicationContext()).setBranchDataList((List) data);
                }
                // The callback runs after any store, whether or not there was a list to sort.
                if (callback != null) {
                    callback.execute();
                }
            }
        };
        // execute returns at once, so the method's lock covers only creating and starting the
        // task, not the background work.
        executeTask.execute();
    }

    public synchronized void refreshBranchDistances(final Context context, final Location location) {
        refreshBranchDistances(context, location, null);
    }

    public void checkNetworkStatus(final Context context, final Handler handler) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (result == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            Request request = new Request.Builder()
                    .url("https://www.google.com")
                    .build();
            OkHttpClient client = HttpUtils.createClient();
            okhttp3.Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ((BaseApplication) context.getApplicationContext()).setTabIndex(-1);
                    // OkHttp runs this callback off the main thread; posting message 276 through
                    // the handler delivers the result on the handler's own thread. All three
                    // outcomes post the same message, so the receiver reads the tab index to learn
                    // which one happened.
                    Message.obtain(handler, 276).sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any reply, including an error status, counts as reachable; the response is
                    // closed at once because only its arrival matters.
                    response.close();
                    ((BaseApplication) context.getApplicationContext()).setTabIndex(1);
                    Message.obtain(handler, 276).sendToTarget();
                }
            });
        } else {
            ((BaseApplication) context.getApplicationContext()).setTabIndex(-1);
            Message.obtain(handler, 276).sendToTarget();
        }
    }

    public void showReceiveFileMenu(final Context context, View view, final DialogUtils.ClickCallback clickCallback0, final DialogUtils.ClickCallback clickCallback1) {
        // Two-option form: the cancel entry gets no callback and just closes the popup.
        showReceiveFileMenu(context, view, clickCallback0, clickCallback1, null);
    }

    public void showReceiveFileMenu(final Context context, View view, final DialogUtils.ClickCallback clickCallback0, final DialogUtils.ClickCallback clickCallback1, final DialogUtils.ClickCallback clickCallback2) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.layout_receive_file, null);
        TextView tvCheque = (TextView) layoutView.findViewById(R.id.tvCheque);
        TextView tvBillPayment = (TextView) layoutView.findViewById(R.id.tvBillPayment);
        TextView tvCancel = (TextView) layoutView.findViewById(R.id.tvCancel);
        tvCheque.setText(LanguageUtil.getLocalizedString(context, R.string.receive_depositing_cheque));
        tvBillPayment.setText(LanguageUtil.getLocalizedString(context, R.string.receive_bill_payment));
        tvCancel.setText(LanguageUtil.getLocalizedString(context, R.string.common_cancel));
        // The -1 sizes are MATCH_PARENT, so the popup covers the whole window.
        final PopupWindow popupWindow = new PopupWindow(layoutView, -1, -1);
        popupWindow.setAnimationStyle(R.style.pop_win_anim_style);

        tvCheque.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every entry closes the popup before running its callback, and a null callback
                // only closes it.
                popupWindow.dismiss();
                if (clickCallback0 != null) {
                    clickCallback0.invoke();
                }
            }

        });

        tvBillPayment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (clickCallback1 != null) {
                    clickCallback1.invoke();
                }
            }

        });

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (clickCallback2 != null) {
                    clickCallback2.invoke();
                }
            }

        });


        // The anchor view only supplies the window; the popup is placed at the top-left with no
        // offset.
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
    }

    public String getVersionName(Context context)
    {
        String versionName  = "";
        // Any lookup failure is logged and leaves the empty string as the result.
        try {
            PackageInfo info = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
             versionName = info.versionName;

        } catch (Exception e) {
            Logger.error(TAG,Log.getStackTraceString(e));
        }
        return versionName;
    }

    public int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            // versionCode is the legacy int field; -1 below means the lookup failed.
            return info.versionCode;
        } catch (Exception e) {
            Logger.error(TAG,Log.getStackTraceString(e));
            return -1;
        }
    }

    public void fetchBanknotes(final Context context, final Handler mHandler) {
        ServerApi.getInstance().loadEqrtraData(context, new CertCheckCallback() {
            @Override
            public void onResponse(String data) {
                // Banknotes are stored in the application only when the data is non-empty and
                // parses; callers read them there, not from the message.
                if (!TextUtils.isEmpty(data)) {
                    Banknotes banknotes = JsonParseUtil.parseJson(data, Banknotes.class);
                    if (banknotes != null) {
                        ((BaseApplication) context.getApplicationContext()).setBanknotes(banknotes);
                    }
                }

                // Message 288 is sent after every response, even an empty or unparsable one, while
                // each of the four failure paths sends 278 instead.
                Message.obtain(mHandler, 288).sendToTarget();

            }

            @Override
            public void onCertMatchFail(Exception e) {
                Message.obtain(mHandler, 278).sendToTarget();
            }

            @Override
            public void onCertNonExist() {
                Message.obtain(mHandler, 278).sendToTarget();
            }

            @Override
            public void onNonConnectNet(Exception e) {
                Message.obtain(mHandler, 278).sendToTarget();
            }

            @Override
            public void onError(Request request, Exception cause) {
                Message.obtain(mHandler, 278).sendToTarget();
            }

        });
    }

    public void shareToApp (Context context, String fileUri, Bitmap bitmap, ShareType shareType) {
        String wechatShareType = ShareType.SHARE_TYPE_WECHAT.getShareType();

        // The install check is skipped only for email; every other type is checked against the
        // WeChat share type, whatever type was asked for.
        if (ShareType.SHARE_TYPE_EMAIL != shareType && !ShareUtil.isAppInstalled(context, wechatShareType)) {
            ShareUtil.showAppNotFoundDialog(context);
        } else {
            // The context must be a BaseActivity, because its WeChat API object is used for the
            // share.
            ShareUtil.shareImageFileToWeChat(bitmap, fileUri, ((BaseActivity) context).getWxApi());
        }
    }

    public void shareByChannel(Context context, String channel, String fileUri, Bitmap bitmap) {
        // fileUri here is a file name relative to app storage, as the "other" branch shows by
        // joining it to getAppStoragePath. "weixin" needs both a bitmap and a name, the other
        // channels only a name, and an unknown channel does nothing.
        switch (channel) {
            case "weixin":
                if (bitmap!=null&&!TextUtils.isEmpty(fileUri)) {
                    shareToApp(context, fileUri, bitmap, ShareType.SHARE_TYPE_WECHAT);
                }
                break;

            case "whatsapp":
                if (!TextUtils.isEmpty(fileUri)) {
                    ShareUtil.shareByType(context, fileUri, bitmap, ShareType.SHARE_TYPE_WHATSAPP);
                }
                break;

            case "line":
                if (!TextUtils.isEmpty(fileUri)) {
                    ShareUtil.shareByType(context, fileUri, bitmap, ShareType.SHARE_TYPE_LINE);
                }
                break;

            case "other":
                if (!TextUtils.isEmpty(fileUri)) {
                    // "other" turns the storage path into a content Uri through ImageSelector and
                    // opens the general image share.
                    ShareUtil.shareImage(context, ImageSelector.getFileUri(context, FileUtil.getAppStoragePath() + File.separator + fileUri));
                }

                break;

            case "email":
                if (!TextUtils.isEmpty(fileUri)) {
                    ShareUtil.shareByType(context, fileUri, bitmap, ShareType.SHARE_TYPE_EMAIL);
                }
                break;

        }
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void handleNotificationData(MbkFragment mbkFragment, Bundle extras) {
        Map<String, String> pushMap = null;
        String message = null;

        // Null extras do nothing. Otherwise the order is: an "action" extra wins, then the "CAT"
        // type with "MESSAGE_TYPE" as fallback, then data01 when field01 is exactly "msgType".
        if (extras != null) {
            String action = extras.getString("action");
            String messageType = extras.getString("CAT");
            if (TextUtils.isEmpty(messageType))
                messageType = extras.getString("MESSAGE_TYPE");

            String data01 = extras.getString("data01");
            String field01 = extras.getString("field01");
            if (action != null) {
                Logger.debug(TAG,"action#1:" + action);
                pushMap = new HashMap<String, String>();
                if (extras.keySet() != null)
                {
                    for (String key : extras.keySet()) {
                        // Each value becomes text by string concatenation, so a null value becomes
                        // "null" and a number its decimal text.
                        pushMap.put(key, extras.get(key) + "");
                    }
                    try {
                        // A serialization failure is swallowed and leaves message null, so nothing
                        // is forwarded.
                        message = JSONObject.toJSONString(pushMap);
                    } catch (Exception exception) {
                    }

                    if (message != null) {
                        Logger.debug(TAG,"action#2:" + message);
                        // Action pushes go out under the fixed type "ETNet" with every extra as
                        // JSON; the other two branches pass an empty payload.
                        mbkFragment.callInfoCenter("ETNet", message);
                    }


                }


            } else if (messageType != null) {
                Logger.debug(TAG,"MESSAGE_TYPE:" + messageType);
                mbkFragment.callInfoCenter(messageType, "");
            } else if (data01 != null && !TextUtils.isEmpty(field01) && "msgType".equals(field01)) {
                Logger.debug(TAG,"data01:" + data01);
                mbkFragment.callInfoCenter(data01, "");
            }
        }
    }


    public String getActionWhiteListJson() {
        return actionWhiteListJson;
    }

    public boolean isActionWhitelisted(Context context, String checkAction) {
        // An empty checkAction returns false without reading or storing anything.
        if (!TextUtils.isEmpty(checkAction)) {

            // Reads actionWhiteList.json from assets on every call. The text is stored before the
            // search, so even a false result lets later isActionAllowed calls work.
            String actionWhiteListJson = FileUtil.readAssetText(context, "actionWhiteList.json");
            ActionList whiteList = JSON.parseObject(actionWhiteListJson, ActionList.class);
            setActionWhiteListJson(actionWhiteListJson);
            for (Action action : whiteList.getActionList()) {
                // Compares checkAction with each entry's channel, not with its action list;
                // isActionAllowed is the check that looks inside those lists.
                if (checkAction.equals(action.getChannel())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isActionAllowed(String action) {
        // Picks the entry whose channel equals the saved channel id and accepts only an exact,
        // case-sensitive action match in it; for example, channel actions [x, y] allow "y" but not
        // "Y". Returns false when the channel or action is empty, or when no whitelist text has
        // been stored.
        String channelId = getChannel();
        if (!TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(action)) {
            String actionWhiteListJson = getActionWhiteListJson();
            if (!TextUtils.isEmpty(actionWhiteListJson)) {
                ActionList whiteList = JSON.parseObject(actionWhiteListJson, ActionList.class);
                for (Action actionGroup : whiteList.getActionList()) {
                    if (channelId.equals(actionGroup.getChannel())) {
                        for (String loopAction : actionGroup.getActions()) {
                            if (loopAction.equals(action)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void openFileChooser(final BaseFragment fragment, String input) {
        Intent i = new Intent();
        // input is used as the MIME type filter for the picker.
        i.setType(input);

        try {
            // KitKat and later use ACTION_OPEN_DOCUMENT, earlier releases ACTION_GET_CONTENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                i.setAction(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                i.setAction(Intent.ACTION_GET_CONTENT);
            }

            // The picker result comes back with request code 4; without the read-storage
            // permission, it is requested with code 4102 and nothing is opened, so the fragment's
            // handlers must use those numbers.
            if (PermissionUtils.isGranted(fragment.getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                fragment.startActivityForResult(Intent.createChooser(i, ""), 4);
            } else {
                PermissionHelper.requestPermission(fragment, Permissions.READ_EXTERNAL_STORAGE, 4102, fragment);
            }
        } catch (Exception ex) {
            // Any exception here becomes a short toast posted to the UI thread.
            fragment.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(fragment.getContext(), R.string.noappstore, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void shareFile(final BaseFragment fragment, final String fileUri, final String channel, final String url) {
        // With a URL, the file is cached in app storage and then shared; without one, a non-null
        // fileUri is shared as text.
        if (!TextUtils.isEmpty(url)) {
            // The cache name is the MD5 hex of the URL plus the URL's extension, so sharing the
            // same URL twice reuses the file instead of downloading it again.
            final String fileName = Md5Utils.md5Hex(url);
            String suffix = MimeTypeMap.getFileExtensionFromUrl(url);

            // A loading indicator is shown only for the two known fragment types; any other
            // fragment gets none.
            if (fragment instanceof MbkFragment) {
                ((MbkFragment) fragment).showWebLoading();
            } else if(fragment instanceof MbaFragment) {
                ((MbaFragment) fragment).showPageLoading();
            }
            if (!FileUtil.hasNoMediaFile()) {
                // The no-media marker is created, when absent, before any file lands in storage.
                FileUtil.createNoMediaFile();
            }

            if (!FileUtil.storageFileExists(fileName, suffix)) {
                ServerApi.getInstance().downloadNamedFile(fragment.getContext(), url, fileName, suffix, new CertCheckCallback() {
                    @Override
                    public void onResponse(String data) {
                        // For "weixin" the indicator stays on and SaveBitmapTask gets the fragment
                        // and file name. Other channels hide the indicator and share the file name
                        // with no bitmap.
                        if("weixin".equals(channel))
                        {
                            new SaveBitmapTask(fragment, fileName, suffix, channel).execute();
                        }
                        else {
                            if (fragment instanceof MbkFragment) {
                                ((MbkFragment) fragment).hideWebLoading();
                            } else if(fragment instanceof MbaFragment) {
                                ((MbaFragment) fragment).hidePageLoading();
                            }

                            getInstance().shareByChannel(fragment.getContext(), channel, fileName + "." + suffix,null);
                        }


                    }

                    @Override
                    public void onCertMatchFail(Exception e) {
                        // A certificate mismatch only hides the indicator. The other three
                        // failures also offer a share-failed dialog whose callback calls shareFile
                        // again with the same arguments.
                        if (fragment instanceof MbkFragment) {
                            ((MbkFragment) fragment).hideWebLoading();
                        } else if(fragment instanceof MbaFragment) {
                            ((MbaFragment) fragment).hidePageLoading();
                        }
                    }

                    @Override
                    public void onCertNonExist() {
                        if (fragment instanceof MbkFragment) {
                            ((MbkFragment) fragment).hideWebLoading();
                        } else if(fragment instanceof MbaFragment) {
                            ((MbaFragment) fragment).hidePageLoading();
                        }
                        ShareUtil.showShareFailedDialog(fragment.getContext(), new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                shareFile(fragment, fileUri, channel, url);
                            }
                        });
                    }

                    @Override
                    public void onNonConnectNet(Exception e) {
                        if (fragment instanceof MbkFragment) {
                            ((MbkFragment) fragment).hideWebLoading();
                        } else if(fragment instanceof MbaFragment) {
                            ((MbaFragment) fragment).hidePageLoading();
                        }
                        ShareUtil.showShareFailedDialog(fragment.getContext(), new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                shareFile(fragment, fileUri, channel, url);
                            }
                        });
                    }

                    @Override
                    public void onError(Request request, Exception cause) {
                        if (fragment instanceof MbkFragment) {
                            ((MbkFragment) fragment).hideWebLoading();
                        } else if(fragment instanceof MbaFragment) {
                            ((MbaFragment) fragment).hidePageLoading();
                        }
                        ShareUtil.showShareFailedDialog(fragment.getContext(), new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                shareFile(fragment, fileUri, channel, url);
                            }
                        });
                    }

                });

            }
            else {
                // The file is already in storage, so the same channel split as after a download
                // runs straight away.
                if("weixin".equals(channel))
                {
                    new SaveBitmapTask(fragment, fileName, suffix, channel).execute();
                }
                else {
                    if (fragment instanceof MbkFragment) {
                        ((MbkFragment) fragment).hideWebLoading();
                    } else if(fragment instanceof MbaFragment) {
                        ((MbaFragment) fragment).hidePageLoading();
                    }

                    getInstance().shareByChannel(fragment.getContext(), channel, fileName + "." + suffix,null);
                }
            }
        } else if (fileUri != null) {
             // Text sharing: "weixin" posts through the main activity's API object, "whatsapp" and
             // "line" launch the share targets that match the localized labels and package name,
             // "other" opens a chooser, and any other channel does nothing.
             switch (channel) {
                case "weixin":
                    ShareUtil.shareTextToWeChat(fragment.getContext(), ShareType.SHARE_TYPE_WECHAT.getShareType(), fileUri, fragment.getMainActivity().getWxApi());
                    break;

                case "whatsapp":
                    String[] labels = new String[]{
                            fragment.getContext().getString(R.string.whatsapp_share_label_1),
                            fragment.getContext().getString(R.string.whatsapp_share_label_2),};

                    String packageName = fragment.getContext().getString(R.string.whatsapp_package_name);
                    ShareUtil.launchShareTargets(fragment.getContext(), labels, packageName, fileUri);
                    break;

                case "line":
                     labels = new String[]{
                             fragment.getContext().getString(R.string.line_share_label)
                    };

                    packageName = fragment.getContext().getString(R.string.line_package_name);
                    ShareUtil.launchShareTargets(fragment.getContext(), labels, packageName, fileUri);
                    break;

                case "other":
                    ShareUtil.shareTextChooser(fragment.getContext(), "", "", fileUri);
                    break;

            }

        }
    }

    public void reportPage(String pageId, String serviceId, String platformFrom){
        if("bocProd".substring(0,3).equals("boc")){
            // Sends the current wall-clock time in milliseconds along with the page, service and
            // platform ids.
            ChatSDKManager.notifyMbaMbkpageId(System.currentTimeMillis(),pageId,serviceId,platformFrom);
        }
    }

    public boolean isValidPort(int port) {
        // Accepts 1 to 32767; for example 8080 passes, while 0, negative values and 40000 fail.
        return port > 0 && port< 32768;
    }

    public boolean isNewMenuItem(Context context, PreMainMenu preMainMenuData,String itemId) {
        if (!TextUtils.isEmpty(itemId)) {
            List<?> dataList = null;

            // Same language mapping as fillBannerUrl: "zh_TW" reads the zh_HK list, "zh_CN" the
            // zh_CN list, and any other value en_US.
            switch (LanguageUtil.getSavedLanguage(context)) {
                case "zh_TW":
                    dataList = preMainMenuData.getResult().getZh_HK();
                    break;

                case "zh_CN":
                    dataList = preMainMenuData.getResult().getZh_CN();
                    break;
                default:
                    dataList = preMainMenuData.getResult().getEn_US();
                    break;
            }

            if (dataList != null) {
                for (int i = 0; i < dataList.size(); i++) {
                    // Ids are compared case-sensitively. If several entries share the id, the
                    // search goes on past ones not flagged, so any one flagged "1" is enough.
                    if (((PreMainMenuConfig)dataList.get(i)).getId().equals(itemId)) {
                        if ("1".equals(((PreMainMenuConfig) dataList.get(i)).getIsNew()))
                            return true;

                    }

                }
            }

        }
        return false;

    }

    public boolean hasTeachImage(String functionUUID, List<TeachImage> teachImageList) {
        // An empty id returns false without touching the list; otherwise it is a linear search for
        // the first matching function id.
        if (!TextUtils.isEmpty(functionUUID)) {

            for(int i=0; i<teachImageList.size(); i++) {
                if (functionUUID.equals(teachImageList.get(i).getFunctionId())) {
                    return true;
                }
            }

        }

        return false;
    }

    //判断推送通知功能是否为开启、关闭
    public int isNotificationEnabled(Context context) {
        try {
            // checkOpNoThrow with int arguments and OP_POST_NOTIFICATION are not public API, so
            // both are looked up by name. The result is 1 when the mode is MODE_ALLOWED, 0 for any
            // other mode, and -1 when the lookup fails.
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION_NAME);

            // The field is static, so the argument passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            int mod=(int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg);
            if (mod == AppOpsManager.MODE_ALLOWED) {
                return 1;
            }   else {
                return 0;
            }

        } catch (NoClassDefFoundError e) {
            Logger.warn(TAG,"isNotificationEnabled: this device does not support this method (API need to be >= 19); returning -1 (unknown)");
        } catch (Exception e) {
            Logger.error(TAG,Log.getStackTraceString(e));
        }
        return -1; //can't get notification status
    }

    // Returns false when the saved language matches the given code (CN, TW, otherwise English)
    public boolean isLanguageDifferent(Context context, String langCode) {
        String savedLanguage = LanguageUtil.getSavedLanguage(context);
        // Any code other than "CN" or "TW", including lowercase forms, is compared with "en".
        switch (langCode) {
            case "CN":
                if ("zh_CN".equals(savedLanguage)) {
                    return false;
                }
                break;
            case "TW":
                if ("zh_TW".equals(savedLanguage)) {
                    return false;
                }
                break;
            default:
                if ("en".equals(savedLanguage)) {
                    return false;
                }
                break;
        }
        return true;
    }

    public boolean isFlagNotSet(String key) {
        String value = SharedPreferencesUtil.getPreference(key,String.class);
        // Only the exact value "Y" counts as set; an absent, empty or other value gives true.
        return !"Y".equals(value);
    }

    // True when no date is saved, the saved date lies ahead, or the configured number of days has passed
    public boolean isPromotionShowDue() {
        String curDate = SharedPreferencesUtil.getPreference("cur_date.key", String.class);
        String showDays = SharedPreferencesUtil.getPreference("show_promotion_time.key", String.class);
        if (!TextUtils.isEmpty(curDate)) {
            // The saved text uses the yyyy-MM-dd form that saveCurrentDate writes, so it parses to
            // midnight of that day.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            long threshold;
            long savedTime;
            try {
                Date date = format.parse(curDate);
                Date now = Calendar.getInstance().getTime();
                // A saved date after the current time makes the promotion due at once.
                if (now.before(date)) {
                    return true;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                // Goes back by the configured days, or 1 when none is set. Example: saved day 10
                // with "3": on day 13 at 14:00 the threshold is day 10 at 14:00, at or after
                // midnight of day 10, so due; on day 12 it is day 9, so not due.
                calendar.add(Calendar.DATE, -(!TextUtils.isEmpty(showDays) ? Integer.parseInt(showDays) : 1));
                threshold = calendar.getTime().getTime();
                savedTime = date.getTime();
            } catch (Exception e) {
                // A date or day count that will not parse makes the promotion due.
                Logger.debug(TAG, e.getMessage());
                return true;
            }
            return threshold >= savedTime;
        }
        return true;
    }

    // Stores the current version name and reports whether it differs from the last stored one
    public boolean isVersionChanged(Context context) {
        // The current name is saved before the comparison, so a second call in the same run
        // returns false. With nothing saved yet it returns true.
        String lastVersion = SharedPreferencesUtil.getPreference("last_version", String.class);
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, Log.getStackTraceString(e));
            packageInfo = null;
        }
        String versionName = packageInfo.versionName;
        if (versionName != null) {
            SharedPreferencesUtil.putPreference("last_version", versionName);
        }
        if (lastVersion == null) {
            return true;
        }
        return !lastVersion.equals(versionName);
    }

    public void saveCurrentDate() {
        Date now = Calendar.getInstance().getTime();
        // Stores only the day in yyyy-MM-dd form, dropping the time, which is what
        // isPromotionShowDue parses.
        SharedPreferencesUtil.putPreference("cur_date.key", new SimpleDateFormat("yyyy-MM-dd").format(now));
    }

    public boolean isLanguageUpdateDisabled(Context context) {
        String result = SharedPreferencesUtil.getPreference("update_languageAndPush_lang",String.class);
        // Returns true only when the stored value is exactly "false"; an absent or other value
        // gives false.
        if("false".equals(result))
        {
            return true;
        }
        return false;
    }

    public String getAndroidId(Context context) {
        // Read from the system settings on each call; nothing is cached here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getUserId(Context context) {
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("boc_pref", Context.MODE_PRIVATE);
        // Unlike getDeviceToken, this reads "boc_pref" through Context directly rather than
        // PreferenceUtil.
        String id = sharedPrefs.getString("preference_user_id_key", null);

        if (id == null) {
            // A random UUID is made on first use and committed, so later calls return the same id
            // until the app's data is cleared.
            id = UUID.randomUUID().toString();

            // Store this value in preferences
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("preference_user_id_key", id);
            editor.commit();
        }

        return id;
    }

    /**
     * check if table has data copied
     * if has then it wont excute again
     * @param context
     */
    public boolean hasDataCopied(Context context){
        String hasDataCopy = SharedPreferencesUtil.getPreference("hasDataCopy",String.class);

        // Only the exact text "true", which copyLegacyData writes, counts as done.
        if("true".equals(hasDataCopy)){
            return true;
        }
        return false;
    }

    /**
     * copy old data to new favorite_promotion_new
     * @param context
     */
    public void copyLegacyData(Context context){
        // The DAOs are created and read only when the copy has not run before.
        if (hasDataCopied(context) == false) {
            Logger.debug(TAG,"copyDtaToNewTab #1");
            LegacyFavoritePromotionDao oldFavoriteDBManager = new LegacyFavoritePromotionDao(context);
            ActivityDetailDao activityDBManager = new ActivityDetailDao(context);
            FavoritePromotionDao favoritePromotionNewDBManager = new FavoritePromotionDao(context);
            List<FavoritePromotionData> copyList = new ArrayList<>();
            List<FavoritePromotionData>oldTabList = null;
            List<ActivityDetailData> activityList = null;
            if (oldFavoriteDBManager.tableExists()) {
                Logger.debug(TAG,"oldFavoriteDBManager.isTabExist #2");
                oldTabList = oldFavoriteDBManager.findAll();
            }
            if (activityDBManager.isActivityDetailTableExists()) {
                Logger.debug(TAG,"activityDBManager.isTabExist #3");
                activityList = activityDBManager.queryActivityDetails();
            }

            // Old favourites keep their other fields but get an empty type and expiry date.
            if (oldTabList != null && !oldTabList.isEmpty()) {
                Logger.debug(TAG,"oldFavoriteDBManager has data #4");
                for (FavoritePromotionData data : oldTabList) {
                    data.setType("");
                    data.setExpireDate("");
                    copyList.add(data);
                }
            }
            if (activityList != null  && !activityList.isEmpty()) {
                Logger.debug(TAG,"activityDBManager has data #5.dataSize:" + activityList.size());
                // Each activity becomes a new favourite whose promotion id is the activity id as
                // text, with type "activity" and an empty expiry date.
                for (ActivityDetailData data : activityList) {
                    FavoritePromotionData model = new FavoritePromotionData();
                    model.setPromotionID(String.valueOf(data.getActivityId()));
                    model.setType("activity");
                    model.setExpireDate("");
                    copyList.add(model);
                }
            }
            // The new tables are recreated and filled only when something was collected; with
            // nothing to copy they are left as they are.
            if (!copyList.isEmpty()) {
                Logger.debug(TAG,"insert all data to new favorite_promotion_new table #6.dataSize:" + copyList.size());
                favoritePromotionNewDBManager.recreateTables();
                Logger.debug(TAG,"current time:" + System.currentTimeMillis());
                favoritePromotionNewDBManager.saveAll(copyList);
                Logger.debug(TAG,"end time:" + System.currentTimeMillis());
            }
            // All three DAOs are closed whether or not their tables existed or held data.
            oldFavoriteDBManager.close();
            activityDBManager.close();
            favoritePromotionNewDBManager.close();
        }

        // The flag is written at the end of every call that gets this far, including calls that
        // skipped the copy or found nothing, so later calls skip it.
        Logger.debug(TAG,"set flag is true #7");
        SharedPreferencesUtil.putPreference("hasDataCopy","true");
    }


}
