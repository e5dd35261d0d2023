/*
 * Wraps one WebView for a hosting activity and fragment: it configures settings, installs the page
 * and chrome clients, and sends every URL load through its own routing. loadUrl may first
 * pre-fetch a URL through NetworkRequester, then loadUrlInternal picks request headers by domain.
 * Navigations the page starts are caught: action-scheme URLs go to handleAppAction, callback-host
 * URLs go to JsBridge, and the rest are reloaded through loadUrlInternal. Load failures show a
 * retry dialog in provision mode and a localized asset error page otherwise. initWebSettings must
 * run before loading, and init data set through setInitParams is pushed to the page on the next
 * finished page.
 */
package com.brilalix.com.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.action.BaseAction;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.activity.ProvisionActivity;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.CheckCallForAction;
import com.brilalix.com.utils.DeviceUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.NetworkRequester;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.utils.StatusBarUtils;
import com.brilalix.com.utils.WebUtils;
import com.brilalix.com.utils.hybrid.HybridCallback;
import com.brilalix.com.utils.hybrid.JsBridge;
import com.brilalix.com.webbridge.BridgeBase;
import com.belnoro.chat.ChatSDKManager;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.sotp.util.LocaleUtil;
import com.telletro.boc.sotp.util.SotpNavigator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Also receives the outcome of CheckCallForAction once registerCheckCall hands it this instance;
 * onSuccess and onFailure both act only when the application reports a non-zero e-cheque action.
 */
public class WebViewManager implements CheckCallForAction.ActionListener {
    private static final String TAG = "a";
    /**
     * Host compared without regard to case in isCallbackUrl; requests and navigations to this host
     * are handed to JsBridge.dispatchUrl instead of being treated as pages.
     */
    private static final String CALLBACK_DOMAIN = "apps.callbackapps";

    /**
     * Loaded before the retry dialog and before the error page, so the failed content is cleared
     * first.
     */
    public static final String BLANK_URL = "about:blank";

    /**
     * While false, every initWebSettings call turns caching off and wipes the existing cache.
     */
    private boolean keepCache = false;

    private WebView webView;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Together with customView, this guards showCustomView against stacking a second fullscreen
     * view.
     */
    private boolean customViewShowing = false; //fullscreen video
    private boolean retrying;
    private BaseActivity activity;
    private BaseFragment fragment;
    private BaseAction action;
    private boolean provisionMode;
    private String sourceTag;

    /**
     * Stored by onShowFileChooser and held until a caller fetches it through
     * getFileChooserCallback.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    /**
     * Set by setInitParams and cleared in onPageFinished just before loadInitData runs, so each
     * setInitParams call pushes its data at most once.
     */
    private boolean pendingInitData = false;
    private String initParams;
    private ProvisionListener provisionListener;
    private ErrorListener errorListener;
    private FrameLayout fullScreenContainer;
    private ViewGroup webContainer;

    /**
     * Sampled once in the constructor; addFullScreenView sizes the fullscreen container from these
     * values, not from the current display.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private Pattern callbackPattern;
    private String currentUrl;
    /**
     * Sent as extra HTTP headers with banking-domain loads; it stays null until buildExtraParams
     * runs, and loadUrlInternal then loads without them.
     */
    private Map<String, String> extraParams;
    /**
     * Passed to JsBridge for every dispatched callback URL; an unknown action is answered to the
     * page through BridgeBase with the true flag and empty strings, and an exception is only
     * logged.
     */
    private HybridCallback actionCallback = new HybridCallback() {
        @Override
        public void actionNotFound(String action, String param) {
            if (webView != null) {
                BridgeBase.sendResultFromJson(webView, action, param, true, "", "");
            }
        }

        @Override
        public void errorMsg(Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    };

    public interface ProvisionListener {
        void onProvision();
    }

    /**
     * Notified at the start of showErrorPage, even when the WebView has already been destroyed.
     */
    public interface ErrorListener {
        void onError();
    }

    /**
     * With no fullscreen containers, showCustomView still records its state and rotates the screen
     * but places the video view nowhere.
     */
    public WebViewManager(BaseActivity activity, BaseFragment fragment, WebView webView, BaseAction action, String sourceTag) {
        this(activity, fragment, webView, null, null, action, false, sourceTag);
    }

    public WebViewManager(BaseActivity activity, BaseFragment fragment, WebView webView, BaseAction action, boolean provisionMode, String sourceTag) {
        this(activity, fragment, webView, null, null, action, provisionMode, sourceTag);
    }

    /**
     * Main constructor that the other two delegate to with null containers; screen width and
     * height are read here once, so later rotations leave them unchanged.
     */
    public WebViewManager(BaseActivity activity, BaseFragment fragment,
                          WebView webView,
                          FrameLayout fullScreenContainer, ViewGroup webContainer,
                          BaseAction action,
                          boolean provisionMode, String sourceTag) {
        this.activity = activity;
        this.fragment = fragment;
        this.webView = webView;
        this.fullScreenContainer = fullScreenContainer;
        this.webContainer = webContainer;
        this.action = action;
        this.provisionMode = provisionMode;
        this.sourceTag = sourceTag;

        screenWidth = DisplayUtils.getScreenWidth(activity);
        screenHeight = DisplayUtils.getScreenHeight(activity);
    }

    /**
     * Must run before any load: it also builds extraParams and installs both clients, and without
     * it taps on links would not be routed through this class.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebSettings() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setGeolocationEnabled(true);
        // Form data and passwords are not stored by the WebView.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        // Fixes page text at 100% regardless of the system font size; the font scale reaches the
        // page as a header or query parameter instead.
        settings.setTextZoom(100);
        //***** debug mode *****
        if ("dev".equals("prod") || "sit".equals("prod")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Exposes the CheckCallForAction bridge object to page scripts under the global name
        // CheckCallback.
        webView.addJavascriptInterface(CheckCallForAction.getInstance().getBridge(), "CheckCallback");
        // Disables the app cache, forces network loads and clears the cache, including disk files
        // because of the true argument.
        if (!keepCache) {
            settings.setAppCacheEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.clearCache(true);
        }
        // Falls back to a software layer only when the application says hardware acceleration is
        // unsupported; if the activity or application is missing, the default layer is kept.
        if (null != activity && null != activity.getBaseApplication()
            && !activity.getBaseApplication().isHardwareAccelerationSupported()) {
            Logger.debug(TAG, activity.getClass().getSimpleName() + " initWebViewSetting: close HardwareAccelerated");
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Cookies are enabled before the headers are built and before the clients that route loads
        // are installed.
        WebUtils.enableThirdPartyCookies(webView);
        buildExtraParams();
        setupWebViewClients();
    }

    private void setupWebViewClients() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.debug(TAG, "WebView:onReceivedError,errorCode:" + errorCode + "\ndescription:" + description + "\nfailingUrl:" + failingUrl);
                if (provisionMode) {
                    Logger.debug(TAG, "showProvisionRetry:#1");
                    showProvisionRetry();
                } else {
                    if (!TextUtils.isEmpty(failingUrl)) {
                        String[] values = failingUrl.split("\\?");
                        // A URL made only of "?" splits to an empty array, which this length check
                        // skips.
                        if (null != values && values.length != 0) {
                            String urlPrefix = values[0];
                            urlPrefix = urlPrefix.toLowerCase();
                            Logger.debug(TAG, "fail url endswith:" + urlPrefix);
                            if (urlPrefix.endsWith(".doabk") || urlPrefix.endsWith("/main17/index.jsp") || urlPrefix.endsWith(".doins")) {
                                showErrorPage();
                            }
                        }
                    }
                }

            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!provisionMode) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                } else {
                    Logger.debug(TAG, "WebView(after Android 6.0):onReceivedError," +
                            "errorCode:" + error.getErrorCode() +
                            "\ndescription:" + error.getDescription().toString() +
                            "\nfailingUrl:" + request.getUrl().toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.debug(TAG, "WebView:onPageFinished:" + url);

                if (provisionMode) {
                    ((ProvisionActivity) activity).onPageFinished(url);
                }
                if (null != fragment) {
                    if (url.equals("file:///android_asset/html/error_noreceived_en.html")
                        || url.equals("file:///android_asset/html/error_noreceived_zhs.html")
                        || url.equals("file:///android_asset/html/error_noreceived_zht.html")) {
                        // Removes the overlay so the error page itself can be seen.
                        fragment.getMainActivity().dismissOverlay();

                        // Sets the context only when none is set yet, so an existing one is kept.
                        if (FidoSdkHolder.getContext() == null) {
                            FidoSdkHolder.setContext(fragment.getMainActivity());
                        }
                        // Applies the stored default locale before the credential check below.
                        LocaleUtil.applyLocaleConfig(fragment.getMainActivity().getApplicationContext(), AppPreferences.getDefaultLocale());

                        // Without complete credentials the calculator and hyperlinks are removed,
                        // and MbkFragment also switches to the red status bar; with them, both are
                        // restored.
                        if (!SotpNavigator.hasCompleteCredentials(fragment.getMainActivity())) {
                            if (fragment instanceof MbkFragment) {
                                ((MbkFragment) fragment).calcDisappear();
                                ((MbkFragment) fragment).hyperlinkRemove();
                                ((MbkFragment) fragment).getMainActivity().setRedStatusBar();
                            } else if (fragment instanceof MbaFragment) {
                                ((MbaFragment) fragment).hideCalculator();
                                ((MbaFragment) fragment).removeHyperlinks();
                            }
                        } else {
                            if (fragment instanceof MbkFragment) {
                                ((MbkFragment) fragment).calcShow();
                                ((MbkFragment) fragment).hyperlinkAdd();
                            } else if (fragment instanceof MbaFragment) {
                                ((MbaFragment) fragment).showCalculator();
                                ((MbaFragment) fragment).addHyperlinks();
                            }
                        }
                    }

                    // Consumed on the first finished page after setInitParams, whatever that
                    // page's URL is.
                    if (pendingInitData) {
                        pendingInitData = false;
                        loadInitData(initParams);
                    }
                }

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final String webUrl = req.getUrl().toString();
                    Logger.debug(TAG, "shouldInterceptRequest: url->" + webUrl);
                    if (isCallbackUrl(webUrl)) {
                        JsBridge.getInstance().dispatchUrl(webUrl, action, actionCallback, sourceTag);
                    }
                    changeOrientationByUrl(webUrl);
                    if (AppConstants.LOCAL_RESOURCE_ENABLED) {
                        WebResourceResponse resp = WebUtils.interceptRequest(webUrl);
                        if (null != resp) {
                            return resp;
                        }
                    }
                }
                Logger.debug(TAG, "getWebResourceResponse online: url->" + req.getUrl().toString());
                return super.shouldInterceptRequest(view, req);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug(TAG, "shouldOverrideUrlLoading: url->" + url);
                if (WebUtils.openExternalLink(activity, url)) {
                    return true;
                }
                // The prefixes are compared in lower case, so ABKACTION: matches as well.
                if (url.toLowerCase().startsWith("abkAction:".toLowerCase()) || url.toLowerCase().startsWith("mbaAction:".toLowerCase())
                    || url.toLowerCase().startsWith("appAction:".toLowerCase())) {
                    handleAppAction(url);
                } else {
                    if (fragment != null && fragment instanceof MbaFragment) {
                        // getQueryParameter throws on non-hierarchical URIs such as mailto:, and
                        // the catch logs this and falls through to the normal handling.
                        try {
                            Uri parse = Uri.parse(url);
                            String param = parse.getQueryParameter("actionName");
                            if (param != null) {
                                // Example: actionName=showContentById('DATAPOLICY') contains both
                                // substrings and opens the data-policy content.
                                if (param.contains("showContentById") && param.contains("DATAPOLICY")) {
                                    ((MbaFragment) fragment).showContentById("DATAPOLICY");
                                    return true;
                                } else if (param.equalsIgnoreCase("navigateBack")) {
                                    ((MbaFragment) fragment).finishPage();
                                    return true;
                                } else if (param.contains("goToFunction")) {
                                    String menuId = parse.getQueryParameter("menuId");
                                    if ("HOME".equals(menuId)) {
                                        ((MbaFragment) fragment).getMainActivity().navigateTo("MBK");
                                        return true;
                                    }

                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, Log.getStackTraceString(e));
                        }
                    }
                    if (isCallbackUrl(url)) {
                        JsBridge.getInstance().dispatchUrl(url, action, actionCallback, sourceTag);
                        return true;
                    }
                    // Any other URL, including plain http and https links, is loaded here in place
                    // of the default navigation.
                    loadUrlInternal(url, false);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.debug(TAG, "WebView:onPageStarted:" + url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Logger.debug(TAG, "WebView--progress1:" + newProgress);
            }

            /**
             * 打开h5中<input type="file"文件
             * @param webView
             * @param valueCallback
             * @param fileChooserParams
             * @return true:web调用后，不调用系统默认的交互控件
             */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                // Requires a non-null fragment. Returning true commits the app to invoking this
                // callback later, with null to cancel, or the page cannot open a chooser again.
                fileChooserCallback = valueCallback;
                Intent intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                fragment.startActivityForResult(intent, 4864);
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Logs each console message with its line number and source so page errors appear
                // in the app log.
                Logger.debug(WebViewManager.class.getName(), "message: " + consoleMessage.message() + "\n\n" + "lineNumber: " + consoleMessage.lineNumber() + "\n\n" + "sourceId: " + consoleMessage.sourceId());//打印调试信息
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    // 根据url切换横竖屏
    public void changeOrientationByUrl(String url) {
        // Acts only for an MbkFragment on a phone. Because it is also called for every
        // sub-resource, a script or image URL containing quote_chart.php forces landscape and one
        // containing quote.php forces portrait; other URLs leave the orientation unchanged.
        if (fragment != null && fragment instanceof MbkFragment) {
            if (!DeviceUtils.isTablet(fragment.getContext())) {
                if (url.contains("quote_chart.php")) {
                    Logger.debug(TAG, "change landscape screen: " + url);
                    ((MbkFragment) fragment).getMainActivity()
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (url.contains("quote.php")) {
                    Logger.debug(TAG, "change portrait screen: " + url);
                    ((MbkFragment) fragment).getMainActivity()
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    /**
     * If a view is already shown, the new one is refused by telling its callback it was hidden.
     * Otherwise the chat overlay is hidden, landscape is forced and the view is added; the view
     * and callback are kept so hideCustomView can undo each step.
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customViewShowing || customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        ChatSDKManager.hide();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        customViewShowing = true;

        addFullScreenView(view);
        this.customView = view;
        this.customViewCallback = callback;
    }

    /**
     * Values are read when this runs, so a token that changes later is only sent after this is
     * called again. isMobileApp carries the bank id and deviceView is T on tablets and M on
     * phones.
     */
    public void buildExtraParams() {
        extraParams = new HashMap<>();
        extraParams.put("isMobileApp", AppConstants.BANK_ID);
        extraParams.put("deviceView", DeviceUtils.isTablet(activity) ? "T" : "M");
        extraParams.put("aosVersion", "6.3.4");
        extraParams.put("deviceToken", AppUtils.getInstance().getDeviceToken(activity));
        extraParams.put("oldDeviceToken", AppUtils.getInstance().getOldDeviceToken(activity));
        extraParams.put("fcmToken", AppUtils.getInstance().getFcmToken(activity));
        extraParams.put("oldFcmToken", AppUtils.getInstance().getOldFcmToken(activity));
        extraParams.put("appId", "com.brilalix.com");
        extraParams.put("platform", "aos");
        extraParams.put("appIndex", "001");
        extraParams.put("uuid", AppUtils.getInstance().getUuid());
        extraParams.put("os_version", android.os.Build.VERSION.RELEASE);
        extraParams.put("deviceModel", android.os.Build.MODEL);
        extraParams.put("fontScale", String.valueOf(activity.getFontScale()));
        final String buildType = "prod";
        if ("prod".equals(buildType)) {
            extraParams.put("env", "");
        } else {
            String buildNum = "0";
            extraParams.put("env", buildType.toUpperCase() + ("1".equals(buildNum) ? " Preview-" : ("-")) +
                    activity.getString(R.string.BuildDate) + "-");
        }
    }


    /**
     * Sizes the container as landscape from the stored size. Example: a portrait reading of
     * 1080x2340 with an 80px status bar gives width 2340 and height 1080-80=1000; a landscape
     * reading of 2340x1080 gives the same 2340x1000. The web container is hidden so only the video
     * shows.
     */
    private void addFullScreenView(View view) {
        if (fullScreenContainer != null) {
            fullScreenContainer.addView(view);
            int screenHeight = this.screenHeight;
            int screenWidth = this.screenWidth;
            if (this.screenWidth < this.screenHeight) {
                screenWidth = this.screenHeight;
                screenHeight = this.screenWidth - StatusBarUtils.getStatusBarHeight(this.activity);
            } else {
                screenHeight = this.screenHeight - StatusBarUtils.getStatusBarHeight(this.activity);
            }
            ViewGroup.LayoutParams layoutParams = fullScreenContainer.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
            fullScreenContainer.setLayoutParams(layoutParams);
            fullScreenContainer.setVisibility(View.VISIBLE);
            fullScreenContainer.bringToFront();
        }
        if (webContainer != null) {
            webContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the web container to have layout params already; it is restored to fill its parent
     * and shown again.
     */
    private void removeFullScreenView(View view) {
        if (fullScreenContainer != null) {
            fullScreenContainer.removeView(view);
            fullScreenContainer.setVisibility(View.GONE);
        }
        if (webContainer != null) {
            ViewGroup.LayoutParams layoutParams = webContainer.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            webContainer.setLayoutParams(layoutParams);
            webContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a ProvisionActivity host, since Retry casts to it. The blank page goes in first so
     * the dialog does not sit over the failed content. Retry clears the language-switching flag
     * and switches again to the saved language; Cancel finishes the activity. Both buttons clear
     * retrying.
     */
    private void showProvisionRetry() {
        loadBlankPage();
        DialogUtils.showTwoButtonDialog(
                activity,
                LanguageUtil.getLocalizedString(activity, R.string.web_network_prompt),
                LanguageUtil.getLocalizedString(activity, R.string.common_retry),
                LanguageUtil.getLocalizedString(activity, R.string.common_cancel),
                new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        retrying = false;
                        Logger.debug(TAG, "showProvisionRetry-->#2:Retry");
                        ((ProvisionActivity) activity).setLanguageSwitching(false);
                        ((ProvisionActivity) activity).switchLanguage(LanguageUtil.getSavedLanguage(activity));
                    }
                },
                new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        Logger.debug(TAG, "showProvisionRetry-->#3:Cancel");
                        retrying = false;
                        activity.finish();
                    }
                }).show();
    }

    @Override
    public void onCanNotCall() {
    }

    /**
     * Flag 1 opens the receive menu and flag 2 the bill-payment menu through the page's
     * changeContentByMenu; any other non-zero flag sends an empty parameter.
     */
    @Override
    public void onSuccess() {
        Logger.debug(TAG, "loadJsAfterCheck");
        if (activity.getBaseApplication().getEChequeAction() != 0) {
            String menuParam = "";
            int flag = activity.getBaseApplication().getEChequeAction();
            if (1 == flag) {
                menuParam = "'echeque/receive/aos', {retryType:'N'}";
            } else if (2 == flag) {
                menuParam = "'echeque/billpayment/aos', {retryType:'N'}";
            }
            JsBridge.getInstance().callWithStringParam(webView, "changeContentByMenu", menuParam, actionCallback);
        }
    }

    /**
     * Rebuilds the main page URL and appends the menu as actionKey. Example: flag 2 gives
     * mainUrl&actionKey='echeque/billpayment/aos', {retryType:'N'}. The result goes through
     * loadUrl and its domain check; an unmatched non-zero flag loads the plain main URL.
     */
    @Override
    public void onFailure() {
        Logger.debug(TAG, "loadUrlAfterCheck");

        if (activity.getBaseApplication().getEChequeAction() != 0) {
            String currentUrl = ((BaseApplication) activity.getApplication()).buildMainPageUrl();
            int flag = activity.getBaseApplication().getEChequeAction();
            if (1 == flag) {
                currentUrl += "&actionKey='echeque/receive/aos', {retryType:'N'}";
            } else if (2 == flag) {
                currentUrl += "&actionKey='echeque/billpayment/aos', {retryType:'N'}";
            }

            loadUrl(currentUrl);
        }
    }

    // for register CheckCallback
    public void registerCheckCall() {
        // Pair with unregisterCheckCall, which receives the same WebView and listener.
        CheckCallForAction.getInstance().start(webView, this);
    }

    public void unregisterCheckCall() {
        CheckCallForAction.getInstance().unregister(webView, this);
    }

    /**
     * Afterwards the field is null, and only showErrorPage and the missing-action callback check
     * for this; loading and script methods must not be called after destruction.
     */
    public void destroyWebView() {
        if (null != webView) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * 加载java接口信息
     *
     * @param params java参数
     */
    public void loadInitData(String params) {
        // params must be non-null. Pairs without '=' are dropped, and a value holding '=' keeps
        // only its first piece: x=a=b becomes x -> a.
        String[] pairs = params.split("&");
        Map<String, String> param = new HashMap<>();
        for (int i = 0; i < pairs.length; i++) {
            String[] keyValue = pairs[i].split("=");
            if (keyValue.length > 1) {
                param.put(keyValue[0], keyValue[1]);
            }
        }

        // Example: on a phone with activityId=A1 and no numPreUser, the call starts
        // loadInitData('3', then uuid, OS version, user id, app version and bank id, then
        // 'A1',undefined,. Only the three values taken from params go through escapeJsString.
        String deviceType = DeviceUtils.isTablet(activity) ? "4" : "3";
        String uuid = AppUtils.getInstance().getUuid();
        String deviceVersion = android.os.Build.VERSION.RELEASE;
        //获取用户信息
        String userId = AppUtils.getInstance().getUserId(activity);

        String appVersion = AppUtils.getInstance().getVersionName(activity);
        String bankId = AppConstants.BANK_ID;

        String activityId = param.get("activityId");
        String numPreUser = param.get("numPreUser");
        String addressJsonStr = param.get("addressJsonStr");

        StringBuffer script = new StringBuffer();
        script.append("javascript:loadInitData(");
        script.append("'").append(deviceType).append("',");
        script.append("'").append(uuid).append("',");
        script.append("'").append(deviceVersion).append("',");
        script.append("'").append(userId).append("',");
        script.append("'").append(appVersion).append("',");
        script.append("'").append(bankId).append("',");
        if (!TextUtils.isEmpty(activityId)) {
            script.append("'").append(escapeJsString(activityId)).append("',");
        } else {
            script.append("undefined,");
        }
        if (!TextUtils.isEmpty(numPreUser)) {
            script.append("'").append(escapeJsString(numPreUser)).append("',");
        } else {
            script.append("undefined,");
        }
        // With no address value nothing is appended, so the argument list ends after the last
        // comma.
        if (!TextUtils.isEmpty(addressJsonStr)) {
            script.append("'").append(escapeJsString(addressJsonStr)).append("'");
        }
        script.append(")");

        evaluateJs(script.toString(), null);
    }

    public void loadUrl(final String url) {
        // Recorded before any check, so getCurrentUrl returns the requested URL even when the load
        // fails.
        currentUrl = url;
        boolean shouldCheckDomain = "prod".equals("uat") || "prod".equals("prod");
        // A URL that WebUtils reports as neither an already checked domain nor an http URL is
        // fetched first. Each callback does nothing once the activity is finishing; success loads
        // with isUrlChecked true, and network, certificate-missing and other errors show the retry
        // dialog or the error page.
        if (shouldCheckDomain && !WebUtils.isCheckedDomain(url) && !WebUtils.isHttpUrl(url)) {
            NetworkRequester.getInstance().fetchUrl(activity, url, new NetworkRequester.FetchCallback() {
                @Override
                public void onSuccess() {
                    if (null != activity && !activity.isFinishing()) {
                        loadUrlInternal(url, true);
                    }
                }

                @Override
                public void onNonConnectNet(Exception e) {
                    if (null != activity && !activity.isFinishing()) {
                        if (WebViewManager.this.provisionMode) {
                            showProvisionRetry();
                        } else {
                            showErrorPage();
                        }
                    }
                }

                @Override
                public void onCertMatchFail(Exception e) {
                    if (null != activity && !activity.isFinishing()) {
                        // A certificate mismatch shows the prompt and, for the main banking page
                        // in an MbkFragment, hides the loading view; no error page is loaded.
                        AppUtils.getInstance().showCertsFailedPrompt((Context) activity, (DialogUtils.ClickCallback) null);

                        if (fragment != null && fragment instanceof MbkFragment) {
                            if (!TextUtils.isEmpty(AppConstants.BANKING_DOMAIN) &&
                                    url.contains(AppConstants.BANKING_DOMAIN) && url.contains(fragment.getMainActivity().getBaseApplication().getBankingUrl())) {

                                //webview加载mba页面失败
                                ((MbkFragment) fragment).hideLoadingView();
                            }
                        }

                    }
                }

                @Override
                public void onCertNonExist() {
                    if (null != activity && !activity.isFinishing()) {
                        if (WebViewManager.this.provisionMode) {
                            showProvisionRetry();
                        } else {
                            showErrorPage();
                        }
                    }
                }

                @Override
                public void onError() {
                    if (null != activity && !activity.isFinishing()) {
                        if (WebViewManager.this.provisionMode) {
                            showProvisionRetry();
                        } else {
                            showErrorPage();
                        }
                    }
                }
            });
        } else {
            // URLs that skip the pre-fetch are still treated as checked, so they can arm the
            // MbkFragment timeout.
            loadUrlInternal(url, true);
        }
    }

    private void loadUrlInternal(String url, boolean isUrlChecked) {
        // The banking domain is tested first, so a URL containing both domains takes this branch
        // and gets extraParams as HTTP headers.
        if (!TextUtils.isEmpty(AppConstants.BANKING_DOMAIN) && url.contains(AppConstants.BANKING_DOMAIN)) {
            if (null != extraParams && !extraParams.isEmpty()) {
                webView.loadUrl(url, extraParams);
            } else {
                webView.loadUrl(url);
            }
            //webview加载mbk页面，超时处理
            if (fragment != null && isUrlChecked && fragment instanceof MbkFragment) {
                if (url.contains(fragment.getMainActivity().getBaseApplication().getBankingUrl())) {
                    Logger.debug(TAG, "loadUrlAndCheckDomain(): send timeout message");
                    ((MbkFragment) fragment).getMainHandler().sendEmptyMessageDelayed(276,
                            fragment.getMainActivity().getBaseApplication().getLoadAbkUrlTimeout());
                }
            }
        } else if (!TextUtils.isEmpty(AppConstants.MBA_DOMAIN) && url.contains(AppConstants.MBA_DOMAIN)) {
            // MBA pages get fontScale as a query parameter and the common server parameters as
            // headers.
            String font = String.valueOf(activity.getFontScale());
            url = WebUtils.appendQueryParam(url, "fontScale", font);
            webView.loadUrl(url, ServerApi.addCommonParams((Context) activity, (Map<String, String>) null));
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Each of the three prefixes is 10 characters long, so substring(10) leaves just the query
     * part. The abk and app branches split each pair at its first '=', keeping values like
     * data=a=b whole, while the mba branch drops everything after a second '='.
     */
    public void handleAppAction(String url) {
        String param = null;
        if (url.toLowerCase().startsWith("abkAction:".toLowerCase())) {
            param = url.substring(10, url.length());
            String[] pairs = param.split("&");
            Map<String, String> data = new HashMap<>();
            for (int j = 0; j < pairs.length; j++) {
                String[] keyValue = pairs[j].split("=", 2);
                if (keyValue.length > 1) {
                    data.put(keyValue[0], keyValue[1]);
                }
            }
            String key = data.get("key");
            String value = data.get("data");
            // An abk action without a key is ignored; the key, and the data when present, are
            // escaped before they are placed inside callAbkDotdo.
            if (TextUtils.isEmpty(key)) return;

            if (TextUtils.isEmpty(value)) {
                evaluateJs("javascript:callAbkDotdo('" + escapeJsString(key) + "')", null);
            } else {
                evaluateJs("javascript:callAbkDotdo('" + escapeJsString(key) + "','" + escapeJsString(value) + "')", null);
            }
        } else if (url.toLowerCase().startsWith("mbaAction:".toLowerCase())) {
            param = url.substring(10, url.length());
            String key;
            String[] pairs = param.split("&");
            Map<String, String> data = new HashMap<>();
            for (int j = 0; j < pairs.length; j++) {
                String[] keyValue = pairs[j].split("=");
                if (keyValue.length > 1) {
                    data.put(keyValue[0], keyValue[1]);
                }
            }
            key = data.get("key");
            if (TextUtils.isEmpty(key)) return;

            if ("promotionDetail".equals(key) || "activityDetail".equals(key)) {
                String loginUrl = AppConstants.MBA_DOMAIN;
                String bankId = "&bankId=" + AppConstants.BANK_ID;
                String lang = "";
                String language = LanguageUtil.getSavedLanguage(activity);
                switch (language) {
                    case "zh_CN"://简体
                        lang = "CN";
                        break;
                    case "zh_TW"://繁体
                        lang = "TW";
                        break;
                    case "en"://英文
                    // en and any unlisted language map to EN.
                    default:
                        lang = "EN";
                        break;
                }
                lang = "&lang=" + lang;
                String aosUrl = "https://" + loginUrl + "/main17/index.jsp?" + param + bankId + lang;
                EBanner item = new EBanner();
                item.setAosUrl(aosUrl);
                item.setType("3");
                Bundle bundle = new Bundle();
                bundle.putSerializable("ebanner.key", item);
                fragment.getMainActivity().showFragment("MBA", bundle);
            } else {
                //刷新banner
                EBanner item = new EBanner();
                // Other keys become a banner refresh, which is sent as JSON and handled only by an
                // MbkFragment.
                item.setId(key);
                item.setType("3");
                if (fragment != null && fragment instanceof MbkFragment) {
                    String json = null;
                    try {
                        json = JSONObject.toJSONString(item);
                    } catch (Exception e) {
                        //Not handle;
                    }
                    if (!TextUtils.isEmpty(json)) {
                        ((MbkFragment) fragment).handleBanner(json);
                    }
                }
            }
        } else {
            // Reached for the appAction: prefix, since shouldOverrideUrlLoading only sends the
            // three prefixes here.
            param = url.substring(10, url.length());
            String[] pairs = param.split("&");
            Map<String, String> data = new HashMap<>();
            for (int j = 0; j < pairs.length; j++) {
                String[] keyValue = pairs[j].split("=", 2);
                if (keyValue.length > 1) {
                    data.put(keyValue[0], keyValue[1]);
                }
            }

            String key = data.get("key");
            String value = data.get("data");
            // The keys are matched ignoring case; any other key does nothing.
            if ("NEARBYBRANCH".equalsIgnoreCase(key)) {
                EBanner item = new EBanner();
                item.setType("3");
                item.setId("NEARBYBRANCH");
                item.setContent(value);
                activity.getBaseApplication().checkAndShowBanner(activity, item);
            } else if ("COMMENTARY".equalsIgnoreCase(key)) {
                // COMMENTARY needs a MainActivity host. Without data it opens the review list,
                // first popping the fragment tag when the session flag is set; with data it stores
                // the value as the cache key and requests reviews only when a fragment is
                // attached, though loading is shown in both cases.
                if (TextUtils.isEmpty(value)) {
                    //打开market comentary list
                    ((MainActivity) activity).getLeftMenu().setRenewed(true);
                    if (((MainActivity) activity).isSessionFlag()) {
                        ((MainActivity) activity).popFragmentTag();
                    }
                    ((MainActivity) activity).navigateTo("MARKET_REVIEW_LIST");
                } else {
                    ((MainActivity) activity).showLoading();
                    MarketReviewCache.getInstance().setCacheKey(value);
                    if (fragment != null) {
                        ServerApi.getInstance().loadMarketReviews(activity, fragment.getHandler());
                    }
                }
            }
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void hideCustomView() {
        // Does nothing unless a view is actually showing. Tablets get their orientation back to
        // unspecified, while phones return to portrait. The state is reset before the view is
        // removed, and the WebView callback is told last.
        if (customViewShowing && customView != null) {
            ChatSDKManager.show();
            if (DeviceUtils.isTablet(activity)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            customViewShowing = false;
            removeFullScreenView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
        }
    }

    public void showErrorPage() {
        // The listener is told before the null check, so it fires even after destroyWebView.
        if (errorListener != null) {
            errorListener.onError();
        }
        if (null == webView) {
            return;
        }
        loadBlankPage();
        // These asset URLs are the ones onPageFinished matches; unknown languages fall back to
        // English.
        switch (LanguageUtil.getSavedLanguage(activity)) {
            case "en":
                webView.loadUrl("file:///android_asset/html/error_noreceived_en.html");
                break;
            case "zh_CN":
                webView.loadUrl("file:///android_asset/html/error_noreceived_zhs.html");
                break;
            case "zh_TW":
                webView.loadUrl("file:///android_asset/html/error_noreceived_zht.html");
                break;
            default:
                webView.loadUrl("file:///android_asset/html/error_noreceived_en.html");
                break;
        }
    }

    public void loadBlankPage() {
        webView.loadUrl(BLANK_URL);
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * 调用web页面javascript脚本.
     *
     * @param script     javascript脚本
     * @param resultCall 执行结果回调,可为null
     */
    public void evaluateJs(String script, ValueCallback<String> resultCall) {
        if (!TextUtils.isEmpty(script)) {
            if (!script.toLowerCase(Locale.ENGLISH).startsWith("javascript:")) {
                script = "javascript:" + script;
            }

            webView.evaluateJavascript(script, resultCall);
        }
    }

    private boolean isCallbackUrl(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(CALLBACK_DOMAIN);
    }

    public WebViewManager setupCallbackPattern() {
        callbackPattern = Pattern.compile(CALLBACK_DOMAIN, Pattern.CASE_INSENSITIVE);
        return this;
    }

    public void setRetrying(boolean retrying) {
        // Set by callers; both buttons of the provision retry dialog reset it to false.
        this.retrying = retrying;
    }

    public boolean isRetrying() {
        return retrying;
    }

    public ProvisionListener getProvisionListener() {
        return provisionListener;
    }

    public void setProvisionListener(ProvisionListener provisionListener) {
        this.provisionListener = provisionListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public ValueCallback<Uri[]> getFileChooserCallback() {
        return fileChooserCallback;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setInitParams(String initParams) {
        // Call before the page loads; the next onPageFinished with a fragment attached passes
        // these params to loadInitData.
        this.pendingInitData = true;
        this.initParams = initParams;
    }
}
