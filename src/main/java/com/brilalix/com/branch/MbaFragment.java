/*
 * Hosts a WebView page whose address and behaviour come from a banner record. initListeners reads
 * the banner, branch and URL parameters from the fragment arguments, and loadBanner builds and
 * loads the page URL according to the banner type. The page calls into MbaAction, and this
 * fragment serves those calls: it requests permissions, reads location, opens image pickers,
 * shares files and pictures, then reports back through MbaAction or by running JavaScript. Work
 * that needs a runtime permission is first stored in pending fields, so onGranted or
 * onActivityResult can finish it under the same request code. Event-bus messages and AppEvent data
 * let other screens inject script, close the page or remove it while the main activity is in
 * session, reset or overlay state.
 */
package com.brilalix.com.branch;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.action.MbaAction;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.bean.picedit.PicShareData;
import com.brilalix.com.bean.uploadimage.SelectImageBean;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.network.callback.MenuUrlListener;
import com.brilalix.com.network.callback.TokenListener;
import com.brilalix.com.task.PicShareTask;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DeviceUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.JsonParseUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.LocationUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.ShareUtil;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.utils.fileprovider.ImageSelector;
import com.brilalix.com.widget.WebViewManager;
import com.evnevo.Tools.encrypt.CallbackUriHelper;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Also serves as the click listener for the title bar's back icon and its frame, which setTitleBar
 * registers.
 */
public class MbaFragment extends BaseFragment implements View.OnClickListener {
    private boolean menuOpenBeforeOverlay = false;

    private static final String logTag = "l";

    private LinearLayout toolbarLayout;
    private WebView webView;
    private FrameLayout videoContainer;
    private LinearLayout mainLayout;
    private ImageView backImage;
    private WebViewManager webHelper;
    /**
     * Set from outside through setReady. handleAppEvent does nothing until it is true.
     */
    private boolean ready;
    /**
     * Extra query text that type "3" loads append after a '&'. It comes from the banner first, and
     * is overridden by the "urlparams.key" argument when a branch was selected.
     */
    private String urlParams;
    /**
     * The selected branch, read from the "branch_selected.key" argument in initListeners and again
     * each time the fragment is shown.
     */
    private BranchData branch;
    private EBanner banner;
    /**
     * The last request given to sharePicture, kept so a grant under code 4354 can replay it. A
     * finished local share resets it to empty.
     */
    private String pendingShareData = "";
    /**
     * Set through setToken and echoed in every coordinate map sent back to the page.
     */
    private String token = "";
    private Location location;
    /**
     * A URL waiting for a branch choice. When the fragment is shown again with a branch, the URL
     * is loaded with the branch code appended, and it is reset to empty in either case.
     */
    private String pendingUrl = "";
    /**
     * Created in initView and set to null in onDestroy. onHiddenChanged checks it before calling
     * it.
     */
    private MbaAction mbaAction;
    /**
     * Raw select-file request from the page. Every select-file result echoes it back, including
     * the cancel and error replies.
     */
    private String selectedImage = ""; // 選中相片的屬性
    private String pendingPath; // 首次申請權限後調用下載分享文件的路徑
    private String pendingName;// 首次申請權限後調用下載分享文件的名稱
    private String pendingType;// 首次申請權限後調用下載分享文件的類型
    /**
     * Image fetched by downloadPromoImage and handed to PicShareTask. It is null when the download
     * failed or did not decode, and a finished local share resets it.
     */
    private Bitmap shareBitmap = null;
    private boolean pendingReturn = false;
    private String branchBackId = "";
    /**
     * When set, type "3" loads build their address from buildMbaUrl instead of the banner's own
     * Android URL.
     */
    private String goBackParams;
     /**
      * Joins the banner's Android URL with device query parameters: bundle id, isMobile flag,
      * model, "AOS" plus OS release, and app version. The banner content and "&" plus back id
      * follow. Every added parameter starts with '&', so the Android URL must already carry a
      * query. With an empty Android URL, only the content and back-id parts are added, so the
      * result may be empty.
      */
     private String buildUrl(EBanner eBanner) {
        String url = "";
        if (!TextUtils.isEmpty(eBanner.getAosUrl())) {
            url = eBanner.getAosUrl() + "&bundleId=com.bank.com";
            if (DeviceUtils.isTablet(getContext())) {
                url += "&isMobile=N";
            } else {
                url += "&isMobile=Y";
            }
            url += "&deviceModel=" + Build.MODEL + "&deviceVersion=" + "AOS " + Build.VERSION.RELEASE + "&appVersion="
                    + "6.3.4";
        }
        // The content is appended with no separator, so it must bring its own '&' if it holds
        // parameters.
        if (!TextUtils.isEmpty(eBanner.getContent())) {
            url += eBanner.getContent();
        }
        // The back id is added as a raw "key=value" fragment after a '&'. For example, "b=2" adds
        // "&b=2".
        if (!TextUtils.isEmpty(eBanner.getBackId()))  {
            url += "&" + eBanner.getBackId();
        }
        return url;
    }

    /**
     * Returns null for null or empty text. Otherwise it prefixes "javascript:" unless the text
     * already starts with it in any letter case. For example, "showLoading()" becomes
     * "javascript:showLoading()", while "JavaScript:f()" is returned unchanged.
     */
    private String toJavascript(String javascript) {
        if (javascript != null && !"".equals(javascript)) {
            // Lower-casing with Locale.ENGLISH keeps the check independent of the device locale.
            // Under Turkish rules, for example, the 'I' in an upper-case prefix would not fold to
            // a plain 'i'.
            String lowerCase = javascript.toLowerCase(Locale.ENGLISH);
            String script = lowerCase.startsWith("javascript:") ? "" : "javascript:";
            return script + javascript;
        } else {
            return null;
        }
    }

    public MbaAction getMbaAction() {
        return this.mbaAction;
    }

    public String getSelectedImage() {
        return this.selectedImage;
    }

    public void closePage() {
        finishPage();
    }

    /**
     * Pops this fragment through the main activity. The back button, the leave dialog and
     * closePage all end here.
     */
    public void finishPage() {
        getMainActivity().goBackFragment(true);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Acts only after the page has been marked ready. It consumes the shared AppEvent: a "show
     * last fragment and finish" type pops this fragment, and any non-empty type is then cleared so
     * it is handled only once.
     */
    public void handleAppEvent() {
        if (ready)  {
            String type = AppEvent.getInstance().getType();
            Logger.debug(logTag, "isReady == true");
            if (!TextUtils.isEmpty(type))  {
                switch (type)  {
                    case "show last fragment and finish":
                        getMainActivity().goBackFragment(true);
                        break;
                }
                AppEvent.getInstance().clearData();
            }
            // Separately from the event, a session, reset or overlay state on the main activity
            // removes this fragment and broadcasts the finish-js key to observers.
            if (getMainActivity().isSessionFlag() || getMainActivity().isResetTagFlag() || getMainActivity().isOverlayShown()) {
                getMainActivity().removeFragment(this);
                EventBus.getInstance().notifyObservers(new EventMessage("key_call_button_action_finish_js", ""));
            }
        }
    }

    public boolean isPendingReturn() {
        return pendingReturn;
    }

    @Override
    public void onDenied(int requestCode, List<String> permissions) {
        super.onDenied(requestCode, permissions);
        // A denial reads no position here. Location codes report state "00" with empty
        // coordinates, and image codes report the same "96" status that is sent when a selection
        // is cancelled.
        switch (requestCode) {
            // 定位權限
            case 4097:
            case 4098:
                HashMap paramMap = new HashMap<String, String>();
                paramMap.put("state", "00");
                paramMap.put("errorMessage", "");
                paramMap.put("token", this.token);
                paramMap.put("longitude", "");
                paramMap.put("latitude", "");
                this.mbaAction.returnCoordinate(paramMap);
                break;
            // 選圖權限
            case 4357:
            case 4611:
                this.mbaAction.returnSelectFileResult(this.webView, "96", "", "", "", "", "", this.selectedImage, "");
                break;
            default:
                break;
        }
    }

    /**
     * Reads the channel argument and passes it to WebViewManager. A missing or empty channel falls
     * back to "MBA".
     */
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        String channel = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            channel = bundle.getString("channel");
        }
        if (TextUtils.isEmpty(channel)) {
            channel = "MBA";
        }
        toolbarLayout = view.findViewById(R.id.layoutToolbar);
        webView = view.findViewById(R.id.wvMBA);
        videoContainer = view.findViewById(R.id.flVideo);
        mainLayout = view.findViewById(R.id.lltMain);
        // MbaAction is created before WebViewManager because the manager receives it as the page
        // bridge.
        mbaAction = new MbaAction(this);
        webHelper = new WebViewManager(getMainActivity(), this, webView, videoContainer, mainLayout, mbaAction,
                false, channel);
        // Callback pattern setup runs before the web settings are applied, as a single chain on
        // the new manager.
        webHelper.setupCallbackPattern().initWebSettings();
        // The activity's loading view is hidden only when no session, reset or overlay state is
        // active. Otherwise it is left as it is.
        if (!getMainActivity().isSessionFlag() && !getMainActivity().isResetTagFlag()
                && !getMainActivity().isOverlayShown()) {
            getMainActivity().hideLoading();
        }
        // The shared loaded flag is cleared on creation and again in onHiddenChanged whenever the
        // fragment is shown.
        AppConstants.isLoadedFlag = false;
        restoreCurrentFnId();
    }

    /**
     * Replaces only the reference this fragment uses for getWebView, onClick and MbaAction
     * results. The WebView held inside webHelper is not changed.
     */
    public void setWebView(WebView wv) {
        webView = wv;
    }

    /**
     * Chooses how to load by banner type. Types "0" and "4" load the Android URL as is, with pinch
     * zoom and no zoom buttons, and return early when it is empty. Type "3" builds a parameterised
     * URL. "ebanner_from_leftmenu" loads the buildUrl result. Any other type loads nothing.
     */
    public void loadBanner(EBanner bannerNew) {
        switch (bannerNew.getType())  {
            case "0":
                if (TextUtils.isEmpty(bannerNew.getAosUrl())) {
                    return;
                } else {
                    WebSettings settings = webHelper.getWebView().getSettings();
                    // 可縮放功能
                    settings.setBuiltInZoomControls(true);
                    // 不顯示縮放controller
                    settings.setDisplayZoomControls(false);
                    webHelper.loadUrl(bannerNew.getAosUrl());
                    // Only type "0" hands its JS params to the page as init params, and only when
                    // the JS method is "loadInitData".
                    if ("loadInitData".equals(bannerNew.getJsMethod())) {
                        webHelper.setInitParams(bannerNew.getJsParams());
                    }
                }
                break;
            case "3":
                Logger.debug(logTag, buildUrl(bannerNew));
                String url = buildUrl(bannerNew);
                // Branch codes and urlParams come after the common parameters. Example:
                // "...&appVersion=6.3.4&branchCode=B&regionId=R&districtId=D&x=1".
                if (branch != null) {
                    url += "&branchCode=" + branch.getBocbranchid() + "&regionId=" + branch.getRegionId() + "&districtId=" + branch.getDistrictId();
                }
                if (this.urlParams != null) {
                    url += "&" + this.urlParams;
                }
                // goBackParams takes priority. The banner's Android URL is replaced with a
                // buildMbaUrl address and the URL is rebuilt from it, so the branch codes and
                // urlParams added above are not part of the result. The banner object itself is
                // changed, and reload calls this again with the same banner.
                if (!TextUtils.isEmpty(goBackParams)) {
                    bannerNew.setAosUrl(buildMbaUrl(goBackParams));
                    url = buildUrl(bannerNew);
                }


                webHelper.loadUrl(url);
                break;
            case "4":
                if (TextUtils.isEmpty(bannerNew.getAosUrl())) {
                    return;
                }
                WebSettings settings = webHelper.getWebView().getSettings();
                // 可縮放功能
                settings.setBuiltInZoomControls(true);
                // 不顯示縮放controller
                settings.setDisplayZoomControls(false);
                webHelper.loadUrl(bannerNew.getAosUrl());
                break;
            case "ebanner_from_leftmenu":
                webHelper.loadUrl(buildUrl(bannerNew));
                break;

        }
    }

    /**
     * Handles event-bus messages by key and ignores null payloads. The left-menu key restores the
     * current function id and then falls through, so its value runs as script like the in-page
     * key.
     */
    @Override
    public void update(Subject subject, Object arg) {
        super.update(subject, arg);
        if (arg == null)  {
            return;
        }
        String url = "";
        EventMessage message = (EventMessage) arg;
        switch (message.getKey()) {
            case "key_call_load_mba_js_from_leftmenu":
                restoreCurrentFnId();
            case "key_call_load_mba_js_in_mba":
                String json = message.getValue();
                runJavascript(json);
                break;
            case "key_load_fio_js_in_mba":
                url = message.getValue();
                // An empty value stops here. runJavascript would also drop it.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                runJavascript(url);
                break;
            case "key_call_handle_scan_refNo_result":
                // Passes a scanned reference number to the page through the bridge, using this
                // fragment's WebView reference.
                mbaAction.returnScanResult(webView, message.getValue());
                break;
            case "key_video_exit_fullscreen_MODE":
                // Leaving fullscreen video hides the custom view that webHelper placed in the
                // video container.
                if (webHelper != null)  {
                    webHelper.hideCustomView();
                }
                break;
        }
    }

    /**
     * Runs the script through the given manager. A null callback means the result is discarded.
     */
    public void evaluateWithCallback(WebViewManager wh, String url, ValueCallback<String> valueCallback) {
        wh.evaluateJs(url, valueCallback);
    }

    /**
     * With write-storage permission the file is shared at once. Otherwise path, name and type are
     * stored and the permission is requested under code 4100. onGranted or onActivityResult for
     * 4100 then shares the stored file and clears the fields, and pendingType acts as the marker
     * that a share is waiting.
     */
    public void downloadFile(String path, String fileName, String mimeType) {
        if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
            AppUtils.getInstance().shareFile(this, path, fileName, mimeType);
        } else {
            pendingPath = path;
            pendingName = fileName;
            pendingType = mimeType;
            PermissionHelper.requestPermissionWithDialog(this, LanguageUtil.getLocalizedString(getContext(), R.string.request_storage_title),
                    LanguageUtil.getLocalizedString(getContext(), R.string.request_storage), Permissions.WRITE_EXTERNAL_STORAGE, 4100, this);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mba;
    }

    /**
     * Resumes the action behind each code. The location codes re-run requestLocation, which now
     * finds the permission. 4100 shares the stored file, 4354 replays the stored share request,
     * and 4357 and 4611 open the photo and camera pickers.
     */
    @Override
    public void onGranted(int requestCode, List<String> grantedPermissions) {
        super.onGranted(requestCode, grantedPermissions);
        switch (requestCode)  {
            case 4097:
            case 4098:
                requestLocation();
                break;
            case 4100:
                // An empty type means nothing is waiting, so a repeated grant does not share
                // twice.
                if (!TextUtils.isEmpty(pendingType)) {
                    AppUtils.getInstance().shareFile(MbaFragment.this, pendingPath, pendingName, pendingType);
                    pendingPath = null;
                    pendingName = null;
                    pendingType = null;
                }
                break;
            case 4354:
                sharePicture(pendingShareData);
                break;
            case 4357:
                getMainActivity().openFilePicker("photo");
                break;
            case 4611:
                getMainActivity().openFilePicker("camera");
                break;
        }
    }

    /**
     * Dispatches a banner by type. "1" asks before opening its URL outside the app, and "2" asks
     * before launching another app. "0" and "4" open a new MBA fragment with the banner as
     * argument. "3" shows the nearby-branch view or refreshes the menu URL before opening one.
     * Other types do nothing.
     */
    public void onBannerClick(final EBanner banner) {
        Bundle bundle;
        switch (banner.getType()) {
            case "1":
                // Uses the no-title question when the title is empty, and otherwise formats the
                // title into the question.
                final String msg = TextUtils.isEmpty(banner.getTitle())?
                        LanguageUtil.getLocalizedString(getContext(), R.string.open_in_a_new_browser_question_no_title) :
                        String.format(LanguageUtil.getLocalizedString(getContext(), R.string.open_in_a_new_browser_question), banner.getTitle())
                        ;
                Dialog dialog = DialogUtils.showTwoButtonDialog(getContext(), msg, LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                        LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel), new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                if (!TextUtils.isEmpty(banner.getAosUrl())) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        String urlStr = URLDecoder.decode(banner.getAosUrl(), "UTF-8");
                                        Uri uri = Uri.parse(urlStr);
                                        intent.setData(uri);
                                        MbaFragment.this.getMainActivity().startActivity(intent);
                                    } catch (Exception e) {}
                                }
                            }
                        }, null);
                dialog.show();
                break;
            case "2":
                // App call App
                String appMessage = String.format(LanguageUtil.getLocalizedString(getContext(), R.string.leave_app_to_app), banner.getTitle());
                Dialog dialogTwoBtn = DialogUtils.showTwoButtonDialog(getContext(), appMessage, LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                        LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel), new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                String packageName = banner.getAosUrl();
                                if (packageName == null)  {
                                    Logger.debug(logTag, "App Call App:urlStr cannot be null");
                                } else {
                                    // 判斷packageName對應的應用是否安裝
                                    String[] packageNameList = packageName.split("\\|");
                                    packageName = packageNameList[0];
                                    if (ShareUtil.isAppInstalled(getMainActivity().getApplicationContext(),
                                            packageName)) {

                                        // For the two known ids, the callback URI is picked by the
                                        // AppConstants.domainCache value ("012" or "039"). Any
                                        // other value leaves it empty.
                                        if ("NEWMORTGAGE".equals(banner.getId())) {
                                            String callBackUrl = "";
                                            if ("012".equals(AppConstants.domainCache)) {
                                                callBackUrl = "bankmortgage://callback/launch?source=bank%26callback_url=bank%3a%2f%2fcallback%2flaunch";
                                            } else if ("039".equals(AppConstants.domainCache)) {
                                                callBackUrl = "partnermortgage://callback/launch?source=partner%26callback_url=partner%3a%2f%2fcallback%2flaunch";
                                            }
                                            Intent intent = new Intent();
                                            // The callback URI goes through
                                            // CallbackUriHelper.buildEncryptedUri before launch.
                                            // The intent starts only if some activity resolves it;
                                            // otherwise the click ends with nothing shown.
                                            intent.setData(CallbackUriHelper.buildEncryptedUri(Uri.parse(callBackUrl)));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                                            if (getMainActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                                getMainActivity().startActivity(intent);
                                            } else {
                                                return;
                                            }
                                        } else if ("NEWPERSONALLOAN".equals(banner.getId())) {
                                            String callBackUrl = "";
                                            if ("012".equals(AppConstants.domainCache)) {
                                                callBackUrl = "com.bank.ploan://callback/launch?source=bank%26callback_url=bank%3a%2f%2fcallback%2flaunch";
                                            } else if ("039".equals(AppConstants.domainCache)) {
                                                callBackUrl = "com.bank.ploan://callback/launch?source=partner%26callback_url=partner%3a%2f%2fcallback%2flaunch";
                                            }

                                            Intent intent = new Intent();
                                            intent.setData(CallbackUriHelper.buildEncryptedUri(Uri.parse(callBackUrl)));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                                            if (getMainActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                                getMainActivity().startActivity(intent);
                                            } else {
                                                return;
                                            }
                                        } else if("ELECTRONICWALLET".equals(banner.getId())){
                                            // The wallet id starts the package's own launch intent
                                            // instead of a callback URI.
                                            Intent intent = getMainActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                                            getMainActivity().startActivity(intent);
                                        }else{
                                            if(packageNameList != null && packageNameList.length >= 3){
                                                String callBackUrl = packageNameList[2] + "callback/launch?source=bank%26callback_url=bank%3a%2f%2fcallback%2flaunch";
                                                Intent intent = new Intent();
                                                intent.setData(CallbackUriHelper.buildEncryptedUri(Uri.parse(callBackUrl)));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                                                if (getMainActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                                    getMainActivity().startActivity(intent);
                                                } else {
                                                    return;
                                                }
                                            }else{
                                                return;
                                            }
                                        }

                                    } else if (packageNameList.length > 1)  {
                                        Uri uri = Uri.parse(packageNameList[1]);
                                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                                        MbaFragment.this.getMainActivity().startActivity(viewIntent);
                                    }
                                }
                            }
                        }, null);
                dialogTwoBtn.show();
                break;
            case "0":
                bundle = new Bundle();
                bundle.putSerializable("ebanner.key", banner);
                getMainActivity().showFragment("MBA", bundle);
                break;
            case "3":
                // A type "3" banner with a null id does nothing.
                if (banner.getId() != null) {
                    // The id is matched without regard to case.
                    if ("NEARBYBRANCH".equalsIgnoreCase(banner.getId())) {
                        // 打开附近分行
                        getMainActivity().getBaseApplication().checkAndShowBanner(getMainActivity(), banner);
                    } else {
                        // The page's own loading indicator shows while the menu URL is fetched,
                        // and every callback hides it before acting.
                        showPageLoading();
                        AppUtils.getInstance().fetchMenuUrl(getContext(), getMainActivity().getBaseApplication().getMenuUrl(), banner, new MenuUrlListener() {
                            @Override
                            public void onStart() {
                                hidePageLoading();
                                AppUtils.getInstance().showNetworkPrompt(getContext(), null);
                            }

                            @Override
                            public void onSuccess(MenuUrl menuUrl) {
                                hidePageLoading();
                                // The fetched menu URL is stored on the application before the new
                                // fragment opens with the same banner.
                                getMainActivity().getBaseApplication().setMenuUrl(menuUrl);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("ebanner.key", banner);
                                getMainActivity().showFragment("MBA", bundle);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                hidePageLoading();
                                AppUtils.getInstance().showCertsFailedPrompt(getContext(), null);
                            }

                            @Override
                            public void onFinish() {
                                hidePageLoading();
                                // This callback routes to the "NOTFOUNDID" destination.
                                getMainActivity().navigateTo("NOTFOUNDID");
                            }
                        });
                    }
                }
                break;
            case "4":
                bundle = new Bundle();
                bundle.putSerializable("ebanner.key", banner);
                getMainActivity().showFragment("MBA", bundle);
                break;
        }
    }

    /**
     * Reads the arguments: the banner and its URL params, then the branch, back id and an
     * overriding urlparams value, but only when a branch is present. goBackParams comes from the
     * banner. With a banner, the title bar shows only for "Y" and the banner loads if it has a
     * type. Without a banner the page stays empty.
     */
    @Override
    public void initListeners() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.banner = (EBanner)bundle.getSerializable("ebanner.key");
            if (this.banner != null && this.banner.getURLParams() != null)  {
                this.urlParams = this.banner.getURLParams();
            }
            // The branch block runs after the banner block, so its "urlparams.key" value replaces
            // the banner's URL params.
            if (bundle.get("branch_selected.key") != null)  {
                this.branch = (BranchData)bundle.get("branch_selected.key");
                this.branchBackId = bundle.getString("branch_back_id.key");
                if (bundle.getString("urlparams.key") != null) {
                    this.urlParams = bundle.getString("urlparams.key");
                }
            }
            if (this.banner != null && this.banner.getGoBackParams() != null) {
                this.goBackParams = this.banner.getGoBackParams();
            }
        }
        if (this.banner != null)  {
            if ("Y".equals(this.banner.getShowTitleBar())) {
                setTitleBar(banner.getTitle());
            } else {
                toolbarLayout.setVisibility(View.GONE);
            }
            // 加載banner
            if (this.banner.getType() != null)  {
                loadBanner(this.banner);
            }
        }
    }

    /**
     * Shows the toolbar with the title, using empty text for null, and sends clicks on both the
     * back icon and its frame to onClick. The views come from rootView, so this must run after the
     * view exists.
     */
    public void setTitleBar(String title) {
        toolbarLayout.setVisibility(View.VISIBLE);
        AppCompatTextView tvTitle = rootView.findViewById(R.id.tvTitle);
        FrameLayout flBack = rootView.findViewById(R.id.flBack);
        if (title == null) {
            title = "";
        }
        tvTitle.setText(title);
        backImage = rootView.findViewById(R.id.ivBack);
        backImage.setOnClickListener(this);
        flBack.setOnClickListener(this);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void initData() {
        // On a page load error the title bar is shown with the banner title, even when the banner
        // had hidden it. In session, reset or overlay state the fragment also removes itself and
        // broadcasts the finish key, as handleAppEvent does.
        webHelper.setErrorListener(new WebViewManager.ErrorListener() {
            @Override
            public void onError() {
                String title = TextUtils.isEmpty(banner.getTitle()) ? "" : banner.getTitle();
                setTitleBar(title);
                if (getMainActivity().isSessionFlag() || getMainActivity().isResetTagFlag() || getMainActivity().isOverlayShown()) {
                    getMainActivity().removeFragment(MbaFragment.this);
                    EventBus.getInstance().notifyObservers(new EventMessage("key_call_button_action_finish_js", ""));
                }
            }
        });
    }

    /**
     * Parse errors are ignored. A null result or a banner without a type is dropped; any other
     * banner is dispatched as a click.
     */
    public void handleBannerJson(String json)  {
        EBanner banner = null;
        try {
            banner = JsonParseUtil.parseJson(json, EBanner.class);
        } catch (Exception e)  {}
        if (banner != null && banner.getType() != null)  {
            onBannerClick(banner);
        }
    }

    public void setPendingReturn(boolean pendingReturn) {
        this.pendingReturn = pendingReturn;
    }

    /**
     * Stores the request first so a grant under code 4354 can replay it. Non-local share types run
     * PicShareTask with no callback. "local" runs it with a callback that clears the stored
     * request and bitmap and shows a success or failure toast. Parse errors show the failure
     * toast.
     */
    public void sharePicture(String shareParam) {
        if (!TextUtils.isEmpty(shareParam)) {
            pendingShareData = shareParam;
            // Both strings are resolved up front so the share callbacks can use them as captured
            // finals.
            String dir = LanguageUtil.getLocalizedString(getContext(), R.string.save_dir);
            String save_failure = LanguageUtil.getLocalizedString(getContext(), R.string.save_pic_failure);
            try {
                // Any text containing "param" is read as a wrapper whose "param" field holds the
                // URL-encoded real JSON. For example,
                // {"param":"%7B%22shareType%22%3A%22local%22%7D"} yields {"shareType":"local"}.
                if (shareParam.contains("param")) {
                    JSONObject jsonObject = JSON.parseObject(shareParam);
                    shareParam = jsonObject.getString("param");
                    // Charset names are looked up without regard to case, so "Utf-8" resolves to
                    // UTF-8.
                    shareParam = URLDecoder.decode(shareParam, "Utf-8");
                }
                PicShareData picShareData = JSON.parseObject(shareParam, PicShareData.class);
                if (picShareData == null) {
                    return;
                }
                String shareType = picShareData.getShareType();
                if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                    if (!"local".equals(shareType)) {
                        PicShareTask downloadTask = new PicShareTask(getContext(), picShareData, shareBitmap, null);
                        downloadTask.execute();
                    } else {
                        new PicShareTask(getContext(), picShareData, shareBitmap, new PicShareTask.ShareCallback() {
                            @Override
                            public void onSuccess(String result) {
                                pendingShareData = "";
                                shareBitmap = null;
                                mbaAction.showSuccessToast(dir);
                            }

                            @Override
                            public void onError(String errorMessage) {
                                pendingShareData = "";
                                shareBitmap = null;
                                mbaAction.showFailToast(save_failure);
                            }
                        }).execute();
                    }
                } else {
                    // Without write permission, the stored request waits for code 4354.
                    PermissionHelper.requestPermission(this, Permissions.WRITE_EXTERNAL_STORAGE, 4354, this);
                }
            } catch (UnsupportedEncodingException e) {
                Logger.error(logTag, Log.getStackTraceString(e));
                mbaAction.showFailToast(save_failure);
            } catch (Exception e) {
                Logger.error(logTag, Log.getStackTraceString(e));
                mbaAction.showFailToast(save_failure);
            }
        }
    }

    /**
     * The id is only logged. A cached pre-setting menu shows the overlay dialog at once. Otherwise
     * the menu is fetched and the dialog appears only on a response; every failure callback does
     * nothing.
     */
    public void showContentById(String id) {
        Logger.debug(logTag, "showContentById id:" + id);
        if (AppUtils.getInstance().getPreSettingMenu()  != null)  {
            showCertDialog();
        } else {
            AppUtils.getInstance().updatePreSettingMenu(getMainActivity(), AppUtils.getInstance().getAppConfig(), true,
                    new CertCheckCallback() {
                @Override
                public void onError(Request request, Exception e) {}

                @Override
                public void onCertNonExist() {}

                @Override
                public void onCertMatchFail(Exception e) {}

                @Override
                public void onNonConnectNet(Exception e) {}

                @Override
                public void onResponse(String response) {
                    showCertDialog();
                }
            });
        }
    }

    /**
     * Shows the go-home dialog as a side effect and always reports true.
     */
    @Override
    public boolean isFullScreen() {
        showGoHomeDialog();
        return true;
    }

    /**
     * Normalises the text with toJavascript and evaluates it through webHelper with no result
     * callback. Null or empty input does nothing. The loading, calculator and hyperlink helpers
     * below all call page functions this way.
     */
    public void runJavascript(String javascript) {
        String script = toJavascript(javascript);
        if (!TextUtils.isEmpty(script))  {
            Logger.debug(logTag, script);
            evaluateWithCallback(webHelper, script, null);
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPendingUrl(String url) {
        this.pendingUrl = url;
    }

    /**
     * Stores the raw request in selectedImage, which every reply echoes. Camera and photo sources
     * open the picker at once when permitted, and otherwise ask under 4611 or 4357, where
     * cancelling the dialog reports "96". Empty input, an unparseable request or any other source
     * reports "99".
     */
    public void selectFile(String paramMap) {
        if (!TextUtils.isEmpty(paramMap)) {
            SelectImageBean bean = ImageSelector.parseSelectImageBean(paramMap);
            if (bean != null) {
                this.selectedImage = paramMap; // 記錄selectedImage，後續使用
                String sourceType = bean.getSourceType();
                if ("camera".equals(sourceType)) {
                    // 選圖源為相機
                    if (PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                        // 已授予相機權限，則直接打開攝像頭
                        getMainActivity().openFilePicker("camera");
                    } else {
                        PermissionHelper.requestPermissionWithDialog(this, LanguageUtil.getLocalizedString(getContext(), R.string.request_camera_title),
                                LanguageUtil.getLocalizedString(getContext(), R.string.upload_request_camera_intro), Permissions.CAMERA,
                                4611, this, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                mbaAction.returnSelectFileResult(webView, "96",
                                        "", "", "", "", "", selectedImage, "");
                            }
                        });
                    }
                    // Returns so the "99" reply at the end is not also sent.
                    return;
                }

                if ("photo".equals(sourceType))  {
                    // 選圖源為相冊
                    if (PermissionUtils.isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                        getMainActivity().openFilePicker("photo");
                    } else {
                        PermissionHelper.requestPermissionWithDialog(this, LanguageUtil.getLocalizedString(getContext(), R.string.request_storage_title),
                                LanguageUtil.getLocalizedString(getContext(), R.string.upload_request_storage_intro), Permissions.READ_EXTERNAL_STORAGE,
                                4357, this, new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                mbaAction.returnSelectFileResult(webView, "96",
                                        "", "", "", "", "", selectedImage, "");
                            }
                        });
                    }
                    return;
                }
            }
        }

        mbaAction.returnSelectFileResult(webView, "99", "", "", "", "", "", this.selectedImage, "");
    }

    public void setSelectedImage(String selectedImage) {
        this.selectedImage = selectedImage;
    }

    public String buildMbaUrl(String goBackParams) {
        final String PARAM_BANK_ID = "&bankId=";
        final String PARAM_LANG = "&lang=";
        String bankIdParam = PARAM_BANK_ID + AppConstants.domainCache;
        String lang = LanguageUtil.getSavedLanguage(getContext());
        String  langParam = "";
        switch (lang) {
            case "en":
                langParam = PARAM_LANG + "EN";
                break;
            case "zh_TW":
                langParam = PARAM_LANG + "TW";
                break;
            case "zh_CN":
                langParam = PARAM_LANG + "CN";
                break;
            default:
                langParam = PARAM_LANG + "EN";
                break;
        }

        return "https://" + AppConstants.domainOverride  + "/main17/index.jsp?" + goBackParams + bankIdParam + langParam;
    }

    /**
     * Each path ends in sharePicture, so the share goes ahead without the image when the download
     * fails or does not decode. hidePageLoading is posted to the UI thread because it evaluates
     * script in the WebView, which must happen there.
     */
    public void downloadPromoImage(final String shareJson) {
        // The image path depends on the saved language. For any language other than en, zh_CN or
        // zh_TW, the URL stays empty.
        String url = "";
        switch (LanguageUtil.getSavedLanguage(getContext())) {
            case "en":
                url = "https://" + AppConstants.domainOverride + "/bank_main/CQ/img/Banner/Promotion/savedetails" + "/savedetails_en.jpg"; // 英文分享圖片
                break;
            case "zh_CN":
                url = "https://" + AppConstants.domainOverride + "/bank_main/CQ/img/Banner/Promotion/savedetails" + "/savedetails_sc.jpg"; // 簡中分享圖片
                break;
            case "zh_TW":
                url = "https://" + AppConstants.domainOverride + "/bank_main/CQ/img/Banner/Promotion/savedetails" + "/savedetails_tc.jpg"; // 繁中分享圖片
                break;
        }
        showPageLoading();
        // Cleared before the request so a failed download cannot share a bitmap left from an
        // earlier call.
        this.shareBitmap = null;
        HttpUtils.getRequest(getActivity(), url, false, new TokenListener() {
                    @Override
                    public void onStart() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hidePageLoading();
                            }
                        });
                        sharePicture(shareJson);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hidePageLoading();
                            }
                        });
                        sharePicture(shareJson);
                    }

                    @Override
                    public void onSuccess(Call call, Response response) {
                        try {
                            InputStream inputStream = response.body().byteStream();
                            // decodeStream returns null for data it cannot decode, which leaves
                            // shareBitmap null. The finally block still shares.
                            shareBitmap = BitmapFactory.decodeStream(inputStream);
                        } catch (Exception e) {

                        } finally {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hidePageLoading();
                                }
                            });
                            sharePicture(shareJson);
                        }
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hidePageLoading();
                            }
                        });
                        sharePicture(shareJson);
                    }

                    @Override
                    public void onException(Exception e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hidePageLoading();
                            }
                        });
                        sharePicture(shareJson);
                    }
                });
    }

    /**
     * Confirming finishes the page. Cancel has no callback and only closes the dialog.
     */
    public void confirmLeave() {
            Dialog dialog = DialogUtils.showTwoButtonDialog(getContext(),
                    LanguageUtil.getLocalizedString(getContext(), R.string.confirm_to_leave),
                    LanguageUtil.getLocalizedString(getContext(), R.string.confirm),
                    LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel),
                    new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            finishPage();
                        }
                    },
                    null);
            dialog.show();
    }

    /**
     * Blanks the WebView and hides the toolbar, then applies the same title rule and loadBanner
     * call as initListeners, using the banner read then.
     */
    public void reload() {
        webHelper.loadBlankPage();
        toolbarLayout.setVisibility(View.GONE);
        Logger.debug(logTag, "reload");
        if (this.banner != null)  {
            if ("Y".equals(this.banner.getShowTitleBar())) {
                setTitleBar(banner.getTitle());
            } else {
                toolbarLayout.setVisibility(View.GONE);
            }

            if (this.banner.getType() != null)  {
                loadBanner(this.banner);
            }
        }
    }

    /**
     * Receives the same permission codes as onGranted. Each one re-checks the permission instead
     * of reading resultCode, records the request when granted, and resumes the stored action. The
     * image codes report "96" when the permission is still missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 4354:
                if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                    PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission());
                    sharePicture(pendingShareData);
                }
                break;
            case 4100:
                if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                    PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission());
                    if (!TextUtils.isEmpty(pendingType)) {
                        AppUtils.getInstance().shareFile(MbaFragment.this, pendingPath, pendingName, pendingType);
                        pendingPath = null;
                        pendingName = null;
                        pendingType = null;
                    }
                }
                break;
            case 4611:
                if (PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                    PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.CAMERA.getPermission());
                    getMainActivity().openFilePicker("camera");
                } else {
                    // The cancel reply goes through the main activity here, while onDenied and the
                    // dialog cancels use MbaAction.
                    getMainActivity().sendSelectFileResult(this, "96", "", "", "", "", "", selectedImage, "");
                }
                break;
            case 4357:
                if (PermissionUtils.isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                    // 回到前台查詢權限狀態
                    PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.READ_EXTERNAL_STORAGE.getPermission());
                    getMainActivity().openFilePicker("photo");
                } else {
                    // 返回選圖取消狀態
                    getMainActivity().sendSelectFileResult(this, "96", "", "", "", "", "", selectedImage, "");
                }
                break;
            // 文件選擇結果
            case 4864:
                // Code 4864 passes the chosen file's URI to the WebView chooser callback. With no
                // intent or no data it passes null, which the WebView treats as a cancelled
                // choice. The early return keeps the null from also being sent.
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        webHelper.getFileChooserCallback().onReceiveValue(new Uri[]{uri});
                        return;
                    }
                }
                webHelper.getFileChooserCallback().onReceiveValue(null);
                break;
            case 4097:
            case 4098:

                // Location still denied on return sends nothing back to the page.
                if (PermissionUtils.isGranted(getContext(), Permissions.ACCESS_FINE_LOCATION.getPermission())
                        || PermissionUtils.isGranted(getContext(), Permissions.ACCESS_COARSE_LOCATION.getPermission())) {
                    // 回到前台查詢權限狀態
                    requestLocation();
                }
                break;
        }
    }

    /**
     * Banner rules apply only when the title bar was requested. A hidden fragment ignores the
     * click. With isCanGoBack "1" the WebView history is walked first. "showExitMsg" content asks
     * before leaving. Every other case, including no banner, finishes the page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
            case R.id.flBack:
                if (this.banner != null && "Y".equals(this.banner.getShowTitleBar())) {
                    if (isHidden()) {
                        return;
                    }
                    if (this.banner.getRequestParams() != null && "1".equals(this.banner.getRequestParams().getIsCanGoBack())) {
                        if (this.webView.canGoBack()) {
                            this.webView.goBack();
                            return;
                        }

                        if ("showExitMsg".equals(this.banner.getContent())) {
                            confirmLeave();
                            return;
                        }
                    } else {
                        if ("showExitMsg".equals(this.banner.getContent())) {
                            confirmLeave();
                            return;
                        }
                    }
                }
                finishPage();
                break;
        }
    }

    /**
     * Releases the WebView and the bridge. All cleanup sits in a try, so an error is logged
     * instead of thrown. When the isOpenExoSystemMethod flag is set, the timeout flag, supported
     * flag and channel in AppUtils are reset as well.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "onDestroy");
        try {
            if (webHelper != null) {
                webHelper.destroyWebView();
            }
            if (mbaAction != null) {
                mbaAction.onDestroy();
                mbaAction = null;
            }

            this.location = null;
            if (AppUtils.getInstance().isOpenExoSystemMethod()) {
                getMainActivity().setMbkTimeoutFlag(false);
                AppUtils.getInstance().setOpenExoSystemMethod(false);
                AppUtils.getInstance().setSupported(false);
                AppUtils.getInstance().setChannel("");
            }
        } catch (Exception e) {
            Logger.error(logTag, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            AppConstants.isLoadedFlag = false;
            Bundle bundle = getArguments();
            if (bundle != null && bundle.get("branch_selected.key") != null)  {
                this.branch = (BranchData)bundle.get("branch_selected.key");
                if (bundle.get("urlparams.key") != null)  {
                    this.urlParams = bundle.getString("urlparams.key");
                }
            }

            if (!TextUtils.isEmpty(pendingUrl)) {
                if (this.branch != null) {
                    // A blank page loads before the new address.
                    webHelper.loadBlankPage();
                    webHelper.loadUrl(pendingUrl + "&branchCode=" + branch.getBocbranchid());
                }
                pendingUrl = "";
            } else if (this.branch != null && mbaAction != null) {
                mbaAction.returnBranchMapSelected(this.branch);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showCertDialog() {
        Dialog dialog = DialogUtils.showOverlayDialog(this, null);
        dialog.show();
    }

    /**
     * With either location permission, starts updates and then reads the last known location,
     * which may be null right after starting. A null location gives empty coordinates, still with
     * state "00". Without permission it asks for fine location under 4097, and cancelling that
     * dialog sends the same empty reply.
     */
    public void requestLocation() {
        if (PermissionUtils.isGranted(getContext(), Permissions.ACCESS_FINE_LOCATION.getPermission())
                || PermissionUtils.isGranted(getContext(), Permissions.ACCESS_COARSE_LOCATION.getPermission())) {
            LocationUtil.startLocationUpdates(getContext());
            this.location = LocationUtil.getLastKnownLocation(getContext());
            HashMap paramMap = null;
            if (this.location != null) {
                paramMap = new HashMap<String, String>();
                paramMap.put("state", "00");
                paramMap.put("errorMessage", "");
                paramMap.put("token", this.token);
                // Coordinates are sent as String.valueOf of the double, for example "114.17".
                paramMap.put("longitude", String.valueOf(this.location.getLongitude()));
                paramMap.put("latitude", String.valueOf(this.location.getLatitude()));
            } else {
                paramMap = new HashMap<String, String>();
                paramMap.put("state", "00");
                paramMap.put("errorMessage", "");
                paramMap.put("token", this.token);
                paramMap.put("longitude", "");
                paramMap.put("latitude", "");
            }
            this.mbaAction.returnCoordinate(paramMap);
        } else {
            // 申請定位權限
            PermissionHelper.requestPermission(this, Permissions.ACCESS_FINE_LOCATION, 4097, this,
                    new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            HashMap paramMap = new HashMap<String, String>();
                            paramMap.put("state", "00");
                            paramMap.put("errorMessage", "");
                            paramMap.put("token", token);
                            paramMap.put("longitude", "");
                            paramMap.put("latitude", "");
                            mbaAction.returnCoordinate(paramMap);
                        }
                    });
        }
    }

    /**
     * Runs the page's own showLoading() function. The native loading view is not involved.
     */
    public void showPageLoading() {
        runJavascript("showLoading()");
    }

    public  void hidePageLoading() {
        runJavascript("hideLoading()");
    }

    public WebView getWebView() {
        return webView;
    }

    public String getToken() {
        return this.token;
    }

    public String getPendingUrl() {
        return this.pendingUrl;
    }

    public void hideCalculator() {
        runJavascript("calcDisappear()");
    }

    public void showCalculator() {
        runJavascript("calcShow()");
    }

    public void addHyperlinks() {
        runJavascript("hyperlinkAdd()");
    }

    public void removeHyperlinks() {
        runJavascript("hyperlinkRemove()");
    }

    /** Whether the left menu was open when the page's overlay opened, to reopen it after. */
    public boolean isMenuOpenBeforeOverlay() {
        return menuOpenBeforeOverlay;
    }

    public void setMenuOpenBeforeOverlay(boolean menuOpenBeforeOverlay) {
        this.menuOpenBeforeOverlay = menuOpenBeforeOverlay;
    }
}
