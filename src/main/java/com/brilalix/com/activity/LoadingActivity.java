/*
 * Runs the app's startup screen: it records push and deep-link launches, then hands control to the
 * NortaTo launch flow, whose callbacks decide whether loading ends in the provisioning screen or
 * the main screen. When the flow calls back, startRequests starts a batch of configuration,
 * promotion, token and terms-page requests, most of which only store results in preferences,
 * AppConstants or the application object. Of those requests, only the pre-main-menu request leads
 * on to navigation. Its callbacks continue to the optional web-cache check, which either calls
 * navigateAfterLoading directly or starts a download task that is given LoadingHandler.
 * openProvisionAfterLoad, set by the launch-flow callbacks, is the shared state that
 * navigateAfterLoading reads to choose the destination.
 */
package com.brilalix.com.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.bean.FRPConfig;
import com.brilalix.com.bean.FullScreenPromotion;
import com.brilalix.com.bean.GetPromotionTime;
import com.brilalix.com.bean.IDVConfig;
import com.brilalix.com.bean.IntroPageBean;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.bean.PreMainMenu;
import com.brilalix.com.bean.PreMainMenuConfig;
import com.brilalix.com.bean.PreMainMenuLang;
import com.brilalix.com.bean.ProvisionConfig;
import com.brilalix.com.bean.ResponseBean;
import com.brilalix.com.bean.updatefile.UpdateFile;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.constants.WebCacheConfig;
import com.brilalix.com.gcm.GcmTokenCallback;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.network.callback.FullScreenPromotionCallback;
import com.brilalix.com.network.callback.IntroPageCallback;
import com.brilalix.com.network.callback.PreMainMenuCallback;
import com.brilalix.com.network.callback.TokenListener;
import com.brilalix.com.utils.ActivityStack;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.JsonParseUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.utils.download.UpdateDownloadTask;
import com.brilalix.com.widget.leftmenu.bean.SearchKeyWordBean;
import com.brilalix.com.widget.leftmenu.callback.SearchKeyWordCallback;
import com.nortato.NortaTo;
import com.nortato.OkHttpUtils;
import com.nortato.bean.BOCLFModel;
import com.nortato.bean.Env;
import com.nortato.callback.GoToPageCallback;
import com.nortato.http.callback.BOCExternalCallback;
import com.nortato.utils.BOCLFDialogUtils;
import com.nortato.utils.BOCLFUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 启动页面
 */
public class LoadingActivity extends BaseActivity {
    /**
     * Tag for Logger calls in this activity and in LoadingHandler, which reads it from the
     * enclosing class.
     */
    private static final String logTag = LoadingActivity.class.getSimpleName();
    private ImageView loadingIcon;
    // 启动页面动画
    private AnimationDrawable animationDrawable;
    /**
     * Created in initData and passed to UpdateDownloadTask in handleWebCacheJson. Messages it
     * receives can end loading through navigateAfterLoading, so it must exist before any web-cache
     * download starts.
     */
    private LoadingHandler handler;
    // 是否在加载完后进入配置页面
    private boolean openProvisionAfterLoad = false;
    /**
     * Shared by loadProvisionConfig, loadLocalProvisionConfig and openProvisionActivity. The
     * remote parse or the asset fallback fills it, and openProvisionActivity passes whatever it
     * holds, possibly null, as the "AppConfig.json" extra.
     */
    private ProvisionConfig provisionConfig;
    /**
     * Set from the constants response in loadMenuUrl; it is copied into the application object
     * only when parsing produced a non-null value.
     */
    private MenuUrl menuUrl;
    /**
     * Set true only after registerReceiver in onCreate, so the early finish paths in onCreate
     * never reach unregisterReceiver in onDestroy. onDestroy clears it before unregistering, so
     * the receiver is released at most once.
     */
    private boolean receiverRegistered = false;
    /**
     * Parsed from the bundled IDVConfig.json in loadIdvAndFrpConfig for bank id "012" and stored
     * on the application object as well; the FRP config below follows the same path.
     */
    private IDVConfig idvConfig;
    private FRPConfig frpConfig;
    /**
     * Listens for the "brilalix_mainapp_notify_token_refresh" broadcast, registered in onCreate
     * with a sender permission. refreshFcmToken runs first, so the stored token and the change
     * flag are written before registerTokenIfNeeded evaluates its re-registration conditions.
     */
    private BroadcastReceiver tokenRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFcmToken();
            registerTokenIfNeeded();
        }
    };

    /**
     * 处理下载后的WebCache.json
     *
     * @param json 要写入的内容
     */
    private void handleWebCacheJson(String json) {
        Logger.debug(logTag, "download WebCacheJson: \n" + json);

        // When parsing yields null, nothing is saved and control falls through to
        // navigateAfterLoading at the end of the method.
        UpdateFile updateFile = JsonParseUtil.parseJson(json, UpdateFile.class);
        if (updateFile != null) {
            // 保存Cache开关
            SharedPreferencesUtil.putObject("cache_flag.key", updateFile.getCacheFlag());
            // 覆盖原有本地WebCache.json
            File jsonFile = new File(WebCacheConfig.DOWNLOAD_DIR, "webcache.json");
            // The raw downloaded JSON replaces webcache.json in WebCacheConfig.DOWNLOAD_DIR, not a
            // re-serialised object. The cache flag is stored first, so both are written whatever
            // value the flag holds.
            FileUtil.writeBytesAtomic(json.getBytes(), jsonFile);
            // 如果Cache开关打开，则更新cache缓存，否则走正常流程
            if ("Y".equalsIgnoreCase(updateFile.getCacheFlag())) {
                Logger.debug(logTag, "start downloading...");

                // With the flag "Y" (or "y", since the match ignores case) the download task runs
                // on the shared thread-pool executor with this activity's handler. The method then
                // returns without navigating, leaving that to LoadingHandler, which calls
                // navigateAfterLoading when its counts agree. Any other flag value, such as "N",
                // navigates at once.
                UpdateDownloadTask updateTask = new UpdateDownloadTask(this, handler);
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateFile);
                return;
            }
        }

        // Reached when parsing produced nothing or the cache flag is not "Y".
        navigateAfterLoading();
    }

    /**
     * 下载指定URL的HTML内容并保存
     *
     * @param SP_KEY 保存在SharedPreferences中的key
     * @param URL    下载URL
     */
    private void downloadHtml(final String SP_KEY, String URL) {
        // Each call writes only its own SP_KEY, so the three calls made by downloadTermsPages do
        // not overwrite one another's stored page.
        Logger.error(logTag, "url:" + URL);
        OkHttpUtils.get(this, URL, null, null,
                new BOCExternalCallback(this) {
                    @Override
                    public Object parseNetworkResponse(Response response) throws IOException {
                        // The body is consumed and stored here as a side effect; the empty string
                        // returned is what onResponse later receives.
                        return parseHtml(response);
                    }

                    private String parseHtml(Response response) throws IOException {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Each read returns at most 1024 bytes. The output stream keeps growing
                        // until the body stream reports -1, so a page of any length is stored
                        // whole.
                        byte[] bytes = new byte[1024];
                        int len = 0;

                        // Bytes are buffered in 1024-byte chunks until the stream reports -1, then
                        // decoded as UTF-8 and stored.
                        while (-1 != (len = response.body().byteStream().read(bytes))) {
                            byteArrayOutputStream.write(bytes, 0, len);
                            byteArrayOutputStream.flush();
                        }

                        // The buffer is decoded as UTF-8 once for the log and once for storage;
                        // the stored text is what the terms key holds after a successful download.
                        Logger.error(logTag, "html:" + byteArrayOutputStream.toString("utf-8"));
                        SharedPreferencesUtil.putPreference(SP_KEY, byteArrayOutputStream.toString("utf-8"));
                        return "";
                    }

                    @Override
                    public void onResponse(Object response) {
                        // The cast holds because parseNetworkResponse returns a String.
                        // handleResponse only forwards the value to BOCExternalCallback's own
                        // onResponse.
                        handleResponse((String) response);
                    }

                    private void handleResponse(String results) {
                        super.onResponse(results);
                    }

                    @Override
                    public void onCertNonExist() {
                        // Certificate and connectivity failures let BOCExternalCallback handle
                        // them first. Each then stores an empty string under SP_KEY, so a page
                        // cached by an earlier launch is replaced by "" rather than kept.
                        super.onCertNonExist();
                        SharedPreferencesUtil.putPreference(SP_KEY, "");
                    }

                    @Override
                    public void onCertMatchFail(Exception ex) {
                        super.onCertMatchFail(ex);
                        SharedPreferencesUtil.putPreference(SP_KEY, "");
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        super.onError(request, e);
                        // Here the key is cleared only when the superclass has set isOtherError;
                        // otherwise the stored page stays as it was.
                        if (isOtherError) {
                            SharedPreferencesUtil.putPreference(SP_KEY, "");
                        }
                    }

                    @Override
                    public void onNonConnectNet(Exception ex) {
                        super.onNonConnectNet(ex);
                        SharedPreferencesUtil.putPreference(SP_KEY, "");
                    }
                }
        );
    }

    /**
     * 下载条款页面
     *
     * @param KEY_PREFIX 存储键值前缀
     * @param URL        URL前缀
     * @param PATH       URL后缀
     */
    private void downloadTermsPages(String KEY_PREFIX, String URL, String PATH) {
        // 下载简体版条款
        downloadHtml(KEY_PREFIX + "_notice_keyname_cn", URL + PATH + "/mobiletoken_terms_sc.html");
        // 下载繁体版条款
        downloadHtml(KEY_PREFIX + "_notice_keyname_tw", URL + PATH + "/mobiletoken_terms_tc.html");
        // 下载英文版条款
        downloadHtml(KEY_PREFIX + "_notice_keyname_en", URL + PATH + "/mobiletoken_terms_en.html");
    }

    //MBS 和mcyb域名获取 Start
    //获取MenuUrl中相应的接口地址
    private void selectMenuUrlPath() {
        // Reads AppConstants.domainCache, so it must run after startLaunchFlow has stored the bank
        // id. "039" selects the cyb_main path; any other id, including null, selects the
        // brilalix_main path.
        if ("039".equals(AppConstants.domainCache)) { // CYB
            AppConstants.menuUrlPath = "/cyb_main/MenuUrl.json";
        } else { // MBS
            AppConstants.menuUrlPath = "/brilalix_main/MenuUrl.json";
        }
    }

    // MBS 和mcyb域名获取 End
    private void requestWebCache() {
        if ("prod".equals("dev")) {
            AppConstants.domainUrl = BOCLFUtils.getDomainFromValidUrl("https://m.brilalix.com");
        }
        // onStart, onError, onFailure and onException each end in navigateAfterLoading, as does an
        // exception thrown while handling the body. A failed cache-list request therefore skips
        // only the cache update and still leaves the loading screen. Only a readable body goes on
        // to handleWebCacheJson.
        final TokenListener tokenListener = new TokenListener() {
            @Override
            public void onStart() {
                Logger.error("requestCacheFile", "onCertNonExist");
                navigateAfterLoading();
            }

            @Override
            public void onError(Request request, Exception e) {
                Logger.error("requestCacheFile onError", Log.getStackTraceString(e));
                navigateAfterLoading();
            }

            @Override
            public void onFailure(Exception e) {
                Logger.error("requestCacheFile onCertMatchFail", Log.getStackTraceString(e));
                navigateAfterLoading();
            }

            @Override
            public void onException(Exception e) {
                Logger.error("requestCacheFile onNonConnectNet", Log.getStackTraceString(e));
                navigateAfterLoading();
            }

            @Override
            public void onSuccess(Call call, Response response) {
                try {
                    String result = null;
                    // The body is read in full as a string. A read failure, or an exception thrown
                    // inside handleWebCacheJson, lands in the catch below and still navigates.
                    result = response.body().string();
                    handleWebCacheJson(result);
                } catch (Exception e) {
                    Logger.error("requestCacheFile onResponse", Log.getStackTraceString(e));
                    navigateAfterLoading();
                }
            }
        };

        switch ("prod") {
            case "dev":
            case "sit":
                HttpUtils.getRequest(this, WebCacheConfig.CACHE_LIST_URL, true, tokenListener);
                break;
            default:
                HttpUtils.getRequest(this, WebCacheConfig.CACHE_LIST_URL, false, tokenListener);
                break;
        }
    }

    /**
     * 加载完成后进入
     */
    private void navigateAfterLoading() {
        // The pre-menu, web-cache and LoadingHandler paths all end here. With
        // openProvisionAfterLoad true, the provisioning config is fetched first and
        // ProvisionActivity opens from its callbacks. Otherwise MainActivity starts at once and
        // this activity finishes.
        if (openProvisionAfterLoad) {
            loadProvisionConfig();
        } else {
            startActivity(new Intent(LoadingActivity.this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void initView() {
        // The view is only looked up here; initData sizes it and starts its animation, so it
        // depends on this having run first.
        loadingIcon = findViewById(R.id.ivLoadingIcon);
    }

    /**
     * 开屏广告配置接口
     */
    public void loadPromotionInterval(Context context) {
        // Stores the interval under "show_promotion_time.key" in every outcome. Network,
        // certificate and request failures all store "1".
        ServerApi.getInstance().loadDisplayInterval(context, new CertCheckCallback() {
            @Override
            public void onResponse(String response) {
                // Starts empty, so a failed JSON parse or a missing result falls into the default
                // branch below.
                String timeStr = "";
                try {
                    GetPromotionTime getPromotionTime = JSON.parseObject(response, GetPromotionTime.class);
                    timeStr = getPromotionTime.getResult().getPromotionBeforeDisplayInterval();
                } catch (Exception e) {
                }
                // Worked values: "30" is kept as "30". "0" becomes "1", and so does unparseable
                // text such as "abc", because iTime stays 0. A null or empty field also gives "1".
                if (!TextUtils.isEmpty(timeStr)) {
                    int iTime = 0;
                    try {
                        iTime = Integer.parseInt(timeStr);
                    } catch (Exception e) {
                    }
                    if (iTime == 0) {
                        timeStr = "1";
                    }
                } else {
                    timeStr = "1";
                }

                SharedPreferencesUtil.putPreference("show_promotion_time.key", timeStr);
            }

            @Override
            public void onNonConnectNet(Exception ex) {
                SharedPreferencesUtil.putPreference("show_promotion_time.key", "1");
            }

            @Override
            public void onCertNonExist() {
                SharedPreferencesUtil.putPreference("show_promotion_time.key", "1");
            }

            @Override
            public void onCertMatchFail(Exception e) {
                SharedPreferencesUtil.putPreference("show_promotion_time.key", "1");
            }

            @Override
            public void onError(Request request, Exception e) {
                SharedPreferencesUtil.putPreference("show_promotion_time.key", "1");
            }
        });
    }

    /**
     * 开始Launch Flow
     */
    public void startLaunchFlow(String ConfigFile, String bankId, String appType, String language) {
        // The dialog layout and its message and button ids are registered with the launch-flow
        // library before readConfig and Launch, so dialogs the flow shows use this layout.
        BOCLFDialogUtils.getInstance().setCustomDialogView(this, true,
                R.layout.dialog_common,
                R.id.tvMessage,
                R.id.btnConfirm,
                R.id.btnCancel);

        // With the arguments from initData this reads "BOCHKLFConfig.json" for bank "BOC". The
        // returned Env supplies the bank id, base URL, report URL and Android app link used below.
        Env appConfig = BOCLFUtils.readConfig(this, ConfigFile, bankId, appType);
        // 保存机构代码
        AppConstants.domainCache = appConfig.getBankId();
        // 设置domainOverride
        AppConstants.domainOverride = BOCLFUtils.getDomainFromValidUrl(appConfig.getAppBaseURL());
        // 确定menuUrl路径
        selectMenuUrlPath();
        BOCLFDialogUtils.getInstance().setStyleId(R.style.BaseTheme);

        // 如果机构代码是CYB，则替换工作流中根据语言选择APPLINK的逻辑
        String appLink = "039".equals(AppConstants.domainCache)
                ? appConfig.getAppLinkAOS() : getAppLinkUrl();

        // The model bundles what Launch needs: the chosen app link, the config's base and report
        // URLs, the package name, bank id and language, the class names of MainActivity and
        // ProvisionActivity, ServerApi's common parameters and two bundled HTML pages.
        BOCLFModel launchflowModel = new BOCLFModel(LoadingActivity.this, appLink, appConfig.getAppBaseURL(),
                appConfig.getRootReportUrl(),
                "com.brilalix.com",
                appConfig.getBankId(),
                language,
                MainActivity.class.getName(),
                ProvisionActivity.class.getName()
                , ServerApi.addCommonParams(LoadingActivity.this, null),
                "file:///android_asset/html/launchflow_confirm_page.html",
                "file:///android_asset/html/launchflow_choice_page.html");
        // Set before Launch is called, so these values already apply when the flow starts.
        OkHttpUtils.setTimeOut(5000L, 15000L, 15000L);

        // Each callback records the destination in openProvisionAfterLoad before calling
        // startRequests, because navigateAfterLoading reads that flag once the pre-menu path
        // finishes.
        GoToPageCallback gotoPageListener = new GoToPageCallback() {
            @Override
            public void beforeToProvision(Activity context) {
                openProvisionAfterLoad = true;
                startRequests();
            }

            @Override
            public void beforeToHome(Activity context) {
                openProvisionAfterLoad = false;
                startRequests();
            }
        };

        if (!"prod".equals("prod")) {
            NortaTo.getInstance().setCanLog(true);
        }
        NortaTo.getInstance().setCheckNetWorkShowDialog(false);
        NortaTo.getInstance().Launch(launchflowModel, gotoPageListener);
    }

    @Override
    public void initData() {
        // Created before startLaunchFlow, whose callbacks start the requests that can hand this
        // handler to UpdateDownloadTask.
        handler = new LoadingHandler(this);
        String appType = null;
        switch ("prod") {
            case "dev":
            case "sit":
                appType = "SIT".toUpperCase();
                break;
            case "uat":
                appType = "UAT".toUpperCase();
                break;
            case "prod":
                appType = "PROD".toUpperCase();
                break;
        }
        String language = AppUtils.getInstance().getLanguageCode(this);
        // substring(0, 3) of "bocProd" gives "boc". Uppercased, it makes the config file name
        // "BOCHKLFConfig.json" and the bank argument "BOC".
        AppConstants.urlCache = "bocProd".substring(0, 3);
        Logger.debug(logTag, AppConstants.urlCache.toUpperCase());
        // 开始LaunchFlow
        startLaunchFlow(AppConstants.urlCache.toUpperCase() + "HKLFConfig.json", AppConstants.urlCache.toUpperCase(), appType, language);

        // 显示加载动画
        if ("039".equals(AppConstants.domainCache)) {
            // This runs after startLaunchFlow, so domainCache already holds the bank id from the
            // config. For "039" the icon is forced to a 30 dp square with FIT_XY; any other id
            // wraps its content and keeps the image's aspect ratio with FIT_CENTER.
            int size = DisplayUtils.dpToPx(this, 30);
            loadingIcon.setImageResource(R.drawable.loading_animation_cyb);
            loadingIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams layoutParams = loadingIcon.getLayoutParams();
            layoutParams.height = size;
            layoutParams.width = size;
            loadingIcon.setLayoutParams(layoutParams);
        } else {
            loadingIcon.setImageResource(R.drawable.loading_animation);
            loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams layoutParams = loadingIcon.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            loadingIcon.setLayoutParams(layoutParams);
        }

        // The drawable set in either branch is cast and started here; a null drawable skips the
        // start. onDestroy stops whatever was started.
        animationDrawable = (AnimationDrawable) loadingIcon.getDrawable();
        if (animationDrawable != null) {
            animationDrawable.start();
        }
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initFlow() {
    }

    /**
     * 获取UUID，不存在时生成并保存
     */
    public void ensureUuid() {
        // A new random UUID is generated only when none is stored, for example on first launch.
        // Every later start reuses the stored value.
        String uuid = SharedPreferencesUtil.getPreference("uuid", String.class);
        if (TextUtils.isEmpty(uuid)) {
            UUID newUuid = UUID.randomUUID();
            SharedPreferencesUtil.putPreference("uuid", newUuid.toString());
            Logger.debug(logTag, "UUID:" + newUuid.toString());
        }
    }

    public String getAppLinkUrl() {
        // Maps the saved language to a string resource: "zh_CN" gives the simplified link, "zh_TW"
        // the traditional one, and "en" or any other value the English one. startLaunchFlow uses
        // it only when the bank id is not "039".
        int appUrlRes = R.string.app_link_url_en;
        String locale = LanguageUtil.getSavedLanguage(this);
        switch (locale) {
            case "zh_CN":
                appUrlRes = R.string.app_link_url_sc;
                break;
            case "zh_TW":
                appUrlRes = R.string.app_link_url_tc;
                break;
            case "en":
                appUrlRes = R.string.app_link_url_en;
                break;
            default:
                appUrlRes = R.string.app_link_url_en;
                break;
        }
        return getString(appUrlRes);
    }

    /**
     * 加载APP配置参数
     */
    public void loadProvisionConfig() {
        // Every outcome ends in openProvisionActivity, so provisioning opens whether or not the
        // request succeeds. Failures, and a response that parses to null, fall back to the bundled
        // AppConfig.json.
        ServerApi.getInstance().loadAppConfig(this, new CertCheckCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // A parse exception leaves the field at its previous value; only a null value
                    // triggers the asset fallback.
                    provisionConfig = JSON.parseObject(response, ProvisionConfig.class);
                } catch (Exception e) {

                }
                if (provisionConfig == null) {
                    loadLocalProvisionConfig();
                }
                openProvisionActivity();
            }

            @Override
            public void onNonConnectNet(Exception ex) {
                loadLocalProvisionConfig();
                openProvisionActivity();
            }

            @Override
            public void onCertNonExist() {
                loadLocalProvisionConfig();
                openProvisionActivity();
            }

            @Override
            public void onCertMatchFail(Exception e) {
                loadLocalProvisionConfig();
                openProvisionActivity();
            }

            @Override
            public void onError(Request request, Exception e) {
                loadLocalProvisionConfig();
                openProvisionActivity();
            }
        });
    }

    /**
     * 打开ProvisionActivity，销毁LoadingActivity
     */
    public void openProvisionActivity() {
        Intent intent = new Intent(LoadingActivity.this, ProvisionActivity.class);
        // provisionConfig may still be null if both the remote and the bundled parse failed; it is
        // passed as it is.
        intent.putExtra("AppConfig.json", provisionConfig);
        startActivity(intent);
        finish();
    }

    /**
     * 加载本地APP配置参数
     */
    public ProvisionConfig loadLocalProvisionConfig() {
        // Overwrites the shared field and also returns it. A parse failure leaves the field
        // unchanged rather than cleared.
        String localConfig = FileUtil.readAssetText(this, "AppConfig.json");
        try {
            provisionConfig = JSON.parseObject(localConfig, ProvisionConfig.class);
        } catch (Exception e) {

        }
        return provisionConfig;
    }

    /**
     * 加载接口地址文件
     */
    public void loadMenuUrl() {
        // Failure callbacks do nothing, so the application's MenuUrl is replaced only by a
        // successfully parsed, non-null response.
        ServerApi.getInstance().loadConstants(this, new CertCheckCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    menuUrl = JSON.parseObject(response, MenuUrl.class);
                } catch (Exception e) {
                    Logger.debug(logTag, "MenuUrl:" + Log.getStackTraceString(e));
                }
                if (menuUrl != null) {
                    Logger.debug(logTag, "MenuUrl:" + menuUrl.toString());
                    getBaseApplication().setMenuUrl(menuUrl);
                }
            }

            @Override
            public void onNonConnectNet(Exception ex) {
            }

            @Override
            public void onCertNonExist() {
            }

            @Override
            public void onCertMatchFail(Exception e) {
            }

            @Override
            public void onError(Request request, Exception e) {

            }
        });
    }

    /**
     * 页面跳转处理
     */
    public void proceedAfterPreMenu() {
        // AppConstants.webCacheEnabled decides whether the cache list is checked before leaving.
        // Either way the path ends in navigateAfterLoading.
        if (AppConstants.webCacheEnabled) {
            requestWebCache();
        } else {
            navigateAfterLoading();
        }
    }

    /**
     * 加载PreMainMenu并确定MBK域名
     */
    public void loadPreMainMenu() {
        // Navigation continues from these callbacks. Success and the certificate and connectivity
        // failures call proceedAfterPreMenu, while onError does so only when the superclass has
        // set isOtherError.
        ServerApi.getInstance().loadPreMainMenu(this, new PreMainMenuCallback(this) {
            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                proceedAfterPreMenu();
            }

            @Override
            public void onCertMatchFail(Exception ex) {
                super.onCertMatchFail(ex);
                proceedAfterPreMenu();
            }

            @Override
            public void onNonConnectNet(Exception ex) {
                super.onNonConnectNet(ex);
                proceedAfterPreMenu();
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                if (isOtherError) {
                    proceedAfterPreMenu();
                }
            }

            @Override
            public void onResponse(Object response){
                // The cast relies on PreMainMenuCallback producing a PreMainMenu.
                // handlePreMainMenu first passes the result to the superclass before reading it.
                handlePreMainMenu((PreMainMenu) response);
            }

            private void handlePreMainMenu(PreMainMenu result) {
                super.onResponse(result);
                List<PreMainMenuConfig> lists = null;
                if (result != null) {
                    PreMainMenuLang preMainMenuLang = result.getResult();
                    if (preMainMenuLang != null) {
                        // The saved language picks one list: "zh_CN" the zh_CN list, "zh_TW" the
                        // zh_HK list, and "en" or anything else the en_US list.
                        String locale = LanguageUtil.getSavedLanguage(LoadingActivity.this);
                        switch (locale) {
                            case "zh_CN":
                                lists = preMainMenuLang.getZh_CN();
                                break;
                            case "zh_TW":
                                lists = preMainMenuLang.getZh_HK();
                                break;
                            case "en":
                                lists = preMainMenuLang.getEn_US();
                                break;
                            default:
                                lists = preMainMenuLang.getEn_US();
                                break;
                        }
                    }
                    // Every entry is scanned, and a later matching "NEWMOBILEBANKING" entry
                    // overwrites an earlier one. An entry counts only with a non-empty aosUrl and
                    // isNewEnabled true; if none qualifies, domainUrl keeps its earlier value. An
                    // empty or missing list sets the fixed default domain instead.
                    if (lists != null && !lists.isEmpty()) {
                        for (int index = 0; index < lists.size(); index++) {
                            if ("NEWMOBILEBANKING".equals(lists.get(index).getId())) {
                                if (!TextUtils.isEmpty(lists.get(index).getAosUrl())
                                        && lists.get(index).isNewEnabled()) {
                                    AppConstants.domainUrl = BOCLFUtils.getDomainFromValidUrl(lists.get(index).getAosUrl());
                                    Logger.debug(logTag, "PreMainMenu:" + lists.get(index).getAosUrl());
                                    Logger.debug(logTag, "PreMainMenu MBK DOMAIN:" + AppConstants.domainUrl);
                                }
                            }
                        }
                    } else {
                        AppConstants.domainUrl = BOCLFUtils.getDomainFromValidUrl("https://m.brilalix.com");
                    }
                } else {
                    // A null response also falls back to the fixed default domain.
                    AppConstants.domainUrl = BOCLFUtils.getDomainFromValidUrl("https://m.brilalix.com");
                }

                // Runs on every success path, after domainUrl has been settled.
                proceedAfterPreMenu();
            }
        });
    }

    /**
     * 启动后的多个请求开始
     */
    public void startRequests() {
        // Of the requests started here, only loadPreMainMenu's callbacks lead to
        // navigateAfterLoading. The others store their results in preferences, AppConstants or the
        // application object.
        AppUtils.getInstance().fetchAppConfig(this, null, false, null);
        loadPreMainMenu();
        loadMenuUrl();
        // Search keywords and the intro page are requested only for bank id "012".
        if("012".equals(AppConstants.domainCache)){
            loadSearchKeyWords();
        }
        if ("012".equals(AppConstants.domainCache)) {
            loadIntroPage();
        }
        loadFullScreenPromotion();
        // The result of isLanguageUpdateDisabled gates the status-and-language update.
        // "update_languageAndPush_lang" becomes "true" only when the response parses and its error
        // code is "000000". Any other code, a parse failure, or a network or certificate failure
        // stores "false".
        boolean needUpdateUUID = AppUtils.getInstance().isLanguageUpdateDisabled(this);

        if (needUpdateUUID) {
            ServerApi.getInstance().updateStatusAndLang(this, false, "1",
                    new CertCheckCallback() {
                        @Override
                        public void onResponse(String response) {
                            ResponseBean respBean = null;
                            try {
                                respBean = JSON.parseObject(response, new TypeReference<ResponseBean<String>>() {
                                }.getType());
                            } catch (Exception e) {

                            }

                            if (respBean != null && "000000".equals(respBean.getErrorCode())) {
                                SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "true");
                            } else {
                                SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                            }
                        }

                        @Override
                        public void onNonConnectNet(Exception ex) {
                            SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                        }

                        @Override
                        public void onCertNonExist() {
                            SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                        }

                        @Override
                        public void onCertMatchFail(Exception ex) {
                            SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                        }

                        @Override
                        public void onError(Request request, Exception e) {
                            SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                        }
                    });
        }
        // The token is refreshed before registerGcmCallback, so the stored token and change flags
        // are already written when its onSuccess calls registerTokenIfNeeded.
        refreshFcmToken();
        // 注册用于刷新FCM Token的回调
        registerGcmCallback();
        loadIdvAndFrpConfig();

        // 下载HTML静态内容
        String KEY_PREFIX, URL, PATH;
        switch ("prod") {
            case "sit":
            case "dev":
                if ("012".equals(AppConstants.domainCache)) {
                    KEY_PREFIX = "boc";
                    URL = getString(R.string.sit_html_url);
                    PATH = "/dam/document/mbs";
                } else {
                    KEY_PREFIX = "cyb";
                    URL = getString(R.string.sit_html_url);
                    PATH = "/chiyu";
                }
                break;
            case "uat":
                if ("012".equals(AppConstants.domainCache)) {
                    KEY_PREFIX = "boc";
                    URL = getString(R.string.uat_html_url);
                    PATH = "/dam/document/mbs";
                } else {
                    KEY_PREFIX = "cyb";
                    URL = getString(R.string.cyb_uat_html_url);
                    PATH = "/chiyu";
                }
                break;
            case "prod":
                // For bank id "012" the prefix "boc" and the "/dam/document/mbs" path are used.
                // Any other id uses "cyb" and "/chiyu", each with its own base-URL string
                // resource.
                if ("012".equals(AppConstants.domainCache)) {
                    KEY_PREFIX = "boc";
                    URL = getString(R.string.boc_prod_html_url);
                    PATH = "/dam/document/mbs";
                } else {
                    KEY_PREFIX = "cyb";
                    URL = getString(R.string.cyb_prod_html_url);
                    PATH = "/chiyu";
                }
                break;
            default:
                if ("012".equals(AppConstants.domainCache)) {
                    KEY_PREFIX = "boc";
                    URL = getString(R.string.sit_html_url);
                    PATH = "/dam/document/mbs";
                } else {
                    KEY_PREFIX = "cyb";
                    URL = getString(R.string.sit_html_url);
                    PATH = "/chiyu";
                }
                break;
        }

        // With prefix "boc", this fills "boc_notice_keyname_cn", "_tw" and "_en" from URL plus
        // "/dam/document/mbs/mobiletoken_terms_sc.html", "_tc.html" and "_en.html".
        downloadTermsPages(KEY_PREFIX, URL, PATH);
    }

    public void loadIdvAndFrpConfig() {
        // Only bank id "012" loads these bundled configs. The two parses sit in separate try
        // blocks, so a failure on the IDV file does not stop the FRP file; a failed parse skips
        // setting that value on the application.
        if("012".equals(AppConstants.domainCache)) {
            String idvConfig = FileUtil.readAssetText(this, "IDVConfig.json");
            try {
                this.idvConfig = JSON.parseObject(idvConfig, IDVConfig.class);
                getBaseApplication().setIdvConfig(this.idvConfig);
            } catch (Exception e) {

            }
            String frpConfig = FileUtil.readAssetText(this, "FRPConfig.json");
            try {
                this.frpConfig = JSON.parseObject(frpConfig, FRPConfig.class);
                getBaseApplication().setFrpConfig(this.frpConfig);
            } catch (Exception e) {

            }
        }
    }

    /**
     * 注册用于刷新FCM Token的回调
     */
    public void registerGcmCallback() {
        // A successful GCM registration triggers the device-token re-registration check; failures
        // are ignored.
        ServerApi.getInstance().registerGcmToken(this, new GcmTokenCallback() {
            @Override
            public void onSuccess() {
                registerTokenIfNeeded();
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Launch intents are sorted before any receiver or layout work. The paths that forward to
        // an existing screen and finish therefore return without registering the receiver or
        // creating a UUID.
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "onCreate():#0 loading");
        Intent intent = getIntent();

        if (intent != null) {
            if (getIntent().getExtras() != null) {
                Logger.debug(logTag, "onCreate():#1");
                // An "action" extra marks a notification launch, and its extras are stored on
                // AppEvent as a "push" event. If MainActivity is already in ActivityStack, it is
                // started instead of running the full loading flow.
                Object action = getIntent().getExtras().get("action");
                if (action != null) {
                    Logger.debug(logTag, "onCreate():#2");
                    AppEvent.getInstance().setType("push");
                    AppEvent.getInstance().setPushBundle(intent.getExtras());
                    if (ActivityStack.getInstance().hasActivityOfClass(MainActivity.class)) {
                        startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                        finish();
                        Logger.debug(logTag, "onCreate():#3");
                        return;
                    }
                }
            }

            // A VIEW intent with data is a deep link and is recorded on AppEvent. It is sent to an
            // existing ProvisionActivity first, else to an existing MainActivity. With neither in
            // the stack, loading continues normally with the event already recorded.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                String url = intent.getData().toString();
                String query = intent.getData().getQuery();

                Logger.debug(logTag, "Other call App -> url=" + url + "; data=" + query);

                AppEvent.getInstance().setType("other call app");
                AppEvent.getInstance().setData(intent.getData());

                if (ActivityStack.getInstance().hasActivityOfClass(ProvisionActivity.class)) {
                    startActivity(new Intent(LoadingActivity.this, ProvisionActivity.class));
                    finish();
                    return;
                } else if (ActivityStack.getInstance().hasActivityOfClass(MainActivity.class)) {
                    startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                    finish();
                    return;
                }
            }
        }

        // A launcher MAIN intent arriving when this activity is not the task root makes this
        // instance finish without loading.
        if (!isTaskRoot()) {
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    Logger.debug(logTag, "onCreate():#3 finish loading");
                    finish();
                    return;
                }
            }
        } else {
            Logger.debug(logTag, "onCreate():#4 isTaskRoot");
        }

        // 注册接收刷新Token的广播
        registerReceiver(tokenRefreshReceiver, new IntentFilter("brilalix_mainapp_notify_token_refresh"), "com.brilalix.com.custom.push.permission", null);
        receiverRegistered = true;

        ensureUuid();
        // The layout is set last, after every early-finish path has returned.
        setContentView(R.layout.activity_loading);
    }

    @Override
    protected void onDestroy() {
        // Unregistering is wrapped, so an exception from it cannot prevent super.onDestroy and the
        // animation stop below.
        try {
            if (receiverRegistered) {
                receiverRegistered = false;
                unregisterReceiver(tokenRefreshReceiver);
            }
        } catch (Exception e) {
        }

        super.onDestroy();
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(logTag, "onNewIntent():#1");

        // A deep link delivered to the running screen is recorded on AppEvent but, unlike in
        // onCreate, does not forward to another activity.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            String url = intent.getData().toString();
            String query = intent.getData().getQuery();

            Logger.debug(logTag, "Other call App -> url=" + url + "; data=" + query);

            AppEvent.getInstance().setType("other call app");
            AppEvent.getInstance().setData(intent.getData());
        }
    }

    /**
     * 刷新gcm token
     */
    public void refreshFcmToken() {
        // Compares the current FCM token with the stored "fcmToken". If nothing is stored,
        // "fcm_devicetoken_change" is set to "true", the token is stored, and the method returns.
        // If the token changed, the flag becomes "true", the new token is stored, and the previous
        // token is saved under "oldFcmToken". If the token is the same or absent, the flag is set
        // to "false".
        boolean isChanged = false;
        String oldToken = null;
        String tokenChanged = "fcm_devicetoken_change";
        String token = FirebaseInstanceId.getInstance().getToken();
        // 获取已保存的Token
        String currentToken = SharedPreferencesUtil.getPreference("fcmToken", String.class);

        // A null or empty token skips both branches, leaving only the flag reset at the end.
        if (!TextUtils.isEmpty(token)) {
            Logger.debug(MainActivity.class.getSimpleName(), "FCM token:" + token);
            if (TextUtils.isEmpty(currentToken)) {
                SharedPreferencesUtil.putPreference(tokenChanged, "true");

                //第一次安装时缓存FCMToken
                SharedPreferencesUtil.putPreference("fcmToken", token);
                return;
            } else if (!token.equals(currentToken)) {
                oldToken = "oldFcmToken";
                isChanged = true;

                SharedPreferencesUtil.putPreference(tokenChanged, "true");
                SharedPreferencesUtil.putPreference("fcmToken", token);
            }
        }

        // oldToken doubles as the preference key: "oldFcmToken" when the token changed, otherwise
        // the change-flag key itself, which is then written as "false".
        if (TextUtils.isEmpty(oldToken)) {
            oldToken = tokenChanged;
            isChanged = false;
        }

        // Token变化时保存旧Token，否则标记为未变化
        SharedPreferencesUtil.putPreference(oldToken, isChanged ? currentToken : "false");
    }

    /**
     * 如果有需要，重新注册Token
     */
    public void registerTokenIfNeeded() {
        // Does nothing once the activity is finishing, for example when the refresh broadcast
        // arrives after navigation has started.
        if (isFinishing()) {
            return;
        }
        // 如果满足以下条件之一则需要重新注册Token
        if (AppUtils.getInstance().isVersionChanged(this) || AppUtils.getInstance().isDeviceTokenChanged() || !AppUtils.getInstance().isTokenRegistered() ||
                AppUtils.getInstance().isFcmDeviceTokenChanged()) {
            // "token_register" is reset to "false" before the registration request is sent.
            SharedPreferencesUtil.putPreference("token_register", "false");
            ServerApi.getInstance().registerDeviceToken(this);
        }
    }

    /**
     * 查询搜索框关键字
     */
    public void loadSearchKeyWords() {
        // The keyword response is handled entirely by SearchKeyWordCallback; this override only
        // casts it and forwards it.
        ServerApi.getInstance().loadSearchKeywords(this, new SearchKeyWordCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleSearchKeyWords((SearchKeyWordBean) response);
            }

            private void handleSearchKeyWords(SearchKeyWordBean result) {
                super.onResponse(result);
            }
        });
    }

    /**
     * 查询开屏页面配置参数
     */
    public void loadIntroPage() {
        // For ids other than "012" the application's intro page is set to null. For "012", each
        // failure callback also sets it to null after the superclass has handled the failure.
        if ("012".equals(AppConstants.domainCache)) {
            ServerApi.getInstance().loadBbaGuide(this, new IntroPageCallback(this) {

                @Override
                public void onResponse(Object response) {
                    handleIntroPage((IntroPageBean) response);
                }

                private void handleIntroPage(IntroPageBean result) {
                    super.onResponse(result);
                    // The parsed page is stored on the application after the superclass has
                    // handled it.
                    getBaseApplication().setIntroPage(result);
                }

                @Override
                public void onNonConnectNet(Exception ex) {
                    super.onNonConnectNet(ex);
                    getBaseApplication().setIntroPage((IntroPageBean) null);
                }

                @Override
                public void onCertNonExist() {
                    super.onCertNonExist();
                    getBaseApplication().setIntroPage((IntroPageBean) null);
                }

                @Override
                public void onCertMatchFail(Exception ex) {
                    super.onCertMatchFail(ex);
                    getBaseApplication().setIntroPage((IntroPageBean) null);
                }

                @Override
                public void onError(Request request, Exception e) {
                    super.onError(request, e);
                    getBaseApplication().setIntroPage((IntroPageBean) null);
                }
            });
        } else {
            getBaseApplication().setIntroPage((IntroPageBean) null);
        }
    }

    /**
     * 查询全屏推广页面
     */
    public void loadFullScreenPromotion() {
        if ("012".equals(AppConstants.domainCache)) {
            // isPromotionShowDue decides whether promotions are fetched now. When they are due,
            // the display interval and the promotion are requested together; otherwise the
            // application's promotion is cleared. Ids other than "012" leave it untouched.
            boolean isNeedUpdateUUID = AppUtils.getInstance().isPromotionShowDue();
            if (isNeedUpdateUUID) {
                loadPromotionInterval(this);
                ServerApi.getInstance().loadFullScreenPromotion(this, new FullScreenPromotionCallback(this) {

                    @Override
                    public void onResponse(Object response) {
                        handleFullScreenPromotion((FullScreenPromotion) response);
                    }

                    private void handleFullScreenPromotion(FullScreenPromotion result) {
                        super.onResponse(result);
                        getBaseApplication().setFullScreenPromotion(result);
                    }

                    @Override
                    public void onNonConnectNet(Exception ex) {
                        super.onNonConnectNet(ex);
                        getBaseApplication().setFullScreenPromotion((FullScreenPromotion) null);
                    }

                    @Override
                    public void onCertNonExist() {
                        super.onCertNonExist();
                        getBaseApplication().setFullScreenPromotion((FullScreenPromotion) null);
                    }

                    @Override
                    public void onCertMatchFail(Exception ex) {
                        super.onCertMatchFail(ex);
                        getBaseApplication().setFullScreenPromotion((FullScreenPromotion) null);
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        super.onError(request, e);
                        // As in downloadHtml, onError clears the promotion only when isOtherError
                        // is set.
                        if (isOtherError) {
                            getBaseApplication().setFullScreenPromotion((FullScreenPromotion) null);
                        }
                    }
                });
            } else {
                getBaseApplication().setFullScreenPromotion((FullScreenPromotion) null);
            }
        }
    }

    /**
     * 请求加载消息处理
     */
    class LoadingHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep the activity reachable after it is gone.
         */
        private WeakReference<LoadingActivity> activityRef;
        /**
         * The counts live on the handler, which initData creates once per activity, so both start
         * at zero for each loading run.
         */
        private int requestNo = 0; //记录请求的次数
        private int responseNo = 0; //记录响应的次数

        public LoadingHandler(LoadingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 272 sets the expected count from msg.obj, an Integer. A count of 0 means
                // there is nothing to wait for, so navigation happens immediately.
                case 272:
                    requestNo = (int) msg.obj;
                    if (requestNo == 0) {
                        activityRef.get().navigateAfterLoading();
                    }
                    Logger.debug(logTag, "请求次数：--" + requestNo);
                    break;
                // Message 273 adds msg.obj to the response total and navigates when the total
                // equals the expected count. Example: after a 272 carrying 3, three 273 messages
                // carrying 1 give totals of 1, 2 and 3, and navigation happens on the third.
                case 273:
                    responseNo += (int) msg.obj;
                    if (requestNo == responseNo) {
                        activityRef.get().navigateAfterLoading();
                    }
                    Logger.debug(logTag, "返回次数：--" + responseNo);
                    break;
            }
        }
    }

}
