/*
 * Builds the app's server requests and routes their outcomes to callbacks, caches, preferences and
 * Handlers. Most methods form an https URL from AppConstants.domainOverride plus a fixed path,
 * fill a request-specific map, and build the shared device and language fields with
 * addCommonParams. They then hand both maps to OkHttpUtils or HttpUtils with a callback. The
 * download methods wrap FileDownloadCallback or BOCExternalCallback, so a certificate,
 * connectivity or error outcome can first show a dialog and only then reach the caller's
 * CertCheckCallback. The market review and authorization requests report through an Android
 * Handler with fixed message codes instead of callbacks. All callers share one lazily created
 * instance obtained through getInstance.
 */
package com.brilalix.com.network;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.bean.ResponseBean;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.db.model.FavoritePromotionData;
import com.brilalix.com.gcm.GcmTokenCallback;
import com.brilalix.com.gcm.GcmTokenManager;
import com.brilalix.com.marketreview.bean.MarketProspectBean;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoBean;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.marketreview.callback.MarketProspectCallback;
import com.brilalix.com.marketreview.callback.MarketReviewHasVideoBeanCallback;
import com.brilalix.com.marketreview.callback.MarketReviewHasVideoCallback;
import com.brilalix.com.network.callback.BranchTicketCallback;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.network.callback.FileDownloadCallback;
import com.brilalix.com.network.callback.FullScreenPromotionCallback;
import com.brilalix.com.network.callback.IntroPageCallback;
import com.brilalix.com.network.callback.PreMainMenuCallback;
import com.brilalix.com.network.callback.TokenListener;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.CheckCallForAction;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.widget.leftmenu.callback.SearchKeyWordCallback;
import com.nortato.OkHttpUtils;
import com.nortato.http.callback.BOCExternalCallback;
import com.nortato.okhttp.callback.Callback;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ServerApi {


    /**
     * Filled by the first getInstance call and never reset in this class, so every caller works
     * with the same object.
     */
    private static ServerApi instance = null;

    GoogleCloudMessaging gcmClient;
    public String deviceToken;

    /**
     * Double-checked creation. The unlocked null test skips locking once the instance exists. The
     * second test inside the lock stops two threads that both saw null from each building an
     * object. The lock is taken on CheckCallForAction.class, so other code synchronizing on that
     * class contends with this first call.
     */
    public static ServerApi getInstance() {
        if (instance == null) {
            synchronized (CheckCallForAction.class) {
                if (instance == null) {
                    instance = new ServerApi();
                }
            }
        }
        // Returns the shared object even when another thread created it.
        return instance;
    }

    /**
     * 添加公共参数
     *
     * @param context
     * @param params
     * @return
     */
    public static Map<String, String> addCommonParams(Context context, Map<String, String> params) {
        //公共参数

        if (params == null) {
            // A null argument gets a fresh map. Otherwise the caller's map is filled in place and
            // returned, so any existing entries under the keys below are overwritten.
            params = new HashMap<String, String>();
        }

        // Both values stay empty strings when context is null, so a request built without a
        // context still carries every key, just with a blank language and token.
        String langId = "";
        String deviceToken = "";
        if (context != null) {
            String language = LanguageUtil.getSavedLanguage(context);
            // Maps the saved UI language to a server locale. "zh_CN" passes through, "zh_TW"
            // becomes "zh_HK", and "en" or any other value (for example "fr") falls through to
            // "en_US".
            switch (language) {
                case "zh_CN":
                    langId = "zh_CN";
                    break;
                case "zh_TW":
                    langId = "zh_HK";
                    break;
                case "en":
                default:
                    langId = "en_US";
                    break;
            }
            // The common deviceToken key is filled from the FCM token, not from getDeviceToken.
            // registerDeviceToken sends getDeviceToken under newDeviceToken.
            deviceToken = AppUtils.getInstance().getFcmToken(context);
        }

        //app名称
        params.put("appname", "");
        //Android端uuid
        params.put("uuid", AppUtils.getInstance().getUuid());
        //系统版本 根据Android版本号
        params.put("os_version", Build.VERSION.RELEASE);
        //客户端软语言版本 例：en_US
        params.put("language", langId);
        //应用Bundle id(应用包名)
        params.put("bundleid", "com.brilalix.com");
        //平台类型 例：aos
        params.put("platform", "aos");
        //设备token
        params.put("deviceToken", deviceToken);
        //设备型号
        params.put("deviceModel", Build.MODEL);
        // When a map was passed in, this is that same map. That is why loadPushPage can add formID
        // first and then merge the common keys into the same object.
        return params;
    }

    /**
     * Fetches the static foreign exchange JSON. Only the common fields are sent, as the second
     * map, with null in the request-map slot. loadMarketReviews stores the result as the secondary
     * video bean.
     */
    private void loadForeignExchange(Context context, MarketReviewHasVideoCallback callback) {
        String url = "https://" + AppConstants.domainOverride
                + "/brilalix_main/CQ/json/ForeignExchange.json";
        Map params = null;
        params = addCommonParams(context, params);
        // The callback is handed straight to OkHttpUtils, so every outcome of this request is
        // decided by the callback supplied in loadMarketReviews.
        OkHttpUtils.get(context, url, null, params, callback);
    }

    /**
     * Fetches the static market prospect JSON. loadMarketReviews stores the parsed result as the
     * cache's prospect bean.
     */
    private void loadMarketProspect(Context context, MarketProspectCallback callback) {
        String url = "https://" + AppConstants.domainOverride
                + "/brilalix_main/CQ/json/MarketProspect.json";
        Map params = null;
        params = addCommonParams(context, params);
        OkHttpUtils.get(context, url, null, params, callback);
    }

    /**
     * Fetches the static market dynamics JSON. loadMarketReviews stores the parsed result as the
     * primary video bean.
     */
    private void loadMarketDynamics(Context context, MarketReviewHasVideoBeanCallback callback) {
        String url = "https://" + AppConstants.domainOverride
                + "/brilalix_main/CQ/json/MarketDynamics.json";
        Map params = null;
        params = addCommonParams(context, params);
        OkHttpUtils.get(context, url, null, params, callback);
    }


    /***
     * 添加app info参数
     * @param context
     * @param params
     * @return
     */
    public static Map<String, String> addAppInfoParams(Context context, Map<String, String> params) {
        // Follows the same in-place rule as addCommonParams: null yields a new map, otherwise the
        // given map gains or overwrites these five keys. Unlike the common set, language comes
        // from AppUtils.getLanguageCode and the bank from AppConstants.domainCache. loadAppConfig
        // sends this set next to the common set.
        if (params == null) {
            params = new HashMap<String, String>();
        }

        //系统版本 根据Android版本号 例：7.1.1
        params.put("deviceVerNum", Build.VERSION.RELEASE);
        //版本号
        params.put("appVerNum", AppUtils.getInstance().getVersionName(context));
        //设备型号 Android端传AOS
        params.put("device", "AOS");
        //语言版本
        params.put("lang", AppUtils.getInstance().getLanguageCode(context));
        //银行簡稱
        params.put("bankId", AppConstants.domainCache);
        return params;
    }

    /***
     * 下载文件，成功后保存版本号
     * @param context
     * @param fileName
     * @param callback
     * @param fileRelaPath
     */
    public void downloadFile(Activity context, String fileName, final String version, final boolean flag, final CertCheckCallback callback, String fileRelaPath, final String key) {
        // fileName is used as the full URL, and FileDownloadCallback writes the body under the
        // app's private files directory at fileRelaPath. Every override below follows one rule:
        // with flag false each outcome goes straight to callback; with flag true a dialog is shown
        // first and callback runs only from its click handler. context is dereferenced for
        // getFilesDir while the arguments are built, so a null Activity throws before
        // OkHttpUtils.get is reached.
        OkHttpUtils.get(context, fileName, null, null, new FileDownloadCallback(context, context.getFilesDir().getAbsolutePath(), fileRelaPath) {
            @Override
            public void onCertMatchFail(final Exception e) {
                // Superclass handling runs first in each override, so FileDownloadCallback's own
                // failure handling has finished before the caller hears of it.
                super.onCertMatchFail(e);
                if (flag) {
                    // If the Activity is finishing, neither the dialog nor callback runs for this
                    // outcome, because the callback call sits inside the dialog's click handler.
                    if (context != null && !context.isFinishing()) {
                        // A certificate mismatch uses the certificate prompt. The other failure
                        // kinds below use the network prompt.
                        AppUtils.getInstance().showCertsFailedPrompt(context, new DialogUtils.ClickCallback() {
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
                super.onCertNonExist();
                if (flag) {
                    if (context != null && !context.isFinishing()) {
                        AppUtils.getInstance().showNetworkPrompt(context, new DialogUtils.ClickCallback() {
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
            public void onError(Request request, final Exception e) {
                super.onError(request, e);
                // isOtherError is inherited state, read after super.onError has run. When it is
                // false the error stops here, and neither a dialog nor callback sees it.
                if (isOtherError) {
                    if (flag) {
                        if (context != null && !context.isFinishing()) {
                            AppUtils.getInstance().showNetworkPrompt(context, new DialogUtils.ClickCallback() {
                                @Override
                                public void invoke() {
                                    if (callback != null) {
                                        callback.onError(request, e);
                                    }
                                }
                            });
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(request, e);
                        }
                    }
                }
            }

            @Override
            public void onNonConnectNet(final Exception e) {
                super.onNonConnectNet(e);
                if (flag) {
                    if (context != null && !context.isFinishing()) {
                        AppUtils.getInstance().showNetworkPrompt(context, new DialogUtils.ClickCallback() {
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

            // Not an override. onResponse casts the result to File and funnels it here, and this
            // passes it on to the superclass onResponse before the caller's hooks run.
            public void onDownloaded(File file) {
                super.onResponse(file);
                // The version is stored under key before callback is told. Code in the callback
                // that reads this preference therefore already sees the new version, and a version
                // is recorded only when this success path runs.
                SharedPreferencesUtil.putPreference(key, version);
                // The caller receives the absolute path as a String, the files directory joined
                // with fileRelaPath, not the File itself.
                if (callback != null)
                    callback.onResponse(file.getAbsolutePath());
            }

            @Override
            public void onResponse(Object response) {
                // Expects the superclass to deliver a File. Any other type throws
                // ClassCastException at this cast.
                onDownloaded((File) response);
            }
        });
    }


    /**
     * 注册设备信息接口
     *
     * @param context
     */

    public void registerDeviceToken(final Context context) {
        // Sends the old and new device and FCM tokens, the push switch and the locale to the
        // registration endpoint. Outcomes are only logged, plus a preference flag on success, so
        // callers get nothing back.
        String url = "https://" + AppConstants.domainOverride
                + "/main17/api/registerDeviceToken.do";
        // These keys are specific to this endpoint. When the stored push status is empty, status
        // is sent as "1", so a device that never chose a setting registers as On.
        Map<String, String> params = new HashMap<>();
        //备份每次改变的oldDeviceToken
        params.put("oldDeviceToken", AppUtils.getInstance().getOldDeviceToken(context));
        //设备通知token
        params.put("newDeviceToken", AppUtils.getInstance().getDeviceToken(context));
        //fcmToken
        params.put("fcmToken", AppUtils.getInstance().getFcmToken(context));
        //旧GCM Token
        params.put("oldFcmToken", AppUtils.getInstance().getPreviousDeviceToken(context));
        //设备类型
        params.put("deviceType", "2");
        //推送通知开关状态，默认On(1)
        params.put("status", "".equals(AppUtils.getInstance().getPushNotifStatus(context)) ? "1" : AppUtils.getInstance().getPushNotifStatus(context));
        String langId = "";
        String language = LanguageUtil.getSavedLanguage(context);
        // Same locale mapping as addCommonParams. Here the result goes under langId, in addition
        // to the common language key.
        switch (language) {
            case "zh_CN":
                langId = "zh_CN";
                break;

            case "zh_TW":
                langId = "zh_HK";
                break;

            case "en":
            default:
                langId = "en_US";
                break;
        }
        params.put("langId", langId);
        //工程名
        params.put("projectName", "BRILALIX_MAIN17");
        //当前版本号
        params.put("appVersion", "6.3.4");
        // The endpoint map and a freshly built common map are passed as separate arguments, not
        // merged into one map as loadPushPage does.
        HttpUtils.getWithCallback(context, url, params, addCommonParams(context, null), new CertCheckCallback() {
            @Override
            public void onCertNonExist() {
                // Each failure kind logs its own number, #2 to #5. #1 is used for a reply that
                // arrived but did not report success, so the log shows which path ended the
                // attempt.
                Logger.debug(ServerApi.class.getSimpleName(), "gcm register mba fail:#4");
            }

            @Override
            public void onCertMatchFail(final Exception e) {
                Logger.debug(ServerApi.class.getSimpleName(), "gcm register mba fail:#5");
            }

            @Override
            public void onError(Request request, final Exception e) {
                Logger.debug(ServerApi.class.getSimpleName(), "gcm register mba fail:#2");
            }

            @Override
            public void onNonConnectNet(final Exception e) {
                Logger.debug(ServerApi.class.getSimpleName(), "gcm register mba fail:#3");
            }

            @Override
            public void onResponse(String result) {
                ResponseBean responseBean = null;
                // Parse errors are swallowed and leave responseBean null. A non-JSON reply, such
                // as an HTML error page, is therefore logged as failure #1 instead of being
                // thrown.
                try {
                    responseBean = JSON.parseObject(
                            result,
                            new TypeReference<ResponseBean<String>>() {
                            }.getType());
                } catch (Exception e) {
                }
                // Only errorCode "000000" counts as success. Any other code, or a missing one,
                // takes the failure branch.
                if (responseBean != null
                        && "000000".equals(
                        responseBean.getErrorCode())) {
                    Logger.debug(ServerApi.class.getSimpleName(), "gcm register mba success");
                    // Marks registration done in shared preferences. The push status is set to "1"
                    // only if none was stored, which matches the default sent in the request, so
                    // later calls no longer read an empty status.
                    SharedPreferencesUtil.putPreference("token_register", "true");
                    if ("".equals(AppUtils.getInstance().getPushNotifStatus(context))) {
                        AppUtils.getInstance().setPushNotifStatus(context, "1");
                    }
                } else {
                    Logger.debug(ServerApi.class.getSimpleName(), "gcm register mba fail:#1");
                }
            }
        });
    }

    /**
     * 加载市场资讯回顾
     *
     * @param context
     * @param handler
     */
    public void loadMarketReviews(Context context, final Handler handler) {

        // Starts three independent loads. Every outcome hook of each, success or one of four
        // failures, sends one empty message 280 to handler. The message carries no data, so
        // handler cannot tell which request or outcome produced it. Successful data is placed in
        // MarketReviewCache before the message is sent, so a handler reading the cache on 280
        // finds it stored.
        loadMarketDynamics(context, new MarketReviewHasVideoBeanCallback(context) {
            // Reached from onResponse after a cast. It runs the superclass response handling, then
            // caches the bean and signals.
            public void handleVideoBean(MarketReviewHasVideoBean mainVideoBean) {
                super.onResponse(mainVideoBean);
                // The primary bean is stored with context, unlike the prospect and secondary
                // beans, whose setters take only the bean.
                MarketReviewCache.getInstance().setPrimaryVideoBean(context,mainVideoBean);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onCertMatchFail(Exception e) {
                super.onCertMatchFail(e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onResponse(Object response) {
                handleVideoBean((MarketReviewHasVideoBean) response);
            }
        });

        // The failure paths here store nothing, so the cache keeps whatever prospect bean it held
        // before this call.
        loadMarketProspect(context, new MarketProspectCallback(context) {
            public void handleProspect(MarketProspectBean prosperBean) {
                super.onResponse(prosperBean);
                MarketReviewCache.getInstance().setProspectBean(prosperBean);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onCertMatchFail(Exception e) {
                super.onCertMatchFail(e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onResponse(Object response) {
                handleProspect((MarketProspectBean) response);
            }
        });

        // Foreign exchange uses MarketReviewHasVideoCallback while dynamics uses
        // MarketReviewHasVideoBeanCallback. Both have their onResponse result cast to
        // MarketReviewHasVideoBean.
        loadForeignExchange(context, new MarketReviewHasVideoCallback(context) {
            public void handleVideoBean(MarketReviewHasVideoBean secondVideoBean) {
                super.onResponse(secondVideoBean);
                MarketReviewCache.getInstance().setSecondaryVideoBean(secondVideoBean);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onCertMatchFail(Exception e) {
                super.onCertMatchFail(e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                handler.sendEmptyMessage(280);
            }

            @Override
            public void onResponse(Object response) {
                handleVideoBean((MarketReviewHasVideoBean) response);
            }
        });
    }

    /**
     * 加载appConfig
     *
     * @param context
     * @param callback
     */
    public void loadAppConfig(final Context context, final CertCheckCallback callback) {
        // Requests the static AppConfig JSON. The app-info set (version, device, language code,
        // bank) is the request map and the common set is the second map. The caller's callback is
        // passed through unchanged, so no dialogs are shown here.
        String url = "https://" + AppConstants.domainOverride
                + "/brilalix_main/CQ/json/AppConfig.json";
        Map<String, String> params = null;
        params = addAppInfoParams(context, params);
        HttpUtils.getWithCallback(context, url, params, addCommonParams(context, null), callback);
    }

    /***
     * 取分行資訊
     * @param context
     * @param handler
     */
    public void loadBranchTicketInfo(Context context, BranchTicketCallback handler) {
        // bankId is appended straight into the URL query string instead of a map, so the server
        // receives AppConstants.domainCache exactly as held, with no encoding done here.
        String url = "https://" + AppConstants.domainOverride +
                "/main17/instantTicket/getBranchesTicketInfo.do?bankId=" + AppConstants.domainCache;
        Map<String, String> params = null;
        params = addCommonParams(context, params);
        OkHttpUtils.get(context, url, null, params, handler);
    }

    /***
     * 全屏推廣廣告信息
     * @param context
     * @param callback
     */
    public void loadFullScreenPromotion(Context context, final FullScreenPromotionCallback callback) {
        // bundleId and bankId go in the request map, and the common fields travel separately.
        // getFavPromoQuantity and getAppConfig send the same pair with more keys.
        String url = "https://" + AppConstants.domainOverride +
                "/main17/api/getFullScreenPromotion.do";
        Map<String, String> params = new HashMap<>();
        params.put("bundleId", "com.brilalix.com");
        params.put("bankId", AppConstants.domainCache);
        OkHttpUtils.get(context, url, params, addCommonParams(context, null), callback);
    }

    /***
     * bbaguide
     * @param context
     * @param callback
     */
    public void loadBbaGuide(Context context, IntroPageCallback callback) {
        // Same request shape as loadFullScreenPromotion; only the path to the static BBAGuide JSON
        // differs.
        String url = "https://" + AppConstants.domainOverride +
                "/brilalix_main/CQ/json/BBAGuide.json";
        Map<String, String> params = new HashMap<>();
        params.put("bundleId", "com.brilalix.com");
        params.put("bankId", AppConstants.domainCache);
        OkHttpUtils.get(context, url, params, addCommonParams(context, null), callback);
    }

    public void loadPreMainMenu(Context context, final PreMainMenuCallback handler) {
        // Sends only the common fields, like the search keyword and branch ticket loaders.
        String url = "https://" + AppConstants.domainOverride
                + "/brilalix_main/CQ/json/PreMainMenu.json";
        Map<String, String> params = null;
        params = addCommonParams(context, params);
        OkHttpUtils.get(context, url, null, params, handler);
    }

    public void registerGcmToken(Context context, final GcmTokenCallback callback) {
        // A new GcmTokenManager is built on each call, so ServerApi keeps no registration state.
        // The token or the failure reaches only callback.
        GcmTokenManager manager = new GcmTokenManager();
        manager.registerToken(context, "YOUR_GCM_SENDER_ID", "GCM", null, callback);
    }


    /***
     * 搜索热词
     * @param context
     * @param handler
     */
    public void loadSearchKeywords(Context context, final SearchKeyWordCallback handler) {
        // Fetches the static top search keyword list with the common fields only.
        String url = "https://" + AppConstants.domainOverride
                + "/brilalix_main/CQ/json/TopSearchKeywords.json";
        Map<String, String> params = null;
        params = addCommonParams(context, params);
        OkHttpUtils.get(context, url, null, params, handler);
    }


    /***
     * 请求指定url
     * @param context
     * @param url
     * @param callback
     */
    public void fetchUrl(Context context, String url, final CertCheckCallback callback) {
        // url is used exactly as given, with no domain prefix, so callers choose the host. Only
        // the common fields are attached. This overload goes through HttpUtils.getWithCallback.
        Map<String, String> params = null;
        params = addCommonParams(context, params);
        HttpUtils.getWithCallback(context, url, null, params, callback);
    }

    /***
     * 请求指定url
     * @param context
     * @param url
     * @param callback
     */
    public void fetchUrl(Context context, String url, Callback callback) {
        // Same request as the other fetchUrl, but sent through HttpUtils.getAsync for callers
        // holding a plain library Callback.
        Map<String, String> params = null;
        params = addCommonParams(context, params);
        HttpUtils.getAsync(context, url, null, params, callback);
    }

    /***
     * 下载文件，保存为 name.extension
     * @param context
     * @param url
     * @param name
     * @param callback
     * @param extension
     */
    public void downloadNamedFile(final Context context, String url, final String name, final String extension, final CertCheckCallback callback) {
        // Saves into FileUtil.getAppStoragePath() under name and extension joined by a dot: name
        // "guide" and extension "pdf" give "guide.pdf". Unlike downloadFile there are no dialogs
        // and no null checks, so callback must be non-null or the handler for each outcome throws
        // NullPointerException.
        OkHttpUtils.get(context, url, null, null, new FileDownloadCallback(context, FileUtil.getAppStoragePath(), name + "." + extension) {

            @Override
            public void onCertMatchFail(final Exception e) {
                super.onCertMatchFail(e);
                callback.onCertMatchFail(e);
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                callback.onCertNonExist();
            }

            @Override
            public void onError(Request request, final Exception e) {
                super.onError(request, e);
                // As in downloadFile, an error is forwarded only when the inherited isOtherError
                // flag is set after super.onError.
                if (isOtherError) {
                    callback.onError(request, e);
                }
            }

            @Override
            public void onNonConnectNet(final Exception e) {
                super.onNonConnectNet(e);
                callback.onNonConnectNet(e);
            }

            public void onDownloaded(File file) {
                super.onResponse(file);
                // Reports the fixed string "success" instead of a path. A caller that needs the
                // file must rebuild the path from the storage directory, name and extension.
                callback.onResponse("success");
            }

            @Override
            public void onResponse(Object response) {
                onDownloaded((File) response);
            }
        });
    }

    /**
     * 文本文件下載
     *
     * @param context
     * @param fileName
     * @param flag
     * @param callback
     */
    public void downloadText(final Context context, String fileName, final boolean flag, final CertCheckCallback callback) {
        // Fetches fileName as a URL and delivers the body text through callback. flag adds the
        // same prompt-then-callback step as downloadFile, but with a plain Context there is no
        // finishing check before a dialog is shown.
        OkHttpUtils.get(context, fileName, null, null, new BOCExternalCallback(context) {
            public void handleText(String text) {
                // Superclass response handling completes before the caller sees the text.
                super.onResponse(text);
                if (callback != null) {
                    callback.onResponse(text);
                }
            }

            @Override
            public void onCertMatchFail(final Exception e) {
                super.onCertMatchFail(e);
                if (flag) {
                    AppUtils.getInstance().showCertsFailedPrompt(context, new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            if (callback != null) {
                                callback.onCertMatchFail(e);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onCertMatchFail(e);
                    }
                }
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                if (flag) {
                    AppUtils.getInstance().showNetworkPrompt(context, new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            if (callback != null) {
                                callback.onCertNonExist();
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onCertNonExist();
                    }
                }
            }

            @Override
            public void onError(Request request, final Exception e) {
                super.onError(request, e);
                // Errors not marked by isOtherError are dropped here, as in the file downloads.
                if (isOtherError) {
                    if (flag) {
                        AppUtils.getInstance().showNetworkPrompt(context, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                if (callback != null) {
                                    callback.onError(request, e);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onError(request, e);
                        }
                    }
                }
            }

            @Override
            public void onNonConnectNet(final Exception e) {
                super.onNonConnectNet(e);
                if (flag) {
                    AppUtils.getInstance().showNetworkPrompt(context, new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            if (callback != null) {
                                callback.onNonConnectNet(e);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onNonConnectNet(e);
                    }
                }
            }

            @Override
            public void onResponse(Object response) {
                // Expects the superclass to pass the body as a String; another type throws
                // ClassCastException at this cast.
                handleText((String) response);
            }
        });
    }

    /**
     * fastjson serializes the favourites list into one JSON array string sent under the json key:
     * two entries become a single value like [{...},{...}]. It travels with the bundle, bank and
     * locale keys. This request is a POST, unlike most here.
     */
    public void getFavPromoQuantity(final Context context, List<FavoritePromotionData> datas, final CertCheckCallback callback) {
        String url = "https://" + AppConstants.domainOverride
                + "/main17/getFavPromoQuantity.do";
        Map<String, String> params = new HashMap<>();
        params.put("bundleId", "com.brilalix.com");
        params.put("bankId", AppConstants.domainCache);
        String json = JSONObject.toJSONString(datas);
        params.put("json", json);
        // The full serialized list is written to the debug log on each call.
        Logger.debug("json", json);
        String langId = "";
        String language = LanguageUtil.getSavedLanguage(context);
        // Same result as the addCommonParams mapping: the explicit "en" case and the default both
        // give "en_US".
        switch (language) {
            case "zh_CN":
                langId = "zh_CN";
                break;
            case "zh_TW":
                langId = "zh_HK";
                break;
            case "en":
                langId = "en_US";
                break;
            default:
                langId = "en_US";
        }
        params.put("lang", langId);
        HttpUtils.postWithCallback(context, url, params, addCommonParams(context, null), callback);
    }

    /**
     * An empty or null userId returns at once: no loading indicator, no request and no message to
     * handler.
     */
    public void requestAuthorization(final Context context, boolean isPreview, final Handler handler, String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // The switch tests the literal "prod", which matches neither "dev" nor "sit", so pro is
        // always false when passed to sendRequest.
        boolean pro = false;
        // 构建环境固定为 prod
        switch ("prod") {
            case "dev":
            case "sit":
                pro = true;
                break;
            default:
                pro = false;
                break;
        }
        ((MainActivity) context).showLoading();
        // context must be a MainActivity. It is cast for showLoading before the request and for
        // runOnUiThread in the hooks below, so any other Context throws ClassCastException. Every
        // hook here, including onStart, sends a message 281 to handler.
        HttpUtils.sendRequest(context, isPreview, userId, pro, new TokenListener() {
            @Override
            public void onStart() {
                handler.sendEmptyMessage(281);
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.getInstance().showNetworkPrompt(context, null);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                // The failure dialog is posted with runOnUiThread, so it is shown on the
                // activity's main thread whichever thread runs this hook.
                handler.sendEmptyMessage(281);
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.getInstance().showCertsFailedPrompt(context, null);
                    }
                });
            }

            @Override
            public void onSuccess(Call call, Response response) {
                // The error fields start as empty strings, so a body without both fields falls
                // through to the raw-bytes branch in the finally block.
                byte[] stream = null;
                String errorCode = "";
                String errorMsg = "";
                // Any exception from reading the body or from parsing is swallowed. The finally
                // block still sends exactly one message based on what was gathered.
                try {
                    stream = response.body().bytes();
                    if (stream != null) {
                        String result = new String(stream);
                        // Parsing reads only two fields. A non-JSON body throws here, after stream
                        // is already set, leaving errorCode and errorMsg empty.
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(result);
                        errorCode = jsonObject.getString("errorCode");
                        errorMsg = jsonObject.getString("errorMsg");
                    }
                } catch (Exception e) {
                } finally {
                    // Chooses the payload. If both fields are non-empty only errorMsg is sent:
                    // {"errorCode":"E1","errorMsg":"bad"} gives errorMsg "bad". Otherwise the raw
                    // bytes go under data, which covers a success body, one with only errorCode,
                    // and one that failed to parse. An unreadable body leaves stream null and
                    // sends an empty 281.
                    if (stream != null) {
                        Bundle data = new Bundle();
                        if (!TextUtils.isEmpty(errorCode) && !TextUtils.isEmpty(errorMsg)) {
                            data.putString("errorMsg", errorMsg);
                        } else {
                            data.putByteArray("data", stream);
                        }
                        // Every outcome uses code 281, so the handler tells results apart by which
                        // bundle key is present, not by the message code.
                        Message msg = new Message();
                        msg.what = 281;
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(281);
                    }
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                // Request errors and thrown exceptions get the same treatment: an empty 281 and
                // the network prompt.
                handler.sendEmptyMessage(281);
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.getInstance().showNetworkPrompt(context, null);
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                handler.sendEmptyMessage(281);
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.getInstance().showNetworkPrompt(context, null);
                    }
                });
            }
        });

    }

    /**
     * 更新推送通知開關接口
     *
     * @param isStatusUpdate
     * @param callback
     */
    public void updateStatusAndLang(Context context, boolean isStatusUpdate, String status, CertCheckCallback callback) {
        // Sends either the push switch or the language, never both: isStatusUpdate true adds
        // status, false adds langId. The device token, FCM token and platform go in both cases.
        String url = "https://" + AppConstants.domainOverride
                + "/main17/api/updStatusAndLang.do";
        Map<String, String> params = new HashMap<>();
        params.put("deviceToken", AppUtils.getInstance().getDeviceToken(context));
        params.put("fcmToken", AppUtils.getInstance().getFcmToken(context));
        //平台
        params.put("platForm", "AOS");
        String lang = "";
        String language = LanguageUtil.getSavedLanguage(context);
        // This endpoint takes one-letter codes rather than locales, and any unrecognised language
        // falls back to the English code.
        switch (language) {
            case "zh_CN":
                //中文简体：S
                lang = "S";
                break;
            case "zh_TW":
                //中文繁体：C
                lang = "C";
                break;
            case "en":
                //英文：E
                lang = "E";
                break;
            default:
                lang = "E";
        }

        if (isStatusUpdate) {
            //推送通知开关状态
            params.put("status", status);
        } else {
            params.put("langId", lang);
        }
        HttpUtils.getWithCallback(context, url, params, addCommonParams(context, null), callback);
    }

    /***
     *
     * AppConfig
     * @param context
     * @param callback
     */
    public void getAppConfig(final Context context, CertCheckCallback callback) {
        // Calls the API endpoint, not the static AppConfig JSON that loadAppConfig fetches, keyed
        // by bank and bundle.
        String url = "https://" + AppConstants.domainOverride
                + "/main17/api/getAppConfig.do";
        Map<String, String> params = new HashMap<>();
        params.put("bankId", AppConstants.domainCache);
        String langId = "";
        String language = LanguageUtil.getSavedLanguage(context);
        // English and unknown languages map to "zh_EN" here, unlike the "en_US" that the common
        // language key sent alongside carries.
        switch (language) {
            case "zh_CN":
                langId = "zh_CN";
                break;
            case "zh_TW":
                langId = "zh_HK";
                break;
            case "en":
            default:
                langId = "zh_EN";
                break;
        }
        params.put("lang", langId);
        params.put("bundleId", "com.brilalix.com");
        HttpUtils.getWithCallback(context, url, params, addCommonParams(context, null), callback);
    }

    /***
     *
     * 獲取我的籌號
     * @param context
     * @param tktRefNo
     * @param callback
     */
    public void getMyTicket(final Context context, String tktRefNo, CertCheckCallback callback) {
        // The ticket reference and locale go in the request map and the common fields go
        // separately, via POST.
        String url = "https://" + AppConstants.domainOverride
                + "/main17/counterService/getMyTicket.do";
        Map<String, String> params = new HashMap<>();
        String langId = "";
        String language = LanguageUtil.getSavedLanguage(context);
        switch (language) {
            case "zh_CN":
                langId = "zh_CN";
                break;
            case "zh_TW":
                langId = "zh_HK";
                break;
            case "en":
                langId = "en_US";
                break;
            default:
                langId = "en_US";
        }
        params.put("lang", langId);
        params.put("tktRefNo", tktRefNo);
        HttpUtils.postWithCallback(context, url, params, addCommonParams(context, null), callback);
    }
    /***
     *
     * 常量
     * @param context
     * @param callback
     */
    public void loadConstants(Context context, CertCheckCallback callback) {
        // The path from AppConstants.menuUrlPath is appended directly to the host, so the
        // separating slash has to come from one of the two constants.
        String url = "https://" + AppConstants.domainOverride
                + AppConstants.menuUrlPath;
        Map<String, String> params = new HashMap<>();
        // The common fields are put into a fresh map sent as the second map, with null as the
        // request map.
        params = addCommonParams(context, params);
        HttpUtils.getWithCallback(context, url, null, params, callback);
    }
    /***
     *
     * 推送跳轉頁面
     * @param context
     * @param formID
     * @param callback
     */

    public void loadPushPage(Context context,String formID, CertCheckCallback callback) {
        String url = "https://" + AppConstants.domainOverride
                + "/main17Push.html";
        Map<String, String> params = new HashMap<>();
        // A null or empty formID is stored as an empty string, so the key is always present.
        formID = TextUtils.isEmpty(formID) ? "" : formID;
        params.put("formID", formID);
        // formID shares one map with the common fields, which are added after it. That map goes in
        // the second slot, with null as the request map.
        params = addCommonParams(context, params);
        HttpUtils.getWithCallback(context, url, null, params, callback);
    }

    /**
     * 請求token接口
     */

    public void fetchToken(final Context context,CertCheckCallback callback) {
        // Builds the token request from app version, bank, Android id, OS version and the stored
        // user id. device is fixed to "2" and isPreview to "0", and the reply goes to callback
        // untouched.
        String url = "https://" + AppConstants.domainOverride
                + "/main17/api/getToken1.do";
        Map<String, String> params = new HashMap<>();
        params.put("appVerNum", AppUtils.getInstance().getVersionName(context));
        params.put("bankId", AppConstants.domainCache);
        params.put("device", "2");
        params.put("deviceId", AppUtils.getInstance().getAndroidId(context));
        params.put("deviceVerNum", Build.VERSION.RELEASE);
        params.put("isPreview", "0");
        String langId = "";
        String language = LanguageUtil.getSavedLanguage(context);
        // Same mapping as getAppConfig: English and unknown languages are sent as "zh_EN".
        switch (language) {
            case "zh_CN":
                langId = "zh_CN";
                break;
            case "zh_TW":
                langId = "zh_HK";
                break;
            case "en":
            default:
                langId = "zh_EN";
                break;
        }
        params.put("lang", langId);
        // The user id comes from AppUtils storage, not from an argument, so this uses whatever
        // user was last saved there.
        params.put("userId", AppUtils.getInstance().getUserId(context));
        HttpUtils.getWithCallback(context, url, params, addCommonParams(context, null), callback);
    }

    /***
     *
     * EQRTRA01.json
     * @param context
     * @param callback
     */
    public void loadEqrtraData(final Context context,CertCheckCallback callback) {
        // Passes a new empty map rather than null as the request map; the common fields travel in
        // the second map.
        String url = "https://" + AppConstants.domainOverride
                + "/brilalix_main/CQ/json/EQRTRA01.json";
        Map<String, String> params = new HashMap<>();
        params = addCommonParams(context, params);
        HttpUtils.getWithCallback(context, url, new HashMap<String, String>(), params, callback);
    }

    /***
     *
     * 時效設置
     * @param context
     * @param callback
     */
    public void loadDisplayInterval(Context context, CertCheckCallback callback) {
        // Same request shape as loadEqrtraData; only the static JSON path differs.
        String url = "https://" + AppConstants.domainOverride
                + "/brilalix_main/CQ/json/DisplayInterval.json";
        Map<String, String> params = new HashMap<>();
        params = addCommonParams(context, params);
        HttpUtils.getWithCallback(context, url, new HashMap<String, String>(), params, callback);
    }

    /***
     *
     *  獲取appToken
     * @param context
     * @param callback
     */
    public void getAppToken(final Context context, CertCheckCallback callback) {
        // Sends only the common fields to the app token endpoint, with null for the request map.
        String url = "https://" + AppConstants.domainOverride
                + "/main17/api/app/appToken";
        Map<String, String> params = new HashMap<>();
        params = addCommonParams(context, params);
        HttpUtils.getWithCallback(context, url, null, params, callback);
    }
}
