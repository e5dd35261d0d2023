/*
 * Hosts the app's pages as fragments in R.id.flContent and keeps its own navigation stack as a
 * backslash-separated string of fragment tags, with MBK at the root and other pages named with a
 * running counter. navigateTo, showFragment, replaceFragment, pushFragment, goBackFragment and
 * restoreFragment each change that string and the fragment manager together, so a tag pushed onto
 * the stack must match the tag its fragment was added under. The activity also links the chat SDK
 * to the MBK page: watcher callbacks become JavaScript calls posted on the EventBus, and the SDK
 * callback is stored until a reply method answers it. Permission results, speech results,
 * broadcasts and activity results are passed to whichever page is on top. initData must run
 * navigateTo("MBK") before popFragmentTag, hasFragmentTag, restoreFragment or
 * removeSameTagFragments, because the stack string starts null.
 */
package com.brilalix.com.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.branch.BranchFragment;
import com.brilalix.com.branch.BranchListFragment;
import com.brilalix.com.branch.FpsIntroPageFragment;
import com.brilalix.com.branch.FpsPromotionPageFragment;
import com.brilalix.com.branch.FpsQrCodeFragment;
import com.brilalix.com.branch.IdvCaptureFragment;
import com.brilalix.com.branch.IdvCheckIdFragment;
import com.brilalix.com.branch.IdvShowPicFragment;
import com.brilalix.com.branch.IdvVideoFragment;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.branch.NotFoundIdFragment;
import com.brilalix.com.branch.OnlineChatFragment;
import com.brilalix.com.branch.PdfViewerFragment;
import com.brilalix.com.branch.QrCodeScanFragment;
import com.brilalix.com.branch.PromotionFragment;
import com.brilalix.com.branch.ScanFragment;
import com.brilalix.com.branch.ScanQrCodeFragment;
import com.brilalix.com.branch.TeachImageFragment;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.bean.FRPConfig;
import com.brilalix.com.bean.FidoBean;
import com.brilalix.com.bean.FullScreenPromotion;
import com.brilalix.com.bean.FullScreenPromotionConfig;
import com.brilalix.com.bean.IDVConfig;
import com.brilalix.com.bean.OnRequestPermissionResult;
import com.brilalix.com.bean.TeachImage;
import com.brilalix.com.callback.KeyValueCallback;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.constants.PermissionConfig;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.marketreview.MarketReviewFragment;
import com.brilalix.com.marketreview.detail.MarketProspectDetailFragment;
import com.brilalix.com.marketreview.detail.MarketReviewArticleFragment;
import com.brilalix.com.marketreview.detail.VideoHost;
import com.brilalix.com.speech.SpeechDialog;
import com.brilalix.com.speech.SystemRecognizerDialog;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.FidoResultHandler;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.LiveVerificationManager;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.StatusBarUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.webbridge.OpenPdfPresenter;
import com.brilalix.com.widget.LoadingDialog;
import com.brilalix.com.widget.leftmenu.LeftMenuView;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;
import com.brilalix.com.widget.leftmenu.keyboard.SoftKeyboardHelper;
import com.nortato.NortaTo;
import com.nortato.DownloadCertManager;
import com.nortato.utils.BOCLFUtils;
import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.listener.EGXChatProtocol.AppCallback;
import com.belnoro.chat.listener.EGXChatProtocol.AppWatcher;

import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extends BaseActivity and fills in its initView, initData, initFlow and initListeners hooks;
 * EventBus messages reach it through update.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    /**
     * Source of tag suffixes. nextFragmentTag increments it before use, so after a reset to 0 the
     * next numbered page gets suffix 1. clearFragmentStack resets it, and so does goBackFragment
     * when it returns to MBK.
     */
    private int fragmentCounter = 0;
    /**
     * The page treated as on top. The navigation methods hide or remove it before replacing it,
     * but pushFragment leaves it unchanged while it adds a new page hidden.
     */
    private BaseFragment currentFragment;
    private LeftMenuView leftMenu;
    private FunctionInfoBean functionInfo;
    private LoadingDialog loadingDialog;
    private View pdfView;
    private View statusBarView;
    private Handler handler;
    private List<TeachImage> teachImages;
    private FidoBean fidoBean;
    /**
     * One slot shared by getMbkAccessToken, confirmMbkAccessToken and getMbkLgnInfo. Each request
     * overwrites it, and replyToMbkCallback, replyToMbkLogin and replyToMbkToken all answer
     * whichever callback was stored last.
     */
    private AppCallback jsCallback;
    /**
     * Set by notifyMbaAction. returnPermissionGranted, onGranted and onDenied reply through it for
     * the camera, microphone and storage EXTRA request codes, so those codes need it set
     * beforehand.
     */
    private AppCallback permissionCallback;
    private AppCallback mbaInfoCallback;
    /**
     * Navigation stack: tags joined by a single backslash with the top entry last, for example
     * MBK\BRANCH1\PDFVIEWER2. It is null until initData's first navigateTo.
     */
    private String fragmentTag;
    private boolean sessionFlag = false;
    private boolean expressFlag = false;
    private boolean overlayShown = false;
    private boolean pushLaunched = false;
    /**
     * Orientation at creation. onCreate maps anything other than portrait to landscape, so it only
     * ever holds those two values. onConfigurationChanged compares new configurations against it.
     */
    private int orientation;
    private SoftKeyboardHelper orientationHelper;
    private SpeechDialog speechRecognizer;
    /**
     * True between onResume and onPause. pushReceiver runs JavaScript in the MBK page only while
     * this is true.
     */
    public boolean resumed = false;
    private boolean mbkTimeoutFlag = false;
    /**
     * Lets initOcs run its SDK setup at most once per activity instance.
     */
    private boolean ocsInitialized = false;

    /**
     * Tells the speech result callback where to send its result. It is cleared after each result,
     * when the audio permission is denied, and on destroy.
     */
    private String speechFlag;
    /**
     * When true, pushFragment rebuilds the stack from MBK instead of popping its top entry.
     */
    private boolean resetTagFlag = false;
    private boolean fullscreenFlag = false;
    private boolean ignoreEnterFn = false;
    private boolean homeTeachPageShowing = false;
    private boolean promotionShowing = false;
    private boolean fromPromotion = false;
    private boolean scanMode = false;
    private boolean keepSession = false;
    private boolean buttonActionRunning = false;

    /**
     * Reuses an existing recognizer. On first use it builds one through initSpeechRecognizer,
     * which also shows the dialog, so both branches end with the dialog on screen.
     */
    private void startSpeechRecognition() {
        if (speechRecognizer != null) {
            speechRecognizer.showDialog(this.getBaseApplication().getLanguage(), speechFlag);
        } else {
            initSpeechRecognizer();
        }
    }

    /**
     * Creates a new recognizer and replaces any earlier one. Handler message 276 calls this as
     * well, so the callback below always belongs to the newest instance.
     */
    private void initSpeechRecognizer() {
        speechRecognizer = new SystemRecognizerDialog(this);
        speechRecognizer.setResultCallback(new KeyValueCallback() {
            @Override
            public void handleKeyValue(String key, String value) {
                // Dismisses the dialog first, so it closes even when the value matches no known
                // flag.
                speechRecognizer.dismiss();

                // The value is compared with the flag names that requestSpeechInput stored, and
                // the key is forwarded. The left-menu case searches directly; the others post to
                // the page that owns the flag. An unknown value forwards nothing.
                switch (value) {
                    case "flag_audo_in_leftmenu": {
                        leftMenu.performSearch(key);
                        break;
                    }
                    case "flag_audo_in_mbk": {
                        EventBus.getInstance().post(new EventMessage("key_call_handle_asr_in_mbk", key));
                        break;
                    }
                    case "flag_audo_in_branch": {
                        EventBus.getInstance().post(new EventMessage("key_call_handle_asr_in_branch", key));
                        break;
                    }
                    case "flag_audo_in_branchlist": {
                        EventBus.getInstance().post(new EventMessage("key_call_handle_asr_in_branchlist", key));
                        break;
                    }
                }
                // Cleared after every result, so a later recognition needs a fresh flag from
                // requestSpeechInput.
                speechFlag = "";
            }
        });
        speechRecognizer.showDialog(this.getBaseApplication().getLanguage(), speechFlag);
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return "null";
        }
        // The extra 16 characters give room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Appends the incremented counter to the name. With the counter at 2, BRANCH becomes BRANCH3
     * and the counter is left at 3.
     */
    private String nextFragmentTag(String tag) {
        fragmentCounter++;

        tag += fragmentCounter;
        return tag;
    }

    /**
     * Adds a tag on top of the stack string. An empty or null stack simply becomes the tag.
     */
    private void pushFragmentTag(String tag) {
        if (!TextUtils.isEmpty(fragmentTag)) {
            // Pushing exactly MBK collapses the whole stack to MBK. A numbered tag such as MBK1
            // does not match and is appended like any other.
            if ("MBK".equals(tag)) {
                fragmentTag = tag;
            } else {
                fragmentTag = fragmentTag + "\\" + tag;
            }
        } else {
            fragmentTag = tag;
        }
        Logger.debug(TAG, "added done and cur order tag:" + fragmentTag);
    }

    public boolean isMbkTimeoutFlag() {
        return mbkTimeoutFlag;
    }

    /**
     * Maps a page name to a new fragment and returns null for any name not listed. showFragment,
     * pushFragment and replaceFragmentWithArgs call setArguments on the result without checking,
     * so only listed names may be passed there.
     */
    public BaseFragment createFragment(String fragmentTag) {

        BaseFragment fragment = null;

        switch (fragmentTag) {
            case "MBK": {
                fragment = new MbkFragment();
                break;
            }
            case "MBA": {
                fragment = new MbaFragment();
                break;
            }
            case "ONLINECHAT": {
                fragment = new OnlineChatFragment();
                break;
            }
            case "BRANCH": {
                fragment = new BranchFragment();
                break;
            }
            case "BRANCHLIST": {
                fragment = new BranchListFragment();
                break;
            }
            case "SHOWTEACHIMAGE": {
                fragment = new TeachImageFragment();
                break;
            }
            case "SHOWPROMIMAGE": {
                fragment = new PromotionFragment();
                break;
            }
            case "NOTFOUNDID": {
                fragment = new NotFoundIdFragment();
                break;
            }
            case "QRCODE_ORDER": {
                fragment = new QrCodeScanFragment();
                break;
            }
            case "SCANQRCODE": {
                fragment = new ScanQrCodeFragment();
                break;
            }
            case "FPSQRCODE": {
                fragment = new FpsQrCodeFragment();
                break;
            }
            case "MARKET_REVIEW_LIST": {
                fragment = new MarketReviewFragment();
                break;
            }
            case "MARKET_VIDEO_REVIEW": {
                fragment = new VideoHost();
                break;
            }
            case "MARKET__FOREIGN_EXCHANGE": {
                fragment = new MarketProspectDetailFragment();
                break;
            }
            case "MARKET_REVIEW_ARTICLE": {
                fragment = new MarketReviewArticleFragment();
                break;
            }
            case "PDFVIEWER": {
                fragment = new PdfViewerFragment();
                break;
            }
            case "ATMQRCODE": {
                fragment = new ScanFragment();
                break;
            }
            case "FPSINTROPAGE": {
                fragment = new FpsIntroPageFragment();
                break;
            }
            case "FPSPROMOTION": {
                fragment = new FpsPromotionPageFragment();
                break;
            }
            case "IDV_CHECK_ID": {
                fragment = new IdvCheckIdFragment();
                break;
            }
            case "IDV_CAPTUEE": {
                fragment = new IdvCaptureFragment();
                break;
            }
            case "IDV_VIDEO": {
                fragment = new IdvVideoFragment();
                break;
            }
            case "IDV_SHOW_PIC": {
                fragment = new IdvShowPicFragment();
                break;
            }
        }
        return fragment;
    }

    /**
     * Finds statusBarView here; adjustStatusBarHeight in initFlow needs it to be non-null.
     */
    @Override
    public void initView() {
        leftMenu = new LeftMenuView(this);
        statusBarView = findViewById(R.id.statusBarView);
    }

    /**
     * Sets the placeholder view's height to the system status bar height, so content laid out
     * below it starts under the bar once makeStatusBarTransparent draws behind it.
     */
    private void adjustStatusBarHeight() {
        ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
        params.height = StatusBarUtils.getStatusBarHeight(this);
        statusBarView.setLayoutParams(params);
    }

    /**
     * Sends {"permission":name,"result":"Y"} to permissionCallback. Only the four EXTRA request
     * codes produce a name; any other code sends nothing.
     */
    public void returnPermissionGranted(int type) {
        String permission = new String();
        switch (type) {
            case PermissionConfig.REQUEST_CAMERA_EXTRA:
                permission = "camera";
                break;
            case PermissionConfig.REQUEST_RECORD_AUDIO_EXTRA:
                permission = "microphone";
                break;
            case PermissionConfig.REQUEST_STORAGE_EXTRA_1:
                permission = "read_storage";
                break;
            case PermissionConfig.REQUEST_STORAGE_EXTRA_2:
                permission = "write_storage";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(permission)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("permission", permission);
            jsonObject.put("result", "Y");
            // The serialized object always holds the two fields, so this test passes whenever a
            // name was found.
            if (!TextUtils.isEmpty(jsonObject.toString())) {
                Logger.debug(TAG, jsonObject.toString());
                permissionCallback.returnValue(jsonObject.toString());
            }
        }
    }

    /**
     * Mirror of onGranted for refusals. It replies with result N for the EXTRA codes and drops the
     * pending speech request for the plain audio code.
     */
    @Override
    public void onDenied(int permissionType, List<String> deniedPermissions) {
        super.onDenied(permissionType, deniedPermissions);
        // Dismisses the dialog that AppUtils holds, if any, before the result is handled.
        if (AppUtils.getInstance().getDialog() != null) {
            AppUtils.getInstance().getDialog().cancel();
        }
        String permission = new String();
        switch (permissionType) {
            case PermissionConfig.REQUEST_CAMERA_EXTRA:
                permission = "camera";
                break;
            case PermissionConfig.REQUEST_RECORD_AUDIO_EXTRA:
                permission = "microphone";
                break;
            case PermissionConfig.REQUEST_STORAGE_EXTRA_1:
                permission = "read_storage";
                break;
            case PermissionConfig.REQUEST_STORAGE_EXTRA_2:
                permission = "write_storage";
                break;
            // REQUEST_RECORD_AUDIO is the code requestSpeechInput uses. Clearing the flag stops a
            // stale destination from being used later, and no reply is sent because permission
            // stays empty.
            case PermissionConfig.REQUEST_RECORD_AUDIO:
                speechFlag = "";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(permission)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("permission", permission);
            jsonObject.put("result", "N");
            if (!TextUtils.isEmpty(jsonObject.toString())) {
                Logger.debug(TAG, jsonObject.toString());
                permissionCallback.returnValue(jsonObject.toString());
            }
        }
    }

    public void removeFragment(Fragment fragment) {
        if (fragment != null) {
            // Committed allowing state loss, so the call does not throw when made after the
            // activity has saved its state.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Only hides and shows, so the given fragment must already be added to the manager. The tag
     * stack is not changed.
     */
    public void switchFragment(BaseFragment fragment) {
        hideFragment(currentFragment);
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction().show(currentFragment).commitAllowingStateLoss();
    }

    /**
     * Handles only the MBK timeout key here, after the base class has seen the message. Any
     * non-null object must be an EventMessage, or the cast fails.
     */
    @Override
    public void update(Subject subject, Object object) {
        super.update(subject, object);
        if (object == null) {
            return;
        }

        String key = ((EventMessage) object).getKey();
        switch (key) {
            case "key_show_mbk_timeout_overlay": {
                showTimeoutDialog();
                break;
            }
        }
    }

    public void setFunctionInfo(FunctionInfoBean functionInfo) {
        this.functionInfo = functionInfo;
    }

    /**
     * Like navigateTo, but it also gives the page a bundle. Going to MBK clears the stack and
     * every page other than MBK and ONLINECHAT; going anywhere else just hides the page on top.
     */
    public void showFragment(String fragmentTag, Bundle bundle) {
        if (currentFragment != null) {
            if (!"MBK".equals(fragmentTag)) {
                getSupportFragmentManager().beginTransaction().hide(currentFragment).commitAllowingStateLoss();
            } else {
                clearFragmentStack();
            }
        }

        // Within this class, pages other than MBK and ONLINECHAT are added under numbered tags. A
        // bare name such as BRANCH therefore finds nothing and creates a new page, while a
        // numbered tag such as BRANCH1 finds the earlier one.
        currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if (currentFragment == null) {
            currentFragment = createFragment(fragmentTag);
            currentFragment.setArguments(bundle);

            // Example: with the counter at 0 after MBK, showFragment("BRANCH", b) adds BRANCH1 and
            // the stack becomes MBK\BRANCH1.
            if (!"MBK".equals(fragmentTag) && !"ONLINECHAT".equals(fragmentTag)) {
                fragmentTag = nextFragmentTag(fragmentTag);
            }
            pushFragmentTag(fragmentTag);
            getSupportFragmentManager().beginTransaction().add(R.id.flContent, currentFragment, fragmentTag).commitAllowingStateLoss();
        } else {
            // An existing page gets the new arguments and is shown again; its tag is pushed as
            // given.
            currentFragment.setArguments(bundle);
            pushFragmentTag(fragmentTag);
            getSupportFragmentManager().beginTransaction().show(currentFragment).commitAllowingStateLoss();
        }
    }

    public void setTeachImages(List<TeachImage> teachImages) {
        this.teachImages = teachImages;
    }

    /**
     * Leaves the page on top and shows the page beneath it on the stack. A true argument removes
     * the current fragment and a false one only hides it.
     */
    public void goBackFragment(boolean keepState) {
        if (null != currentFragment) {
            if (keepState) {
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
            } else {
                getSupportFragmentManager().beginTransaction().hide(currentFragment).commitAllowingStateLoss();
            }
        }

        // popFragmentTag drops the top entry and returns the new top, so this is the page to go
        // back to, not the one being left.
        String lastFragmentTag = popFragmentTag();

        // A result of -1 means the stack held a single entry, so there is nothing to go back to
        // and the activity finishes.
        if (!"-1".equals(lastFragmentTag)) {
            if ("MBK".equals(lastFragmentTag)) {
                // Back at the root, numbering starts again, so the next page is numbered 1.
                fragmentCounter = 0;
            }
            currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(lastFragmentTag);
            getSupportFragmentManager().beginTransaction().show(currentFragment).commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    /**
     * Runs the first navigation and sets up the teaching images. The handler must exist before
     * anything posts messages to it.
     */
    @Override
    public void initData() {
        handler = new MainHandler(this);
        // With no current page and a null stack, this adds the MBK fragment under the tag MBK and
        // the stack becomes MBK.
        navigateTo("MBK");

        // Each teaching image holds one resource per language (En, Tc, Sc) for its function id.
        // Only home and exchange are set up here; setTeachImages can replace the list.
        TeachImage homeTeachImage = new TeachImage();
        homeTeachImage.setFunctionId("home");
        homeTeachImage.setIdEn(R.mipmap.teach_home_en);
        homeTeachImage.setIdTc(R.mipmap.teach_home_tc);
        homeTeachImage.setIdSc(R.mipmap.teach_home_sc);
        TeachImage exchangeTeachImage = new TeachImage();
        exchangeTeachImage.setFunctionId("exchange");
        exchangeTeachImage.setIdEn(R.mipmap.teach_exchange_en);
        exchangeTeachImage.setIdTc(R.mipmap.teach_exchange_tc);
        exchangeTeachImage.setIdSc(R.mipmap.teach_exchange_sc);
        teachImages = new ArrayList<>();
        teachImages.add(homeTeachImage);
        teachImages.add(exchangeTeachImage);
        fidoBean = new FidoBean();
    }

    public void setStatusBarViewColor(int color) {
        if (statusBarView != null) {
            // At API 23 (Android M) and above the colour is applied; below that the view is hidden
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// android M below version, do not change the color
                statusBarView.setBackgroundColor(color);
            } else {
                statusBarView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initListeners() {

    }

    /**
     * Continues the action that waited for a permission. Write-storage resumes the PDF download
     * and plain audio starts recognition. The EXTRA codes reply Y through permissionCallback, like
     * returnPermissionGranted.
     */
    @Override
    public void onGranted(int permissionType, List<String> grantedPermissions) {
        super.onGranted(permissionType, grantedPermissions);
        if (AppUtils.getInstance().getDialog() != null) {
            AppUtils.getInstance().getDialog().cancel();
        }
        String permission = new String();
        switch (permissionType) {
            case PermissionConfig.REQUEST_WRITE_EXTERNAL_STORAGE:
                OpenPdfPresenter.getInstance().requestDownload(this);
                break;
            case PermissionConfig.REQUEST_RECORD_AUDIO:
                startSpeechRecognition();
                break;
            case PermissionConfig.REQUEST_CAMERA_EXTRA:
                permission = "camera";
                break;
            case PermissionConfig.REQUEST_RECORD_AUDIO_EXTRA:
                permission = "microphone";
                break;
            case PermissionConfig.REQUEST_STORAGE_EXTRA_1:
                permission = "read_storage";
                break;
            case PermissionConfig.REQUEST_STORAGE_EXTRA_2:
                permission = "write_storage";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(permission)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("permission", permission);
            jsonObject.put("result", "Y");
            if (!TextUtils.isEmpty(jsonObject.toString())) {
                Logger.debug(TAG, jsonObject.toString());
                permissionCallback.returnValue(jsonObject.toString());
            }
        }
    }

    public void hideFragment(Fragment fragment) {
        if (null != fragment) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Shows a page by name without arguments, following the same stack rules as showFragment.
     * Going to MBK clears the stack; other pages are hidden beneath the new one.
     */
    public void navigateTo(String fragmentTag) {
        if (currentFragment != null) {
            if (!"MBK".equals(fragmentTag)) {
                getSupportFragmentManager().beginTransaction().hide(currentFragment).commitAllowingStateLoss();
            } else {
                clearFragmentStack();
            }
        }

        currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if (currentFragment == null) {
            currentFragment = createFragment(fragmentTag);

            // MBK and ONLINECHAT keep their bare tag, so each has a single instance that
            // findFragmentByTag can reuse.
            if (!"MBK".equals(fragmentTag) && !"ONLINECHAT".equals(fragmentTag)) {
                fragmentTag = nextFragmentTag(fragmentTag);
            }
            pushFragmentTag(fragmentTag);
            getSupportFragmentManager().beginTransaction().add(R.id.flContent, currentFragment, fragmentTag).commitAllowingStateLoss();
        } else {
            pushFragmentTag(fragmentTag);
            getSupportFragmentManager().beginTransaction().show(currentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Adds a page hidden and puts it on top of the tag stack, replacing the current top entry,
     * without changing currentFragment. It always numbers the tag, even for MBK.
     */
    public void pushFragment(String fragmentTag, Bundle bundle) {

        // Example: with stack MBK\BRANCH1 and the counter at 1, pushFragment("PDFVIEWER", b) pops
        // to MBK and pushes PDFVIEWER2, giving MBK\PDFVIEWER2. The BRANCH1 fragment stays in the
        // manager.
        if (!resetTagFlag) {
            popFragmentTag(); // remove current fragment tag
        } else {
            // With the reset flag set, the stack restarts from MBK, so the new tag becomes its
            // second entry.
            this.fragmentTag = "MBK";
        }

        Fragment fragment = createFragment(fragmentTag);
        fragment.setArguments(bundle);

        String newFragmentTag = nextFragmentTag(fragmentTag);
        pushFragmentTag(newFragmentTag);

        // The add and the hide are separate transactions committed in this order, so the new page
        // is attached and then left hidden.
        getSupportFragmentManager().beginTransaction().add(R.id.flContent, fragment, newFragmentTag).commitAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
    }

    public void setSessionFlag(boolean sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    /**
     * Swaps the page on top for another. The old fragment is removed rather than hidden, and its
     * tag is popped before the new tag is pushed.
     */
    public void replaceFragment(String fragmentTag) {
        if (currentFragment != null) {
            if (!"MBK".equals(fragmentTag)) {
                // Going to MBK clears everything instead; the pop that follows on a stack of just
                // MBK returns -1 and leaves it unchanged.
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
            } else {
                clearFragmentStack();
            }
        }

        // Example: with stack MBK\BRANCH1 and the counter at 1, replaceFragment("BRANCHLIST")
        // removes BRANCH1 and ends with stack MBK\BRANCHLIST2.
        popFragmentTag(); // remove current fragment tag

        currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if (currentFragment == null) {
            currentFragment = createFragment(fragmentTag);

            if (!"MBK".equals(fragmentTag) && !"ONLINECHAT".equals(fragmentTag)) {
                fragmentTag = nextFragmentTag(fragmentTag);
            }
            pushFragmentTag(fragmentTag);
            getSupportFragmentManager().beginTransaction().add(R.id.flContent, currentFragment, fragmentTag).commitAllowingStateLoss();
        } else {
            pushFragmentTag(fragmentTag);
            getSupportFragmentManager().beginTransaction().show(currentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Same as replaceFragment, but the bundle is applied to the new page, or to the existing page
     * when its tag is found.
     */
    public void replaceFragmentWithArgs(String fragmentTag, Bundle bundle) {
        if (currentFragment != null) {
            if (!"MBK".equals(fragmentTag)) {
                getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
            } else {
                clearFragmentStack();
            }
        }

        popFragmentTag();

        currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if (currentFragment == null) {
            currentFragment = createFragment(fragmentTag);
            currentFragment.setArguments(bundle);

            if (!"MBK".equals(fragmentTag) && !"ONLINECHAT".equals(fragmentTag)) {
                fragmentTag = nextFragmentTag(fragmentTag);
            }
            pushFragmentTag(fragmentTag);
            getSupportFragmentManager().beginTransaction().add(R.id.flContent, currentFragment, fragmentTag).commitAllowingStateLoss();
        } else {
            pushFragmentTag(fragmentTag);
            currentFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().show(currentFragment).commitAllowingStateLoss();
        }
    }

    public void setFullscreenFlag(boolean fullscreenFlag) {
        this.fullscreenFlag = fullscreenFlag;
    }

    /**
     * Needs statusBarView from initView for the height adjustment. The loading dialog created here
     * is what showLoading and hideLoading use; both do nothing while it is null.
     */
    @Override
    public void initFlow() {
        loadingDialog = new LoadingDialog(this);
        adjustStatusBarHeight();
        StatusBarUtils.makeStatusBarTransparent(this);
    }

    /**
     * An empty tag, or a tag with no fragment, does nothing, because removeFragment ignores null.
     */
    public void removeFragmentByTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            removeFragment(fragment);
        }
    }

    /**
     * Returns to an earlier page on the stack, removing every page above it. The tag must appear
     * exactly once with a backslash on both sides, so it cannot be the root or the top entry;
     * otherwise nothing happens.
     */
    public void restoreFragment(String fragmentTag, Bundle bundle) {
        // The tag is placed in the regex as it is; letters and digits match themselves. Example:
        // stack MBK\BRANCH1\PDFVIEWER2\FPSQRCODE3 with tag BRANCH1 splits into MBK and
        // PDFVIEWER2\FPSQRCODE3.
        String[] tag = this.fragmentTag.split("\\\\" + fragmentTag + "\\\\");

        if (tag != null && tag.length == 2) {
            this.fragmentTag = tag[0];
            // In the example, PDFVIEWER2 and FPSQRCODE3 are removed and the stack is cut back to
            // MBK.
            tag = tag[1].split("\\\\");

            for (int i = 0; i < tag.length; i++) {
                removeFragmentByTag(tag[i]);
            }

            // The navigation then finds the still-added BRANCH1 by its numbered tag, shows it and
            // pushes it back, giving MBK\BRANCH1.
            if (bundle != null) {
                showFragment(fragmentTag, bundle);
            } else {
                navigateTo(fragmentTag);
            }
        }
    }

    public void setResetTagFlag(boolean resetTagFlag) {
        this.resetTagFlag = resetTagFlag;
    }

    /**
     * Collects certificates for the domains named in the IDV and FRP configs. Both comma-separated
     * lists are merged without duplicates, and each certificate in the NortaTo map is kept if its
     * subject CN is in that merged list.
     */
    public List<Certificate> applyFontScale() {
        IDVConfig idvConfig = getBaseApplication().getIdvConfig();
        FRPConfig frpConfig = getBaseApplication().getFrpConfig();
        List<String> domainList = new ArrayList<>();
        if (idvConfig != null) {
            String idvDomainList = idvConfig.getDomainList();
            if (!TextUtils.isEmpty(idvDomainList)) {
                // Entries are not trimmed, so in a.com, b.com the second entry is " b.com" with a
                // leading space and matches no CN.
                String[] temp = idvDomainList.split(",");
                for (String domain : temp) {
                    // Example: IDV a.com,b.com and FRP b.com,c.com give [a.com, b.com, c.com].
                    if (!domainList.contains(domain)) {
                        domainList.add(domain);
                    }
                }
            }
        }

        if (frpConfig != null) {
            String frpDomainList = frpConfig.getDomainList();
            if (!TextUtils.isEmpty(frpDomainList)) {
                String[] temp = frpDomainList.split(",");
                for (String domain : temp) {
                    if (!domainList.contains(domain)) {
                        domainList.add(domain);
                    }
                }
            }
        }

        List<Certificate> certificates = new ArrayList<>();
        Map<String, X509Certificate> certHashMap = NortaTo.getInstance().getCertsMap();
        if (certHashMap != null && certHashMap.keySet() != null) {
            for (String key : certHashMap.keySet()) {
                X509Certificate cert = certHashMap.get(key);

                String subDN = cert.getSubjectDN().getName();
                // The CN is the text after the first "CN=" up to the next comma or the end, so
                // "CN=host.example,O=Org" gives "host.example".
                String subDomain = BOCLFUtils.getCommonName(subDN);

                // Matching is exact string equality. The result follows the map's iteration order
                // and is empty when no config or map is present.
                if (domainList.contains(subDomain)) {
                    certificates.add(certHashMap.get(key));
                }
            }
        }
        return certificates;
    }

    /**
     * Stores the destination flag first, because the recognition may start only later, from
     * onGranted after the permission prompt.
     */
    public void requestSpeechInput(String flag) {
        speechFlag = flag;

        if (PermissionUtils.isGranted(this, Permissions.RECORD_AUDIO.getPermission())) {
            startSpeechRecognition();
        } else {
            // The result comes back through onGranted or onDenied with REQUEST_RECORD_AUDIO.
            PermissionHelper.requestPermission(this, Permissions.RECORD_AUDIO, PermissionConfig.REQUEST_RECORD_AUDIO, this);
        }
    }

    public void setExpressFlag(boolean expressFlag) {
        this.expressFlag = expressFlag;
    }

    /**
     * Registers this activity's handlers with the chat SDK. Most requests are turned into
     * JavaScript calls for the MBK page, posted on the EventBus, and the answer comes back later
     * through the reply methods.
     */
    public void initChatWatcher() {
        ChatSDKManager.setChatWatcher(new AppWatcher() {
            @Override
            public void redirectToMbkFunc(String action1, String action2, String data) {
                // Every argument goes through escapeJs inside single quotes. For example, a, b'c
                // and null give redirectToMbkFunc('a','b\'c','null').
                EventBus.getInstance().post(new EventMessage("key_ocs_jump_mbk_js", "redirectToMbkFunc('" + escapeJs(action1) + "','" + escapeJs(action2) + "','" + escapeJs(data) + "')"));
            }

            @Override
            public void getMbkAccessToken(String oldUserSrcVal, String newUserSrcVal, AppCallback jsCallback) {
                EventBus.getInstance().post(new EventMessage("key_ocs_call_mbk_js", "getMbkAccessToken('" + escapeJs(oldUserSrcVal) + "','" + escapeJs(newUserSrcVal) + "')"));
                // The callback is stored after posting. A reply method called before this line
                // runs would still find the previous callback.
                MainActivity.this.jsCallback = jsCallback;
            }

            @Override
            public void confirmMbkAccessToken(String userSrcVal, String sessionId, String appStr, String hashStr, AppCallback jsCallback) {
                EventBus.getInstance().post(new EventMessage("key_ocs_call_mbk_js", "confirmMbkAccessToken('" + escapeJs(userSrcVal) + "','" + escapeJs(sessionId) + "','" + escapeJs(appStr) + "','" + escapeJs(hashStr) + "')"));
                MainActivity.this.jsCallback = jsCallback;
            }

            @Override
            public void notifyLoginMbk(String userSrcVal, String sessionId, String userType) {

            }

            @Override
            public void getMbkLgnInfo(String instId, AppCallback jsCallback) {
                EventBus.getInstance().post(new EventMessage("key_ocs_call_mbk_js", "getMbkLgnInfo('" + escapeJs(instId) + "')"));
                MainActivity.this.jsCallback = jsCallback;
            }

            @Override
            public void getMbaInfo(String request, AppCallback callback) {
                // Answered at once, unlike the token requests. Saved languages en, zh_CN and zh_TW
                // map to E, S and C, and anything else falls back to E.
                mbaInfoCallback = callback;
                JSONObject jsonObject = new JSONObject();
                String langVal = "";
                String language = LanguageUtil.getSavedLanguage(MainActivity.this);
                switch (language) {
                    case "en": {
                        langVal = "E";
                        break;
                    }
                    case "zh_CN": {
                        langVal = "S";
                        break;
                    }
                    case "zh_TW": {
                        langVal = "C";
                        break;
                    }
                    default: {
                        langVal = "E";
                        break;
                    }
                }
                jsonObject.put("language", langVal);
                jsonObject.put("appId", "com.brilalix.com"); // always com.brilalix.com
                jsonObject.put("oldDeviceToken", AppUtils.getInstance().getDeviceToken(MainActivity.this));
                jsonObject.put("newDeviceToken", AppUtils.getInstance().getFcmToken(MainActivity.this));
                // The reply holds the language letter, the app id and the old and new device
                // tokens from AppUtils.
                mbaInfoCallback.returnValue(jsonObject.toString());
            }

            @Override
            public void notifyMbaAction(Activity activity, String action, String actionName, String extra, AppCallback callback) {
                // Actions without a name are ignored. closeLeftMenu and requestPermission also
                // store the callback that later permission replies use.
                if (!TextUtils.isEmpty(actionName)) {
                    if ("closeLeftMenu".equals(actionName)) {
                        permissionCallback = callback;
                        getLeftMenu().closeDrawer();
                    } else if ("requestPermission".equals(actionName)) {
                        permissionCallback = callback;
                        Logger.debug(TAG, extra);
                        // extra must be JSON with a permission name and a requestCode string, for
                        // example {"permission":"camera","requestCode":"…"}. A non-numeric code
                        // makes Integer.valueOf throw.
                        String permission = JSON.parseObject(extra).getString("permission");
                        int code = Integer.valueOf(JSON.parseObject(extra).getString("requestCode"));
                        switch (permission) {
                            case "camera": {
                                // Request the permission
                                if (!PermissionUtils.isGranted(activity, Permissions.CAMERA.getPermission())) {
                                    // When the permission is missing, the reply is sent later by
                                    // onGranted or onDenied for this code, so the method returns
                                    // here.
                                    PermissionHelper.requestPermission(activity, Permissions.CAMERA, code, MainActivity.this, null);
                                    return;
                                }
                                break;
                            }
                            case "microphone": {
                                // Request the permission
                                if (!PermissionUtils.isGranted(activity, Permissions.RECORD_AUDIO.getPermission())) {
                                    PermissionHelper.requestPermission(activity, Permissions.RECORD_AUDIO, code, MainActivity.this);
                                    return;
                                }
                                break;
                            }
                            case "read_storage": {
                                // Request the permission
                                if (!PermissionUtils.isGranted(activity, Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                                    PermissionHelper.requestPermission(activity, Permissions.READ_EXTERNAL_STORAGE, code, MainActivity.this);
                                    return;
                                }
                                break;
                            }
                            case "write_storage": {
                                // Request the permission
                                if (!PermissionUtils.isGranted(activity, Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                                    PermissionHelper.requestPermission(activity, Permissions.WRITE_EXTERNAL_STORAGE, code, MainActivity.this);
                                    return;
                                }
                                break;
                            }
                            // An unknown permission name returns without any reply.
                            default:
                                return;
                        }
                        // Already granted: replies Y at once, but only if the code is one of the
                        // EXTRA codes that returnPermissionGranted recognises.
                        returnPermissionGranted(code);
                    } else if ("onRequestPermissionsResult".equals(actionName)) {
                        // Passes a result reported by the page to the activity's own permission
                        // handling, which in turn reaches onGranted and onDenied.
                        OnRequestPermissionResult mbaRequestPermissionResult = JSON.parseObject(extra, OnRequestPermissionResult.class);
                        onRequestPermissionsResult(mbaRequestPermissionResult.getRequestCode(), mbaRequestPermissionResult.getPermissions(), mbaRequestPermissionResult.getGrantResults());
                    }
                }
            }

            @Override
            public void getCertFromMbaSrv(String id, String totoken, AppCallback callback) {
                DownloadCertManager.init(MainActivity.this);
                DownloadCertManager.runTask("https://" + totoken, new DownloadCertManager.CertDownloadCallback() {

                    @Override
                    public void onComplete() {
                        X509Certificate cert = null;

                        // After the download, the NortaTo map is searched for the first
                        // certificate whose CN equals totoken; an empty totoken never matches.
                        Map<String, X509Certificate> certHashMap = NortaTo.getInstance().getCertsMap();
                        for (String key : certHashMap.keySet()) {
                            X509Certificate candidate = certHashMap.get(key);
                            String subDN = candidate.getSubjectDN().getName();
                            String subDomain = BOCLFUtils.getCommonName(subDN);

                            if (!TextUtils.isEmpty(totoken) && totoken.equals(subDomain)) {
                                cert = certHashMap.get(key);
                                break;
                            }
                        }
                        JSONObject jsonObject = new JSONObject();
                        if (null != cert) {
                            jsonObject.put("status", "success");
                            // On success the reply carries the certificate's toString text; if no
                            // certificate matched, it carries status error with an empty cert.
                            jsonObject.put("cert", cert.toString());
                            callback.returnValue(jsonObject.toString());
                        } else {
                            jsonObject.put("status", "error");
                            jsonObject.put("cert", "");
                            callback.returnValue(jsonObject.toString());
                        }
                    }

                    @Override
                    public void onCertsUntrusted() {
                        // An untrusted certificate is reported through onError, so the page sees
                        // the same error reply as for other failures.
                        onError(new Exception("Certificate pinning error occurred during the verification of dynamic certificate"));
                    }

                    @Override
                    public void onCertsReady(List<Certificate> certificates) {
                    }

                    @Override
                    public void onError(Exception e) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", "error");
                        jsonObject.put("cert", "");
                        callback.returnValue(jsonObject.toString());
                    }


                    @Override
                    public void onCertNonExist() {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", "error");
                        jsonObject.put("cert", "");
                        callback.returnValue(jsonObject.toString());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", "error");
                        jsonObject.put("cert", "");
                        callback.returnValue(jsonObject.toString());
                    }
                });
            }
        });
    }

    /**
     * Removes every page whose tag contains the given text, then deletes that name followed by
     * digits from the stack. Example: tag BRANCH removes BRANCH1 and BRANCHLIST2 from the manager,
     * and turns MBK\BRANCH1\BRANCH3 into MBK.
     */
    public void removeSameTagFragments(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

            for (Fragment fragment : fragmentList) {
                // Substring match, so BRANCH also matches BRANCHLIST2.
                if (fragment.getTag().contains(tag)) {
                    removeFragment(fragment);
                }
            }
            // Only entries of a backslash, the name and one or more digits are removed, so
            // \BRANCHLIST2 is kept in the stack.
            fragmentTag = fragmentTag.replaceAll("\\\\" + tag + "[0-9]+", "");
            Logger.debug(TAG, "removeSameTagFragment.added done and cur order tag:" + fragmentTag);
        }
    }

    public void setOverlayShown(boolean overlayShown) {
        this.overlayShown = overlayShown;
    }

    /**
     * Runs only when domainCache equals "012", and only the first time per activity, guarded by
     * ocsInitialized.
     */
    public void initOcs() {
        if ("012".equals(AppConstants.domainCache) && !ocsInitialized) {
            ChatSDKManager.mbaInitOcs(this, AppConstants.domainCache , "BRILALIX");
            ocsInitialized = true;
        }
    }

    public void setMbkTimeoutFlag(boolean mbkTimeoutFlag) {
        this.mbkTimeoutFlag = mbkTimeoutFlag;
    }

    /**
     * Substring test on the whole stack, so BRANCH is found when only BRANCHLIST2 is present.
     */
    public boolean hasFragmentTag(String tag) {
        if (fragmentTag.contains(tag)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the top entry and returns the entry now on top. Examples: MBK\BRANCH1\PDFVIEWER2
     * becomes MBK\BRANCH1 and returns BRANCH1; MBK\BRANCH1 becomes MBK and returns MBK; MBK stays
     * MBK and returns -1.
     */
    public String popFragmentTag() {
        String topTag = "-1";

        if (fragmentTag.lastIndexOf("\\") != -1) {
            fragmentTag = fragmentTag.substring(0, fragmentTag.lastIndexOf("\\"));
            // When no backslash is left, lastIndexOf gives -1 and the substring starts at 0, so
            // the whole remaining tag is returned.
            topTag = fragmentTag.substring(fragmentTag.lastIndexOf("\\") + 1, fragmentTag.length());
        }
        Logger.debug(TAG, "cur tag:" + topTag);
        Logger.debug(TAG, "removed done and cur order tag:" + fragmentTag);
        return topTag;
    }

    /**
     * data must parse as a JSON object, or fastjson throws. It is serialized again and given to
     * the stored chat callback.
     */
    public void replyToMbkCallback(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        jsCallback.returnValue(jsonObject.toString());
    }

    /**
     * Brings the stack back to MBK with the counter at 0. Every fragment except MBK and ONLINECHAT
     * is removed, so those two keep their state.
     */
    public void clearFragmentStack() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        fragmentCounter = 0;
        fragmentTag = "MBK";

        for (Fragment fragment : fragmentList) {
            if (!"MBK".equals(fragment.getTag()) && !"ONLINECHAT".equals(fragment.getTag())) {
                removeFragment(fragment);
            }
        }
    }

    /**
     * Same reply path as replyToMbkCallback; all three reply methods answer the single stored
     * jsCallback.
     */
    public void replyToMbkLogin(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        jsCallback.returnValue(jsonObject.toString());
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Same reply path as replyToMbkCallback, answering the callback stored by the last token or
     * login request.
     */
    public void replyToMbkToken(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        jsCallback.returnValue(jsonObject.toString());
    }

    public LeftMenuView getLeftMenu() {
        return leftMenu;
    }

    public List<TeachImage> getTeachImages() {
        return teachImages;
    }

    public FidoBean getFidoBean() {
        return fidoBean;
    }

    public boolean isSessionFlag() {
        return sessionFlag;
    }

    /**
     * True only for domain "012" when AppUtils says the promotion is due and the first config for
     * the saved language has an image.
     */
    public boolean hasFullScreenPromotion() {
        if ("012".equals(AppConstants.domainCache) && AppUtils.getInstance().isPromotionShowDue()) {
            if (getBaseApplication().getFullScreenPromotion() != null) {
                FullScreenPromotion fullScreenPromotion = getBaseApplication().getFullScreenPromotion();

                if (fullScreenPromotion.getResult() != null) {
                    List<FullScreenPromotionConfig> fullScreenPromotionConfigs = new ArrayList<>();
                    String language = LanguageUtil.getSavedLanguage(this);
                    // en, zh_CN and zh_TW pick the en_US, zh_CN and zh_HK lists. Any other
                    // language keeps the empty list and returns false without saving the date.
                    switch (language) {
                        case "en": {
                            fullScreenPromotionConfigs = fullScreenPromotion.getResult().getEn_US();
                            break;
                        }
                        case "zh_CN": {
                            fullScreenPromotionConfigs = fullScreenPromotion.getResult().getZh_CN();
                            break;
                        }
                        case "zh_TW": {
                            fullScreenPromotionConfigs = fullScreenPromotion.getResult().getZh_HK();
                            break;
                        }
                    }

                    if (fullScreenPromotionConfigs != null && fullScreenPromotionConfigs.size() > 0 && fullScreenPromotionConfigs.get(0) != null) {
                        FullScreenPromotionConfig fullScreenPromotionConfig = fullScreenPromotionConfigs.get(0);

                        if (!TextUtils.isEmpty(fullScreenPromotionConfig.getImage())) {
                            return true;
                        } else {
                            // A first entry with no image saves today's date, so
                            // isPromotionShowDue can hold the promotion back until it is due
                            // again.
                            AppUtils.getInstance().saveCurrentDate();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Continues pending actions by request code, then always passes the result to the FIDO
     * handler. File results go to the MBA or MBK page on top, and live verification results go
     * only to the MBK page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PermissionConfig.REQUEST_WRITE_EXTERNAL_STORAGE:
                // Downloads the PDF only if the write permission is now held.
                if (PermissionUtils.isGranted(this, Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                    OpenPdfPresenter.getInstance().requestDownload(this);
                }
                break;
            case PermissionConfig.REQUEST_RECORD_AUDIO:
                startSpeechRecognition();
                break;
            default:
                break;
        }

        // Runs for every request code with the shared fidoBean, after the request-code switch
        // above.
        FidoResultHandler.getInstance().handleActivityResult(this, requestCode, resultCode, data, fidoBean);
        if (currentFragment instanceof MbaFragment) {
            handleFileResult(currentFragment, requestCode, resultCode, data, ((MbaFragment) currentFragment).getSelectedImage());
        } else if (currentFragment instanceof MbkFragment) {
            handleFileResult(currentFragment, requestCode, resultCode, data, ((MbkFragment) currentFragment).getImagePath());
            LiveVerificationManager.getInstance().handleActivityResult(currentFragment, requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The MBK page is asked to check for a PDF intent once the window is attached.
        if (currentFragment instanceof MbkFragment) {
            ((MbkFragment) currentFragment).queryPdfIntent();
        }
    }

    /**
     * super is not called, so the system back action never finishes the activity from here.
     */
    @Override
    public void onBackPressed() {
        // While isFirstLaunchFlag is false, back only closes the left menu.
        if (!AppConstants.isFirstLaunchFlag) {
            if (leftMenu != null) {
                leftMenu.closeDrawer();
            }
            return;
        }
        if (null != currentFragment && !currentFragment.isHidden() && currentFragment.isFullScreen()) {
            // the back press is not handled here
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.debug(TAG, "onConfigurationChanged()");

        // Set on every configuration change, before the orientation and language handling.
        AppConstants.isRunningFlag = true;

        // When the new orientation differs from the one at creation, content height and width are
        // swapped into the stored original width and height. Example: created in portrait and now
        // landscape, the original width is taken from the content height.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // orientation differs from the one at creation
                orientationHelper.setOriginalWidth(orientationHelper.getContentHeight());
                orientationHelper.setOriginalHeight(orientationHelper.getContentWidth());
            } else {
                orientationHelper.setOriginalWidth(orientationHelper.getContentWidth());
                orientationHelper.setOriginalHeight(orientationHelper.getContentHeight());
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // orientation differs from the one at creation
                orientationHelper.setOriginalWidth(orientationHelper.getContentHeight());
                orientationHelper.setOriginalHeight(orientationHelper.getContentWidth());
            } else {
                orientationHelper.setOriginalWidth(orientationHelper.getContentWidth());
                orientationHelper.setOriginalHeight(orientationHelper.getContentHeight());
            }
        }

        // Reapplies the saved language, because a configuration change can replace the locale.
        LanguageUtil.applySavedLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The helper must exist before onConfigurationChanged, which uses it without a null check.
        orientationHelper = new SoftKeyboardHelper(this);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        // Registered with the custom permission, so Android delivers only broadcasts from senders
        // that hold it. The receiver is unregistered in onDestroy.
        registerReceiver(pushReceiver, new IntentFilter("brilalix_mainapp_push_notify_home_activity"), "com.brilalix.com.custom.push.permission", null);
        // Local broadcasts stay in the app's process; both local receivers are unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(captureImageReceiver, new IntentFilter("com.brilalix.CaptureImageAction"));
        LocalBroadcastManager.getInstance(this).registerReceiver(frpErrorReceiver, new IntentFilter("com.brilalix.FRPErrorNotification"));

        // For domain "012", the chat watcher is set up and the IDV/FRP certificates are given to
        // LiveVerificationManager before any page runs.
        if ("012".equals(AppConstants.domainCache)) {
            initChatWatcher();
            List<Certificate> certificates = applyFontScale();
            LiveVerificationManager.getInstance().setCertificates(certificates);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");

        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
        }

        if (captureImageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(captureImageReceiver);
        }

        if (frpErrorReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(frpErrorReceiver);
        }

        // Resets the recognizer and forgets the pending destination.
        if (speechRecognizer != null) {
            speechRecognizer.resetRecognizer();
            speechFlag = "";
        }
    }

    /**
     * An MBK page on top handles the intent itself. Otherwise, push, pdf and other-call-app events
     * end any chat session and return to MBK.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent");
        if (currentFragment instanceof MbkFragment) {
            ((MbkFragment) currentFragment).handleNewIntent(intent);
        } else if ("push".equals(AppEvent.getInstance().getType()) || "pdf".equals(AppEvent.getInstance().getType()) || "other call app".equals(AppEvent.getInstance().getType())) {
            if (currentFragment instanceof OnlineChatFragment) {
                ((OnlineChatFragment) currentFragment).handleSessionEnd();
            }

            // Set before navigating, so the MBK page sees it when it is shown.
            AppConstants.isEnabledFlag = true;
            // Navigating to MBK also clears the stack and every page except MBK and ONLINECHAT.
            navigateTo("MBK");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        // Cleared here and set in onResume; pushReceiver reads it.
        resumed = false;

        if (speechRecognizer != null) {
            speechRecognizer.onAfterShow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        resumed = true;

        if (speechRecognizer != null) {
            speechRecognizer.onBeforeShow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on each start so listening pages know the activity is visible again.
        EventBus.getInstance().post(new EventMessage("key_page_active", ""));
    }

    public void updatePushLaunched() {
        // True for the push, pdf and other call app event types, as read from AppEvent at the time
        // of the call.
        pushLaunched = "other call app".equals(AppEvent.getInstance().getType()) || "push".equals(AppEvent.getInstance().getType()) || "pdf".equals(AppEvent.getInstance().getType());
    }

    public boolean isPushLaunched() {
        return pushLaunched;
    }

    public FunctionInfoBean getFunctionInfo() {
        return functionInfo;
    }

    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    public void setPdfView(View pdfView) {
        this.pdfView = pdfView;
    }

    public void hideLoading() {
        // The isShowing test means calling this twice, or without a show, does nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public boolean isFullscreenFlag() {
        return fullscreenFlag;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isResetTagFlag() {
        return resetTagFlag;
    }

    /**
     * Two-button timeout prompt. The first button asks the page to refresh the session. The second
     * leaves fullscreen video and logs out, either directly in the MBK page or by queueing
     * invokeLogout for it.
     */
    public void showTimeoutDialog() {
        Dialog dialog = DialogUtils.showTwoButtonDialog(MainActivity.this, LanguageUtil.getLocalizedString(this, R.string.timeout_msg), LanguageUtil.getLocalizedString(this, R.string.timeout_continue), LanguageUtil.getLocalizedString(this, R.string.timeout_logout), new DialogUtils.ClickCallback() {
            @Override
            public void invoke() {
                // Posted on the EventBus; the page that handles this key keeps the session alive.
                EventBus.getInstance().post(new EventMessage("key_refresh_abk_session_js", ""));
            }
        }, new DialogUtils.ClickCallback() {
            @Override
            public void invoke() {
                EventBus.getInstance().post(new EventMessage("key_video_exit_fullscreen_MODE", ""));

                // With MBK on top, the logout script runs in it at once.
                if (currentFragment instanceof MbkFragment) {
                    EventBus.getInstance().post(new EventMessage("key_call_load_mbk_js_from_leftmenu", "invokeLogout()"));
                } else {
                    showLoading();
                    AppConstants.isEnabledFlag = false;
                    // Otherwise the logout script is stored as pending and loading shows until the
                    // page listening for key_call_abk_js picks it up.
                    getBaseApplication().setPendingUrl("invokeLogout()");
                    EventBus.getInstance().post(new EventMessage("key_call_abk_js", ""));
                }
            }
        });
        dialog.show();
        // Registered with the base activity after it is shown.
        addDialog(dialog);
    }

    public boolean isExpressFlag() {
        return expressFlag;
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    /**
     * Receives messages posted through getHandler(), so background work can update the UI. Message
     * codes 281, 276 and 279 are handled and any other code is ignored.
     */
    private class MainHandler extends Handler {

        private WeakReference<BaseActivity> activityRef;

        public MainHandler(BaseActivity activity) {
            activityRef = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 281: {
                    // Renders the PDF described by the message data into the view given by
                    // setPdfView.
                    OpenPdfPresenter.getInstance().render(MainActivity.this, message.getData(), pdfView);
                    break;
                }
                case 276: {
                    hideLoading();
                    // Hides loading and builds a new recognizer, which shows its dialog at once.
                    initSpeechRecognizer();
                    break;
                }
                case 279: {
                    if (leftMenu != null) {
                        ArrayList searchResults = null;
                        Bundle bundle = message.getData();

                        if (bundle != null) {
                            // The bundle may hold no result list; showSearchResults then receives
                            // null.
                            searchResults = (ArrayList) bundle.getSerializable("result");
                        }
                        leftMenu.showSearchResults(searchResults);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Marks that a new push arrived. The flag is cleared only if the MBK page can handle it now;
     * otherwise it stays set for later.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getBaseApplication().setHasNewPush(true);

            // Requires the activity to be resumed, MBK on top and its page ready before any
            // JavaScript runs.
            if (resumed && currentFragment instanceof MbkFragment && ((MbkFragment) currentFragment).isReady()) {
                getBaseApplication().setHasNewPush(false);
                ((MbkFragment) currentFragment).runJs("pushMsgSetUnread()");
                ((MbkFragment) currentFragment).runPendingJs();
            }
        }
    };

    private BroadcastReceiver captureImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String tag = intent.getStringExtra("CaptureImageExtra");

                if (!TextUtils.isEmpty(tag)) {
                    // The IDV and FRP capture-entry notifications hide the chat SDK's view; any
                    // other non-empty tag shows it again.
                    if (!"IDVEnterCaptureImageNotification".equals(tag) && !"FRPEnterCaptureImageNotification".equals(tag)) {
                        ChatSDKManager.show();
                    } else {
                        ChatSDKManager.hide();
                    }
                }
            }
        }
    };

    private BroadcastReceiver frpErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String errorInfo = intent.getStringExtra("frpError");
                if (!TextUtils.isEmpty(errorInfo)) {
                    // Only non-empty error text is forwarded, under key_frp_error_info.
                    EventBus.getInstance().post(new EventMessage("key_frp_error_info", errorInfo));
                }
            }
        }
    };

    /**
     * Checks the page type of currentFragment, which may be hidden at that moment.
     */
    public boolean isMbaOnTop() {
        return currentFragment instanceof MbaFragment;
    }

    public boolean isOnlineChatOnTop() {
        return currentFragment instanceof OnlineChatFragment;
    }

    /**
     * Returns the same flag as isOverlayShown.
     */
    public boolean isOverlayOnTop() {
        return overlayShown;
    }

    /** Set to skip the next enterFn call of the page (it only records the function). */
    public boolean isIgnoreEnterFn() {
        return ignoreEnterFn;
    }

    public void setIgnoreEnterFn(boolean ignoreEnterFn) {
        this.ignoreEnterFn = ignoreEnterFn;
    }

    /** Shows the home page's teaching images for the function the page entered. */
    public void updateHomeFunction(FunctionInfoBean info) {
        // Stores the info for showCurrentFunction, then opens the teaching page with the key home,
        // whatever function the info names.
        setFunctionInfo(info);
        Bundle bundle = new Bundle();
        bundle.putString("function.key", "home");
        showFragment("SHOWTEACHIMAGE", bundle);
    }

    /** True while the home page's teaching images are shown. */
    public boolean isHomeLoaded() {
        return homeTeachPageShowing;
    }

    public void setHomeTeachPageShowing(boolean homeTeachPageShowing) {
        this.homeTeachPageShowing = homeTeachPageShowing;
    }

    public void setPromotionShowing(boolean promotionShowing) {
        this.promotionShowing = promotionShowing;
    }

    public void setFromPromotion(boolean fromPromotion) {
        this.fromPromotion = fromPromotion;
    }

    /** Brings the page of the current function back after a teaching or promotion page. */
    public void showCurrentFunction() {
        // Does nothing unless there is both a page on top and stored function info.
        if (currentFragment != null && functionInfo != null) {
            currentFragment.applyFunctionInfo(functionInfo);
        }
    }

    public void setScanMode(boolean scanMode) {
        this.scanMode = scanMode;
    }

    /** Keeps the mobile-banking session alive while another page is shown. */
    public void setKeepSession(boolean keepSession) {
        this.keepSession = keepSession;
    }

    /** Set while a button of a promotion or market page runs its action in the MBK page. */
    public boolean isButtonActionRunning() {
        return buttonActionRunning;
    }

    public void setButtonActionRunning(boolean buttonActionRunning) {
        this.buttonActionRunning = buttonActionRunning;
    }

    /** The MBK page starts with no function entered and no teaching page shown. */
    public void initStartupState() {
        // Resets only these two flags; the other page-state flags keep their values.
        ignoreEnterFn = false;
        homeTeachPageShowing = false;
    }

    /** A page has built its views: the left menu that opened it closes. */
    public void onFragmentViewCreated() {
        // Closes the left menu, if one was built, whenever a page reports that its view is
        // created.
        if (leftMenu != null) {
            leftMenu.closeDrawer();
        }
    }
}
