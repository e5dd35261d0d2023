/*
 * Base activity shared by the app's screens. onCreate sets up window security, event-bus
 * registration, an IWXAPI handle, orientation and a white status bar, and every
 * setContentView(int) then runs the four abstract init hooks in a fixed order. The system font
 * scale is clamped into fixed steps held in static AppConstants fields, and getResources applies
 * the result to every Resources lookup. Open dialogs sit in a map that onDestroy cancels, and one
 * full-screen overlay popup can be shown at a time. File picking, compression results, large-image
 * upload and file deletion are sent back to an MbkFragment or MbaFragment web view through that
 * fragment's action object.
 */
package com.brilalix.com.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.bean.ResponseBean;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DeviceUtils;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.utils.StatusBarUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.Observer;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.utils.fileprovider.ImageSelector;
import com.brilalix.com.utils.fileprovider.UploadHelper;
import com.belnoro.chat.ChatSDKManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.sotp.util.LocaleUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

public abstract class BaseActivity extends AppCompatActivity implements Observer, PermissionUtils.PermissionCallback {

    private static final String TAG = "a";
    /**
     * Dialogs to cancel in dismissDialogs, keyed either by their hashCode string (addDialog) or by
     * a caller tag (putDialog); it is null until onCreate, so the add and remove helpers do
     * nothing before then.
     */
    protected HashMap<String, Dialog> dialogs;
    private IWXAPI wxApi;
    private BaseApplication application;
    /**
     * Set from outside through setLoadingDialog; the permission callbacks cancel it when a request
     * finishes.
     */
    private AlertDialog loadingDialog;
    /**
     * Non-null only while the overlay is showing; showOverlay checks it so that only one overlay
     * exists.
     */
    private PopupWindow overlayWindow;
    // 默认其为false
    private boolean lightStatusBar;
    /**
     * Only read by applyFontScale: when true the system scale is kept as is, otherwise it is
     * rounded down to one of three steps.
     */
    private boolean fontScaleFixed = false;
    /**
     * Camera output path from the last openFilePicker("camera") call; handleFileResult hands it to
     * ImageSelector later, so it has to outlive the picker activity.
     */
    private String cameraPath = "";

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public void setWxApi(IWXAPI wxApi) {
        this.wxApi = wxApi;
    }

    public BaseApplication getBaseApplication() {
        return application;
    }

    /**
     * On any API level MainActivity colours its own status bar view. On API 23+ the icon mode is
     * set and remembered in lightStatusBar, and only non-main activities also colour the window's
     * status bar, so below 23 lightStatusBar keeps its old value.
     */
    private void applyStatusBar(int color, boolean light) {
        boolean isMainActivity = this instanceof MainActivity;
        if (isMainActivity) {
            ((MainActivity) this).setStatusBarViewColor(color);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarUtils.setStatusBarDarkMode(this, light);
            lightStatusBar = light;
            if (!isMainActivity) {
                getWindow().setStatusBarColor(color);
            }
        }
    }

    public void setWhiteStatusBar() {
        applyStatusBar(Color.parseColor("#FFFFFF"), true);
    }

    /**
     * The try guards parseColor and the status bar utilities; on any exception it falls back to
     * the white bar.
     */
    public void setRedStatusBar() {
        try {
            applyStatusBar(Color.parseColor("#D42B35"), false);
        } catch (Exception e) {
            Logger.debug(TAG, Log.getStackTraceString(e));
            setWhiteStatusBar();
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string such as "red1", which
     * is caught here so the bar becomes white with dark icons.
     */
    public void setStatusBarColor(String color, boolean light) {
        try {
            applyStatusBar(Color.parseColor(color), light);
        } catch (Exception e) {
            Logger.debug("BaseActivity", Log.getStackTraceString(e));
            setWhiteStatusBar();
        }
    }

    public AlertDialog getLoadingDialog() {
        return loadingDialog;
    }

    /**
     * Cancels every stored dialog and then empties the map, so a dialog added later is not
     * cancelled twice; onDestroy relies on this.
     */
    public void dismissDialogs() {
        if (dialogs != null && dialogs.size() > 0) {
            Collection<Dialog> vals = dialogs.values();
            for (Dialog dialog : vals) {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
            dialogs.clear();
        }
    }

    /**
     * Derives three scales from the system fontScale: A is the raw value, B is the step reported
     * by getFontScale, and C is the value written back into the configuration. For example, 1.15
     * gives B=1.1 and C=1.05, 1.3 gives B=1.2 and C=1.15, and 0.9 gives B=1 and C=1. When
     * fontScaleFixed is true, B and C equal the raw value and the configuration is left unchanged.
     */
    private Resources applyFontScale() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        AppConstants.defaultScaleA = configuration.fontScale;
        AppConstants.defaultScaleC = configuration.fontScale;

        final String logTag = "BaseActivity";
        Logger.debug(logTag, "system scale: " + AppConstants.defaultScaleA);

        if (fontScaleFixed) {
            AppConstants.defaultScaleB = configuration.fontScale;
        } else {
            // Scales below 1.1 are never enlarged or shrunk beyond 1, so small system fonts still
            // render at the normal size.
            if (AppConstants.defaultScaleA < 1.1f) {
                AppConstants.defaultScaleB = 1f;
                AppConstants.defaultScaleC = 1f;
            } else if (AppConstants.defaultScaleA >= 1.1f && AppConstants.defaultScaleA < 1.2f) {
                AppConstants.defaultScaleB = 1.1f;
                AppConstants.defaultScaleC = 1.05f;
            } else if (AppConstants.defaultScaleA >= 1.2f) {
                AppConstants.defaultScaleB = 1.2f;
                AppConstants.defaultScaleC = 1.15f;
            }
            // The configuration gets C, which is smaller than the B step, so text grows less than
            // the reported step.
            configuration.fontScale = AppConstants.defaultScaleC;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        Logger.debug(logTag, "current scale: " + configuration.fontScale);
        return resources;
    }

    /**
     * The 0 check means the scale has not been computed yet in this process; applyFontScale fills
     * in the static values first.
     */
    public float getFontScale() {
        if (AppConstants.defaultScaleB == 0.0f) {
            applyFontScale();// 设置下系统scale
        }
        return AppConstants.defaultScaleB;
    }

    /**
     * The anchor is the first child of the content frame, so this must run after a layout has been
     * set. Calling it again while an overlay is open does nothing.
     */
    public void showOverlay() {
        if (overlayWindow == null) {
            overlayWindow = new PopupWindow();
            View view = View.inflate(this, R.layout.layout_pop_overlay, null);
            View anchor = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            overlayWindow.setClippingEnabled(false);
            overlayWindow.setContentView(view);
            // The height is the full screen height instead of MATCH_PARENT, and with clipping off
            // the popup can extend past the content area.
            overlayWindow.setHeight(DisplayUtils.getScreenHeight(this));
            overlayWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Reflection sets PopupWindow's private mLayoutInScreen flag so the popup is
                    // laid out against the whole screen; if the field is absent or inaccessible,
                    // the exception is ignored and the popup is shown without it.
                    Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                    mLayoutInScreen.setAccessible(true);
                    mLayoutInScreen.set(overlayWindow, true);
                } catch (NoSuchFieldException ignored) {
                } catch (IllegalAccessException ignored) {
                }
            }
            overlayWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Clears the field after dismissing so the next showOverlay builds a new popup.
     */
    public void dismissOverlay() {
        if (overlayWindow != null) {
            overlayWindow.dismiss();
            overlayWindow = null;
        }
    }

    public boolean isLightStatusBar() {
        return lightStatusBar;
    }

    /**
     * The four hooks run in the order view, data, flow, listeners from setContentView(int);
     * setting content through the other overloads does not run them.
     */
    public abstract void initView();

    public abstract void initData();

    public abstract void initFlow();

    public abstract void initListeners();

    @Override
    protected void attachBaseContext(Context context) {
        // On API 24+ the base context is replaced by one whose configuration carries the saved
        // locale, so resources load in the chosen language from the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context != null) {
            Configuration configuration = context.getResources().getConfiguration();
            configuration.setLocale(LanguageUtil.getSavedLocale(context));
            context = context.createConfigurationContext(configuration);
        }
        super.attachBaseContext(context);
    }

    @Override
    public Resources getResources() {
        // A still 0 means no scale has been computed, so the clamped scale is worked out and
        // applied. Otherwise the cached C is written back whenever the configuration drifts from
        // it, for example after a system configuration change.
        if (AppConstants.defaultScaleA == 0.0f) {
            return applyFontScale();
        } else {
            Resources resources = super.getResources();
            Configuration conf = resources.getConfiguration();
            if (conf.fontScale != AppConstants.defaultScaleC) {
                conf.fontScale = AppConstants.defaultScaleC;
                resources.updateConfiguration(conf, resources.getDisplayMetrics());
            }
            return resources;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保密文件
        if (!AppConstants.isTestFlag) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The registration here is matched by unregister in onDestroy; without it the event bus
        // would keep a reference to a destroyed activity.
        EventBus.getInstance().register(this);
        dialogs = new HashMap<>();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        application = (BaseApplication) getApplication();

        // 竖屏显示
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setWhiteStatusBar();

    }

    @Override
    protected void onDestroy() {
        // Stored dialogs are cancelled after unregistering so they do not outlive the window they
        // belong to.
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        dismissDialogs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        initView();
        initData();
        initFlow();
        initListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to PermissionUtils with this activity as the callback, which leads to
        // onGranted or onDenied.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 重写Observer #begin
    @Override
    public void update(Subject subject, Object data) {

    }

// 重写Observer #end

    @Override
    public void onDenied(int requestCode, List<String> perms) { // 拒绝
        // Any loading dialog shown during the request is cancelled; then each denied permission is
        // recorded through PermissionUtils.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        for (String p : perms) {
            PermissionUtils.recordPermissionRequest(this, p);
        }
    }

    @Override
    public void onGranted(int requestCode, List<String> perms) { // 同意
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    public void addDialog(Dialog dialog) {
        if (dialogs != null) {
            // The key is the dialog's hashCode as a string, so adding the same dialog twice keeps
            // one entry.
            dialogs.put(dialog.hashCode() + "", dialog);
        }
    }

    public void removeDialog(Dialog dialog) {
        if (dialogs != null) {
            // Removes through the values view, which drops only the first entry equal to the
            // dialog, whatever key it was stored under.
            dialogs.values().remove(dialog);
        }
    }

    public void removeDialogByTag(String tag) {
        if (dialogs != null) {
            dialogs.remove(tag);
        }
    }

    public void putDialog(String tag, Dialog dialog) {
        if (dialogs != null) {
            dialogs.put(tag, dialog);
        }
    }

    public void openActivity(Class<? extends AppCompatActivity> tClass) {
        openActivity(tClass, null);
    }

    public void openActivity(Class<? extends AppCompatActivity> tClass, Bundle bundle) {
        // A null class is ignored instead of building an Intent; the bundle is optional.
        if (tClass == null) {
            return;
        }
        Intent intent = new Intent(this, tClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void setLoadingDialog(AlertDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    /**
     * The one flag controls both the title and the home-as-up arrow, so they are shown or hidden
     * together.
     */
    public void setToolbar(Toolbar toolbar, boolean isDefaultShowTitle) {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(isDefaultShowTitle);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDefaultShowTitle);
            }
        }
    }

    /**
     * country must not be null, because a switch on a null String throws NullPointerException.
     * "CN" and "TW" pick Chinese variants, and any other value, such as "HK", falls to English.
     * Whether the language differs is checked before anything is changed, because the server is
     * only told when it does.
     */
    public void updateLanguage(String country) {
        boolean countryLanguageDifferent = AppUtils.getInstance().isLanguageDifferent(this, country);
        // FidoSdkHolder gets this activity as its context only if it has none yet.
        if (FidoSdkHolder.getContext() == null) {
            FidoSdkHolder.setContext(this);
        }
        String sgxServerLang;
        String language;
        switch (country) {
            case "CN":
                language = "zh_CN";
                sgxServerLang = "SC";
                getBaseApplication().setLanguage("CN");
                getBaseApplication().setVoiceLanguage("mandarin");
                break;
            case "TW":
                language = "zh_TW";
                sgxServerLang = "TC";
                getBaseApplication().setLanguage("TW");
                getBaseApplication().setVoiceLanguage("cantonese");
                break;
            default:
                language = "en";
                sgxServerLang = "EN";
                getBaseApplication().setLanguage("EN");
                getBaseApplication().setVoiceLanguage("en_us");
                break;
        }

        // The server-side code (SC, TC or EN) goes to AppPreferences first, because LocaleUtil
        // then reads the default locale back from there.
        AppPreferences.setLocale(sgxServerLang);
        LocaleUtil.applyLocaleConfig(getApplicationContext(), AppPreferences.getDefaultLocale());
        LanguageUtil.changeLanguage(getApplicationContext(), language);

        ChatSDKManager.notifyMbkfuncId(System.currentTimeMillis(), "", "updateLanguage");

        // The outcome is stored under update_languageAndPush_lang. Every failure callback stores
        // "false", and onResponse stores "true" only when the body parses and its error code
        // equals "000000".
        if (countryLanguageDifferent) {
            ServerApi.getInstance().updateStatusAndLang(this, false, "1", new CertCheckCallback() {
                @Override
                public void onCertNonExist() {
                    SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                }

                @Override
                public void onCertMatchFail(Exception e) {
                    SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                }

                @Override
                public void onNonConnectNet(Exception e) {
                    SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                }

                @Override
                public void onError(Request request, Exception e) {
                    SharedPreferencesUtil.putPreference("update_languageAndPush_lang", "false");
                }

                @Override
                public void onResponse(String response) {
                    ResponseBean<String> responseBean = null;
                    // A body that fails to parse leaves responseBean null, and "false" is stored.
                    try {
                        responseBean = JSON.parseObject(response, new TypeReference<ResponseBean<String>>() {
                        });
                    } catch (Exception e) {
                    }
                    SharedPreferencesUtil.putPreference("update_languageAndPush_lang", (responseBean != null
                            && "000000".equals(responseBean.getErrorCode())) ? "true" : "false");
                }
            });
        }
    }

    /**
     * Clears AppConstants.isEnabledFlag until handleFileResult sets it again. A new camera path is
     * made only for the "camera" title; other titles pass the previous cameraPath, which starts as
     * "".
     */
    public void openFilePicker(String title) {
        ImageSelector.initPaths(this);

        AppConstants.isEnabledFlag = false;

        if ("camera".equals(title)) {
            cameraPath = ImageSelector.newCameraFilePath(this);
        }

        ImageSelector.selectImage(this, title, cameraPath);
    }

    public void handleFileResult(Fragment fragment, int requestCode, int resultCode, Intent data, String title) {
        // The flag is restored before the empty-title check, so even an ignored result re-enables
        // it.
        AppConstants.isEnabledFlag = true;
        if (TextUtils.isEmpty(title)) {
            return;
        }
        // ImageSelector decides the outcome. onResult forwards its code and message, onCompressed
        // builds a preview, and a return value of 0 sends "96", with the title in the
        // overlayOperate slot.
        if (ImageSelector.handleActivityResult(this, requestCode, resultCode, data, cameraPath, title, new ImageSelector.ImageCallback() {
            @Override
            public void onResult(String resultCode, String message, String overlayOperate) {
                sendSelectFileResult(fragment, resultCode, message, "", "", "", "", overlayOperate, "");
            }

            @Override
            public void onCompressed(String fileId, String newFilePath,
                                     int previewW, int previewH,
                                     String overlayOperate, String token) {
                File file = new File(newFilePath);
                if (file.exists()) {
                    String fileFormat = UploadHelper.getFileExtension(newFilePath);
                    String fileSize = file.length() + "";
                    Bitmap largeBitmap, smallBitmap;
                    String fileExtension;
                    // Non-TIFF files are decoded and cut to previewW by previewH, and
                    // OPTIONS_RECYCLE_INPUT recycles the full bitmap. TIFF files are replaced by
                    // the error icon encoded as PNG.
                    if (!"tif".equals(fileFormat)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(newFilePath);
                        largeBitmap = bitmap;
                        smallBitmap = ThumbnailUtils.extractThumbnail(bitmap, previewW, previewH, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        fileExtension = "jpg";
                    } else {
                        largeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_error);
                        smallBitmap = largeBitmap;
                        fileExtension = "png";
                    }

                    String smallFile = FileUtil.encodeBitmapToBase64(fileExtension,
                            smallBitmap);

                    // "00" carries the preview's base64 together with the file's byte size and its
                    // real extension, not the preview's format.
                    sendSelectFileResult(fragment, "00", "", fileId, smallFile, fileSize, fileFormat, overlayOperate, token);
                } else {
                    // "99" is sent when the compressed file is no longer on disk.
                    sendSelectFileResult(fragment, "99", "", "", "", "", "", overlayOperate, "");
                }
            }
        }) == 0) {
            sendSelectFileResult(fragment, "96", "", "", "", "", "", title, "");
        }
    }

    /**
     * The message is JSON with appFileId, fileParentIndex, imageFileName and an optional token
     * (missing becomes ""). The full compressed file is sent as base64, except that a TIFF is
     * replaced by the error icon as PNG.
     */
    public void uploadBigImage(Fragment fragment, String message) {
        JSONObject jsonObject = JSON.parseObject(message);
        String fileId = (String) jsonObject.get("appFileId");
        String fileParentIndex = (String) jsonObject.get("fileParentIndex");
        String fileName = (String) jsonObject.get("imageFileName");
        String token = jsonObject.getString("token");
        if (TextUtils.isEmpty(token)) token = "";

        File file = ImageSelector.getCompressedFile(this, fileId);
        String base64 = "";
        Logger.info("UploadPic", "getBigImage -> length=" + file.length());
        String fileFormat = UploadHelper.getFileExtension(file.getAbsolutePath());
        Bitmap largeBitmap = null;
        if (!"tif".equals(fileFormat)) {
            base64 = FileUtil.readFileAsBase64(file.getAbsolutePath());
        } else {
            largeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_error);
            base64 = FileUtil.encodeBitmapToBase64("png", largeBitmap);
        }
        // Only MbkFragment and MbaFragment are served; any other fragment type gets no reply.
        if (fragment instanceof MbkFragment) {
            MbkFragment mbkFragment = (MbkFragment) fragment;
            mbkFragment.getMainAction().uploadBigPic(mbkFragment.getWebView(), base64,
                    fileId, fileParentIndex, fileName, token);
        } else if (fragment instanceof MbaFragment) {
            MbaFragment mbaFragment = (MbaFragment) fragment;
            mbaFragment.getMbaAction().uploadBigPic(mbaFragment.getWebView(), base64,
                    fileId, fileParentIndex, fileName, token);
        }
    }

    /**
     * Both fragment types take the same argument list; the first goes through getMainAction and
     * the second through getMbaAction, each with its own web view.
     */
    public void sendSelectFileResult(Fragment fragment, String resultCode, String message,
                                     String fileId, String base64,
                                     String fileSize, String fileFormat,
                                     String overlayOperate, String token) {
        if (fragment instanceof MbkFragment) {
            MbkFragment mbkFragment = (MbkFragment) fragment;
            mbkFragment.getMainAction().returnSelectFileResult(mbkFragment.getWebView(),
                    resultCode, message, fileId, base64, fileSize, fileFormat, overlayOperate, token);
        } else if (fragment instanceof MbaFragment) {
            MbaFragment mbaFragment = (MbaFragment) fragment;
            mbaFragment.getMbaAction().returnSelectFileResult(mbaFragment.getWebView(),
                    resultCode, message, fileId, base64, fileSize, fileFormat, overlayOperate, token);
        }
    }

    /**
     * Deletes the compressed file for appFileId and reports back with the ids, overlayOperate and
     * token taken from the message.
     */
    public void handleDeleteFile(Fragment fragment, String message) {
        JSONObject jsonObject = JSON.parseObject(message);
        String fileId = (String) jsonObject.get("appFileId");
        String fileParentIndex = (String) jsonObject.get("fileParentIndex");
        String overlayOperate = (String) jsonObject.get("overlayOperate");
        String token = jsonObject.getString("token");
        if (TextUtils.isEmpty(token)) token = "";

        File file = ImageSelector.getCompressedFile(this, fileId);
        boolean success = false;
        // A file that is already missing counts as a successful delete, so repeating the request
        // still reports success.
        if (file != null && file.exists() && file.isFile()) {// 文件存在
            success = file.delete();
        } else {
            success = true;
        }

        if (fragment instanceof MbkFragment) {
            MbkFragment mbkFragment = (MbkFragment) fragment;
            mbkFragment.getMainAction().returnDeleteFileResult(mbkFragment.getWebView(), success, fileId, fileParentIndex, overlayOperate, token);
        } else if (fragment instanceof MbaFragment) {
            MbaFragment mbaFragment = (MbaFragment) fragment;
            mbaFragment.getMbaAction().returnDeleteFileResult(mbaFragment.getWebView(), success, fileId, fileParentIndex, overlayOperate, token);
        }
    }
}
