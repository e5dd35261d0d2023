/*
 * Bridges a host app and the chat SDK through static methods: it puts an invisible float-window
 * fragment into each created activity, keeps the controller of whichever such fragment resumed
 * last, and routes host notifications (page changes, login and logout actions, permission results)
 * to that fragment and to GlobalManager. Login runs as a chain of asynchronous callbacks. The host
 * watcher answers through mCallback, which, depending on App.mUser.channel, goes through
 * isMaintain, handleSSO, token signing and a user-info request until inChatByLogin or registerUser
 * reaches the fragment. State lives in static fields here and in ConstConfig, ChatConstant and
 * App.mUser. So initChatSDK needs the Application, setChatWatcher must come before host-driven
 * calls, and mbaInitOcs must run before page or action notifications, which return early until
 * ConstConfig.isInit is set.
 */
package com.belnoro.chat;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belnoro.chat.floatwindow.FloatWindowManager2;
import com.belnoro.chat.floatwindow.SessionTimer;
import com.belnoro.chat.common.ConstConfig;
import com.belnoro.chat.listener.ActivityLifeCallback;
import com.belnoro.chat.listener.EGXChatProtocol;
import com.belnoro.chat.listener.FloatController;
import com.belnoro.chat.listener.FragmentLifeCallback;
import com.belnoro.chat.listener.FragmentSupportLifeCallback;
import com.belnoro.chat.listener.OnFloatClick;
import com.belnoro.chat.ui.fragment.ChatWindowFragment;
import com.belnoro.chat.ui.fragment.WindowSupportFragment;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.listener.NetworkCallback;
import okhttp3.Call;
import com.belnoro.sdk.video.ChangeUserDialogActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.Logger;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.RandomUtils;
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.ToastUtils;
import com.lc.commonlib.User;
import com.lc.commonlib.language.MultiLanguageUtil;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSDKManager {

    private static final String TAG = "ChatSDKManager";

    /**
     * Host-side watcher installed by setChatWatcher. Callers check it for null before each use;
     * getMbkMbaInfo does not check it, and relies on its only caller, notifyMbkfuncId, having done
     * so.
     */
    private static EGXChatProtocol.AppWatcher mWatcher;
    /**
     * Receives the GlobalManager.sign result for a BRILALIX access token. Only when retCode is 1
     * and a data object is present does it pass the signature and nonce to confirmMbkAccessToken,
     * whose reply comes back through mCallback. Failures are only logged, and other retCodes or
     * malformed JSON are dropped.
     */
    private static NetworkCallback.StringRespBack signCallback = new NetworkCallback.StringRespBack() {
        @Override
        public void onFailure(Call call, IOException e) {
            Logger.getInstance().error(ChatSDKManager.class, "sign token 失败", e);
        }

        @Override
        public void onSuccess(Call call, String value) {
            Logger.getInstance().info(ChatSDKManager.class, "token 签名返回成功:" + value);
            try {
                JSONObject object = new JSONObject(value);
                int retCode = object.optInt("retCode");
                if (retCode == 1) {
                    JSONObject data = object.optJSONObject("data");
                    if (!AppUtil.checkNull(data)) {
                        String signature = data.optString("signature");
                        String nonceStr = data.optString("nonceStr");
                        if (!AppUtil.checkNull(mWatcher)) {
                            Logger.getInstance().info(ChatSDKManager.class, "TS 签名成功:" + ConstConfig.token_sign_ts);
                            // The timestamp is read again from ConstConfig.token_sign_ts, so it is
                            // whatever value the most recent accessToken branch of mCallback
                            // stored before calling sign.
                            mWatcher.confirmMbkAccessToken(String.valueOf(ConstConfig.token_sign_ts), App.mUser.channel, nonceStr, signature, mCallback);
                        }

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Controller of the window fragment that resumed most recently, assigned only in the
     * onFragmentResumed callbacks registered by initChatSDK. It is null until the first such
     * resume, which is why almost every use checks it first.
     */
    private static FloatController mFragment;
    /**
     * Handles the getUserInfo reply at the end of the BRILALIX login chain. It finishes login only
     * if the server echoes the accessToken2 value that handleSSO stored for this attempt. It then
     * picks registerUser or inChatByLogin from ConstConfig.notify_login_status.
     */
    private static NetworkCallback.StringRespBack mUserinfoCallback = new NetworkCallback.StringRespBack() {


        @Override
        public void onFailure(Call call, IOException e) {
            Logger.getInstance().error(ChatSDKManager.class, "获取用户信息失败", e);
        }

        @Override
        public void onSuccess(Call call, String value) {
            Logger.getInstance().info(ChatSDKManager.class, "获取用户信息 返回成功:" + value);
            // registerUser and inChatByLogin show toasts and call the fragment, so parsing and
            // dispatch are posted to the main executor instead of running in the network callback.
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(value);
                        int retCode = object.optInt("retCode");
                        if (retCode == 1) {
                            String data = object.optString("data");
                            // "data" is read as a string and parsed again. A missing field yields
                            // an empty string, which makes the JSONObject constructor throw, and
                            // the catch below then ends the chain silently.
                            JSONObject userInfo = new JSONObject(data);
                            Logger.getInstance().info(ChatSDKManager.class, "notify_login_status:" + ConstConfig.notify_login_status);
                            String accessToken2Cache = SPUtils.getString(ConstConfig.ACCESSTOKEN_KEY_2);
                            String accessToken2Server = userInfo.optString("accessToken2");
                            // Example: handleSSO stored "abcdefghij" under ACCESSTOKEN_KEY_2. A
                            // reply carrying "abcdefghij" continues, while any other value,
                            // including an empty one, logs the mismatch and stops with nothing
                            // sent to the fragment.
                            if (!AppUtil.isEqual(accessToken2Cache, accessToken2Server)) {
                                Logger.getInstance().info(ChatSDKManager.class, "accessToken2验证失败");
                                return;
                            }

                            // The flag is consumed here, so only the first user-info reply after a
                            // LoginSuccess notification registers the user. Later replies take the
                            // inChatByLogin path.
                            if (ConstConfig.notify_login_status) {
                                ConstConfig.notify_login_status = false;
                                registerUser(userInfo.optString("cinName"), userInfo.optString("vbsid"), userInfo.optString("class"), App.mUser.language, userInfo.optString("cin"));
                            } else {
                                inChatByLogin(userInfo.optString("cinName"), userInfo.optString("vbsid"), userInfo.optString("class"), App.mUser.language, userInfo.optString("cin"));
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };
    /**
     * Answer to getMbaInfo from mbaInitOcs and from the "updateLanguage" action. It only applies
     * the language settings and refreshes the float icon; it never starts a login, unlike
     * mCallback.
     */
    private static EGXChatProtocol.AppCallback mLangaugeCallback = new EGXChatProtocol.AppCallback() {

        @Override
        public void returnValue(String jsondata) {
            if (!AppUtil.isMainThread()) {
                throw new IllegalStateException("Current thread is not Main thread!");
            }
            Logger.getInstance().info(ChatSDKManager.class, "更新浮标 jsondata:" + jsondata);
            // A reply that is not valid JSON leaves object null, and the check below then returns
            // without changing anything.
            JSONObject object = null;
            try {
                object = new JSONObject(jsondata);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (AppUtil.checkNull(object)) {
                return;
            }
            MultiLanguageUtil.configLanguage(object);
            if (!AppUtil.checkNull(mFragment)) {
                mFragment.updateFloatIcon();
            }

        }
    };
    /**
     * Shared reply handler for getMbkLgnInfo, getMbaInfo, getMbkAccessToken, confirmMbkAccessToken
     * and notifyMbaAction. It must run on the main thread. It looks at keys in a fixed order:
     * "returnCode" first, then "permission" (which ends processing), then the channel-specific
     * login steps.
     */
    private static EGXChatProtocol.AppCallback mCallback = new EGXChatProtocol.AppCallback() {


        @Override
        public void returnValue(String jsondata) {
            if (!AppUtil.isMainThread()) {
                throw new IllegalStateException("Current thread is not Main thread!");
            }
            Logger.getInstance().info(ChatSDKManager.class, "jsondata:" + jsondata);
            JSONObject object = null;
            try {
                object = new JSONObject(jsondata);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (AppUtil.checkNull(object)) {
                return;
            }

            // A returnCode does not end processing. The same object still goes through the
            // permission check and the channel dispatch below.
            if (object.has("returnCode")) {
                String returnCode = object.optString("returnCode");
                MultiLanguageUtil.configLanguage(object);
                boolean needshowToast = handleReturnCode(returnCode);
                if (needshowToast && !AppUtil.isSimple() && !AppUtil.isEnglish()) {
                    AppUtil.isTraditional();
                }

            }

            // Permission replies go only to the fragment and return early, so a reply to
            // requestPermssion never moves the login chain forward.
            if (object.has("permission")) {

                if (!AppUtil.checkNull(mFragment)) {
                    mFragment.setPermssionResult(object);
                }
                return;
            }

            // The BRILALIX login takes several round trips, each coming back through this callback.
            // First "status":"login" leads to isMaintain, then handleSSO, then getMbkAccessToken.
            // Next "accessToken" leads to sign, then signCallback, then confirmMbkAccessToken.
            // Finally "status":"success" leads to getUserInfo, then mUserinfoCallback, then the
            // chat login.
            if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                // The token is stored under ACCESSTOKEN_KEY because the later "success" step reads
                // it back from preferences to request the user info.
                if (object.has("accessToken")) {
                    String accessToken = object.optString("accessToken");
                    SPUtils.putString(ConstConfig.ACCESSTOKEN_KEY, accessToken);
                    // elapsedRealtime counts milliseconds since boot and is monotonic. The same
                    // value goes to sign here and, through signCallback, to confirmMbkAccessToken.
                    ConstConfig.token_sign_ts = SystemClock.elapsedRealtime();
                    Logger.getInstance().info(ChatSDKManager.class, "TS 签名生成:" + ConstConfig.token_sign_ts);
                    GlobalManager.getInstance().sign(accessToken, App.mUser.channel, ConstConfig.token_sign_ts, signCallback);

                } else if (object.has("status")) {
                    String status = object.optString("status");
                    if (AppUtil.isEqual(status, "success")) {
                        // Uses the token saved by the accessToken branch. If that branch never
                        // ran, whatever value the preferences hold is sent.
                        GlobalManager.getInstance().getUserInfo(SPUtils.getString(ConstConfig.ACCESSTOKEN_KEY), mUserinfoCallback);
                    } else if (AppUtil.isEqual(status, "reject")) {
                        Logger.getInstance().info(ChatSDKManager.class, "mbk签名验证失败");
                    } else if (AppUtil.isEqual(status, "login")) {
                        MultiLanguageUtil.configLanguage(object);
                        notiyClientLanguageChanged(object);
                        if (!AppUtil.checkNull(mFragment)) {
                            mFragment.setSdkLanguage(App.mUser.language);
                        }
                        // For login the whole reply is passed on as jsondata. The logout branch
                        // below passes only the current language string.
                        isMaintain("BRILALIX", "login", object.toString());

                    } else if (AppUtil.isEqual(status, "logout") || AppUtil.isEmpty(status)) {
                        MultiLanguageUtil.configLanguage(object);
                        notiyClientLanguageChanged(object);
                        if (!AppUtil.checkNull(mFragment)) {
                            mFragment.setSdkLanguage(App.mUser.language);
                        }
                        isMaintain("BRILALIX", "logout", App.mUser.language);
                    }
                }
            } else if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE") || AppUtil.isEqual(App.mUser.channel, "BOCPAY")) {
                MultiLanguageUtil.configLanguage(object);
                notiyClientLanguageChanged(object);
                if (!AppUtil.checkNull(mFragment)) {
                    mFragment.setSdkLanguage(App.mUser.language);
                }
                // Both channels in this test pass "MORTGAGE" as the type, so handleSSO sends both
                // to inChatByPayOrMortgage, with the language string as jsondata.
                isMaintain("MORTGAGE", "", App.mUser.language);
            }

        }

    };

    /**
     * Page id from the previous notifyMbaMbkpageId call, starting as empty. Comparing it with the
     * new id tells whether the page changed; it also holds the last page seen during a video call.
     */
    private static String mPrePageID = "";

    //show 悬浮窗
    public static void show() {

        // Returns with nothing changed when ChatUtil.isFloatWindowEnabled() is true. Otherwise the
        // "show" preference is written even if no fragment is registered yet.
        if (ChatUtil.isFloatWindowEnabled()) return;

        SPUtils.putString("chat_float_setting", "show");
        if (!AppUtil.checkNull(mFragment)) {
            mFragment.showWindow();
        }
    }

    //隐藏悬浮按钮
    public static void hide() {

        // Mirror of show: it acts only when isFloatWindowEnabled() is true, and it writes "hide"
        // before telling the fragment, if any.
        if (!ChatUtil.isFloatWindowEnabled()) return;

        SPUtils.putString("chat_float_setting", "hide");
        if (!AppUtil.checkNull(mFragment)) {
            mFragment.hideWindow();
        }
    }

    //只隐藏悬浮窗
    public static void hideWindow() {
        // Unlike hide, this checks nothing and leaves the stored float setting unchanged.
        if (!AppUtil.checkNull(mFragment)) {
            mFragment.hideWindow();
        }
    }

    /**
     * Lifecycle hooks are installed only when the Application itself is passed; any other Context
     * just initialises the language utilities. For each created activity it watches the window
     * fragment so a detached one is replaced and a resumed one becomes mFragment.
     */
    public static void initChatSDK(Context context) {
        Constant.APP_START_IF_HAS_SESSION_END_SESSION = true;
        MultiLanguageUtil.init(context.getApplicationContext());
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ActivityLifeCallback() {

                @Override
                public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                    super.onActivityCreated(activity, savedInstanceState);
                    if (activity instanceof FragmentActivity) {
                        final androidx.fragment.app.FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                        // The false argument limits the callbacks to fragments directly in this
                        // activity's manager, not nested child managers.
                        supportFragmentManager.registerFragmentLifecycleCallbacks(new FragmentSupportLifeCallback() {
                            @Override
                            public void onFragmentDetached(final androidx.fragment.app.FragmentManager v, final Fragment f) {
                                Logger.getInstance().info(ChatSDKManager.class, "onFragmentDetached:===================" + f);

                                // A detached window fragment is replaced through a posted task
                                // instead of being added inside the callback. The replacement goes
                                // through addFragment's tag lookup, so it adds nothing if one is
                                // present.
                                if (f instanceof WindowSupportFragment) {
                                    // Once the activity is finishing, the callback unregisters
                                    // itself and adds nothing, so no fragment is added to an
                                    // activity that is going away.
                                    if (activity.isFinishing()) {
                                        v.unregisterFragmentLifecycleCallbacks(this);
                                        return;
                                    }
                                    SessionTimer.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            addFragment(activity, v, null);
                                        }
                                    });

                                }
                            }

                            @Override
                            public void onFragmentResumed(androidx.fragment.app.FragmentManager v, Fragment f) {
                                if (f instanceof WindowSupportFragment) {
                                    // Each resume moves mFragment to this activity's fragment, so
                                    // SDK calls always reach the activity resumed most recently.
                                    mFragment = (FloatController) f;
                                }
                            }

                        }, false);
                        // A restored activity gets its fragments back from the saved state. Adding
                        // only when savedInstanceState is null keeps a second window fragment from
                        // appearing.
                        if (AppUtil.checkNull(savedInstanceState)) {
                            addFragment(activity, supportFragmentManager, null);
                        }
                    } else {
                        FragmentManager fragmentManager = activity.getFragmentManager();

                        // Framework fragment lifecycle callbacks are registered only above API 26.
                        // On lower levels the fragment is still added below, but it is neither
                        // replaced on detach nor tracked in mFragment.
                        if (Build.VERSION.SDK_INT > 26) {
                            fragmentManager.registerFragmentLifecycleCallbacks(new FragmentLifeCallback() {
                                @Override
                                public void onFragmentDetached(final FragmentManager v, final android.app.Fragment f) {
                                    if (f instanceof ChatWindowFragment) {
                                        if (activity.isFinishing()) {
                                            v.unregisterFragmentLifecycleCallbacks(this);
                                            return;
                                        }
                                        SessionTimer.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                addFragment(activity, null, v);
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onFragmentResumed(FragmentManager fm, android.app.Fragment f) {
                                    if (f instanceof ChatWindowFragment) {
                                        mFragment = (FloatController) f;
                                    }
                                }
                            }, false);
                        }

                        if (AppUtil.checkNull(savedInstanceState)) {
                            addFragment(activity, null, fragmentManager);
                        }
                    }

                }

                // The tag "fragment_window_tag" keeps this to at most one window fragment per
                // manager. A new fragment gets a FloatClickHandler bound to this activity. Only
                // the manager that matches the activity type is used, so the other argument may be
                // null. commitAllowingStateLoss lets the add proceed even after the activity state
                // has been saved.
                private void addFragment(Activity activity, androidx.fragment.app.FragmentManager supportFragmentManager, FragmentManager fragmentManager) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (activity instanceof FragmentActivity) {
                        WindowSupportFragment fragment = (WindowSupportFragment) supportFragmentManager.findFragmentByTag("fragment_window_tag");
                        Log.d(TAG, "addFragment: "+ fragment);
                        if (AppUtil.checkNull(fragment)) {
                            fragment = WindowSupportFragment.newInstance();
                            fragment.setOnFloatClickListener(new FloatClickHandler(activity));
                            supportFragmentManager.beginTransaction().add(fragment, "fragment_window_tag").commitAllowingStateLoss();
                        }
                    } else {
                        ChatWindowFragment fragment = (ChatWindowFragment) fragmentManager.findFragmentByTag("fragment_window_tag");
                        if (AppUtil.checkNull(fragment)) {
                            fragment = ChatWindowFragment.newInstance();
                            fragment.setOnFloatClickListener(new FloatClickHandler(activity));
                            //创建并添加无UI的Fragment
                            fragmentManager.beginTransaction().add(fragment, "fragment_window_tag").commitAllowingStateLoss();
                        }

                    }
                }
            });
        }
    }

    /**
     * Sends the language to the chat server only when the reply carries a "language" value that
     * differs from App.mUser.language and the session status is "established". In every other case
     * it does nothing.
     */
    private static void notiyClientLanguageChanged(final JSONObject obj) {
        if (obj.has("language")) {
            final String languageNew = obj.optString("language");
            if (!AppUtil.isEqual(App.mUser.language, languageNew)) {
                // language has changed, notify it while a session is established
                if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {

                    GlobalManager.getInstance().sendLanguage();
                }
            }
        }
    }

    /**
     * Returns true for 00001 to 00003, 00005 to 00008 and 99999. It returns false for 00000,
     * 00004, 00009 and any code not listed.
     */
    private static boolean handleReturnCode(String returnCode) {
        if (AppUtil.isEqual(returnCode, "00000")) {
            return false;
        } else if (AppUtil.isEqual(returnCode, "00001")) {
            return true;
        } else if (AppUtil.isEqual(returnCode, "00002")) {
            return true;
        } else if (AppUtil.isEqual(returnCode, "00003")) {
            return true;
        } else if (AppUtil.isEqual(returnCode, "00004")) {
            return false;
        } else if (AppUtil.isEqual(returnCode, "00005")) {
            return true;
        } else if (AppUtil.isEqual(returnCode, "00006")) {
            return true;
        } else if (AppUtil.isEqual(returnCode, "00007")) {
            return true;
        } else if (AppUtil.isEqual(returnCode, "00008")) {
            return true;
        } else if (AppUtil.isEqual(returnCode, "00009")) {
            return false;
        } else if (AppUtil.isEqual(returnCode, "99999")) {
            return true;
        }
        return false;
    }

    /**
     * Puts the co-browse, init, fade and first-chat flags back to their starting values and drops
     * an open socket. mbaInitOcs calls this before setting isInit again.
     */
    public static void reset() {
        ChatConstant.sIsNeedCallCobwer = true;
        ConstConfig.isInit = false;
        FloatWindowManager2.fadeDone = false;
        ChatConstant.isFirstInChat = true;
        if (GlobalManager.getInstance().isSocketConnect()) {
            GlobalManager.getInstance().disConnect();
        }
    }

    public static void setChatWatcher(EGXChatProtocol.AppWatcher appWatcher) {
        mWatcher = appWatcher;
    }

    /**
     * Guarded by ConstConfig.isInit, so repeat calls do nothing until reset clears the flag. It
     * builds a User with fixed routing fields, the given bank code and channel, and passes it to
     * GlobalManager.init with the app's debug flag. It then asks the host for language info and
     * shows an existing window.
     */
    public static void mbaInitOcs(Activity activity, String bankCode, String channel) {
        if (ConstConfig.isInit) {
            return;
        }
        ChatSDKManager.reset();

        ConstConfig.isInit = true;
        User user = new User();
        user.skillGroup = "Chat distribution for processing";
        user.silentGroup = "boc_silent";
        user.bizType = "231";
        user.tenantId = "boc";
        user.channelType = "appchat";
        // fromuser is a new random 15-capital-letter string on every initialisation.
        user.fromuser = RandomUtils.getRandomCapitalLetters(15);

        user.userName = "匿名用户";
        user.channel = channel;
        user.bankCode = bankCode;

        //SDK initialization
        GlobalManager.getInstance().init(user, AppUtil.isApkInDebug(activity), activity);

        if (!AppUtil.checkNull(mWatcher)) {
            mWatcher.getMbaInfo("OCS", mLangaugeCallback);
        }

        if (!AppUtil.checkNull(mFragment)) {
            mFragment.showWindow();
        }
    }

    /**
     * Forwards an action to the host. Any reply comes back through mCallback, where a "permission"
     * key is handed to the fragment.
     */
    public static void requestPermssion(final Activity activity, String function, String content) {
        if (!AppUtil.checkNull(mWatcher)) {
            mWatcher.notifyMbaAction(activity, "OCS", function, content, mCallback);
        }

    }

    public static void requestPermissionResult(String permissionResult) {
        if (!AppUtil.checkNull(mWatcher)) {
            // No activity is passed for this action, only the result string.
            mWatcher.notifyMbaAction(null, "OCS", "onRequestPermissionsResult", permissionResult, mCallback);
        }
    }

    public static String getPrePageID() {
        return mPrePageID;
    }

    /**
     * Ignored until mbaInitOcs has run and App.mUser exists. It records the current page id and
     * any non-empty functionId. During a video call it re-evaluates screen sharing. Otherwise,
     * only while the session status is "normal", it starts or cancels the tips timer for the
     * tracked pages.
     */
    public static void notifyMbaMbkpageId(long sessiontimp, String channelCode, String functionId, String sCurrentPageId) {
        Logger.getInstance().info(ChatSDKManager.class, "notifyMbaMbkpageId==functionid:" + functionId + ";pageId:" + sCurrentPageId + ";channelCode:" + channelCode);
        if (!ConstConfig.isInit) {
            return;
        }
        if (AppUtil.checkNull(App.mUser)) {
            Logger.getInstance().error(ChatSDKManager.class, "please init sdk first");
            return;
        }
        ChatConstant.sCurrentPageId = sCurrentPageId;
        if (!AppUtil.checkNull(functionId) && !AppUtil.isEmpty(functionId)) {
            App.mUser.functionId = functionId;
        }

        if (VideoManager.getInstance().isOnTheLine()) {
            // During a call the previous id is updated here, because this branch returns before
            // the update at the end of the method.
            mPrePageID = sCurrentPageId;

            // With VideoConfig.cobrower_status equal to 2 the method leaves screen sharing as it
            // is.
            if(VideoConfig.cobrower_status == 2){
                return;
            }

            boolean isNeedCobwer;
            if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                isNeedCobwer = Constant.WHITE_PAGE_LIST_FOR_MBK.contains(sCurrentPageId);
            } else {
                isNeedCobwer = Constant.WHITE_PAGE_LIST_FOR_MORTGAGE.contains(sCurrentPageId);
            }
            handleShareScreen(sCurrentPageId, isNeedCobwer);
            return;
        }


        // In any other status the method returns before updating mPrePageID. The next "normal"
        // notification is therefore compared with the last page handled in the normal state.
        if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) return;

        //页面倒计时
        boolean isSamePageID;
        boolean mIsNeedTimer;
        if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
            // Leaving the tracked BRILALIX pages cancels any pending tips timer.
            if (!Constant.BRILALIX_PAGEIDS.contains(sCurrentPageId)) {
                SessionTimer.cancelTipsTimer();
            } else {

                // Example: mPrePageID "/a" and current "/loan/mortgage.do" (a tracked page) give
                // isSamePageID false, and showTimer(true, true) is called. The argument named
                // isSamePageID in showTimer and timer is true when the page changed. Repeating
                // "/loan/mortgage.do" passes false, and the running timer is left alone.
                isSamePageID = AppUtil.isEqual(mPrePageID, sCurrentPageId);
                mIsNeedTimer = AppUtil.isEqual("/loan/mortgage.do", sCurrentPageId);
                showTimer(mIsNeedTimer, !isSamePageID);
            }

        } else if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE")) {

            if (!Constant.MORTGAGE_PAGEIDS.contains(sCurrentPageId)) {
                SessionTimer.cancelTipsTimer();
            } else {

                isSamePageID = AppUtil.isEqual(mPrePageID, sCurrentPageId);
                // Every tracked MORTGAGE page goes through the service-time check in showTimer
                // before a timer is scheduled.
                mIsNeedTimer = true;
                showTimer(mIsNeedTimer, !isSamePageID);
            }
        }


        // Updated only after the timer decision, so the comparison above always uses the earlier
        // page.
        mPrePageID = sCurrentPageId;
    }

    /**
     * The fragment's co-browse state is updated even outside a call. The status value, the message
     * to the agent, the history upload and the sharing change happen only while VideoManager
     * reports a call. cobrower_status becomes 1 on start and 4 otherwise.
     */
    public static void setCobrowerStatus(boolean status, boolean mIsNeedTimer) {
        if (!AppUtil.checkNull(mFragment)) {
            mFragment.setCobrowerStatus(status);
        }

        if (!VideoManager.getInstance().isOnTheLine()) {
            return;
        }

        VideoConfig.cobrower_status = status ? 1 : 4;
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("MsgId", UUID.randomUUID().toString());
            // MsgType is always sent. mIsNeedTimer only picks between the audio-only and pause types.
            String type = status ? "Co-browsing_Start" : mIsNeedTimer ? "Co-browsing_Only_Audio" : "Co-browsing_Pause";
            mJsonObject.put("MsgType", type);
            mJsonObject.put("EnableVideo", "");
            mJsonObject.put("Content", "");

            JSONObject mUserdataObj = new JSONObject();
            mJsonObject.put("UserData", mUserdataObj);
            // The message carries a fresh UUID as MsgId, empty EnableVideo and Content fields, and
            // an empty UserData object.
            GlobalManager.getInstance().sendCobwerMsg(mJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // History is uploaded only while sIsNeedCallCobwer is true, and the flag is cleared below
        // only on "ocsappchat". Example: two calls on "ocsappchat" upload once, and a call on any
        // other page sets the flag again so the next call uploads.
        if (ChatConstant.sIsNeedCallCobwer) {
            GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
        }

        if (ChatConstant.sCurrentPageId.equals("ocsappchat")) {
            ChatConstant.sIsNeedCallCobwer = false;
        } else {
            ChatConstant.sIsNeedCallCobwer = true;
        }
        VideoManager.getInstance().shareScreen(status);
    }

    /**
     * Ignored until initialised and App.mUser exists. Each actionId check is independent, but a
     * single string matches at most one of them. "LoginSuccess" starts the login chain through
     * getMbkMbaInfo, and the other actions go to the fragment or refresh the language.
     */
    public static void notifyMbkfuncId(long sessiontimp, String functionId, String actionId) {
        Logger.getInstance().info(ChatSDKManager.class, "notifyMbkfuncId==functionid:" + functionId + ";actionId:" + actionId);
        if (!ConstConfig.isInit) {
            return;
        }
        if (AppUtil.checkNull(App.mUser)) {
            Logger.getInstance().error(ChatSDKManager.class, "please init sdk first");
            return;
        }
        if (!AppUtil.checkNull(functionId) && !AppUtil.isEmpty(functionId)) {
            App.mUser.functionId = functionId;
        }
        if (AppUtil.isEqual(actionId, "LoginSuccess")) {
            if (!AppUtil.checkNull(mWatcher)) {
                Logger.getInstance().info(ChatSDKManager.class, "loginByLink:" + ConstConfig.loginByLink);
                // A link-driven login clears loginByLink and leaves notify_login_status alone.
                // Otherwise the flag is set, which later makes isMaintain skip the service-time
                // check and makes mUserinfoCallback call registerUser.
                if (ConstConfig.loginByLink) {
                    ConstConfig.loginByLink = false;
                } else {
                    ConstConfig.notify_login_status = true;
                }

                getMbkMbaInfo();
            }

        }

        if (AppUtil.isEqual(actionId, "LogoutSuccess")) {
            if (!AppUtil.checkNull(mWatcher)) {
                if (!AppUtil.checkNull(mFragment)) {
                    mFragment.unRegisterUser();
                }

            }
        }

        if (AppUtil.isEqual(actionId, "LoginSkip")) {
            if (!AppUtil.checkNull(mFragment)) {
                mFragment.goProtoclActivity();
            }
        }

        if (AppUtil.isEqual(actionId, "receivePushNotification")) {
            if (!AppUtil.checkNull(mFragment)) {
                mFragment.zoomCustomerAgent();
            }
        }

        if (AppUtil.isEqual(actionId, "updateLanguage")) {
            if (!AppUtil.checkNull(mWatcher)) {
                mWatcher.getMbaInfo("OCS", mLangaugeCallback);
            }

        }
    }

    /**
     * With a watcher it first fetches a certificate from the host. The "cert" preference is
     * written only on status "success", but the connection attempt follows any parsable reply. An
     * empty or unparsable reply returns before connecting. Without a watcher it connects at once.
     */
    public static void startConnect() {
        if (!AppUtil.checkNull(mWatcher)) {
            mWatcher.getCertFromMbaSrv(App.mUser.channel, ChatUtil.getServerHost(), new EGXChatProtocol.AppCallback() {

                @Override
                public void returnValue(String jsondata) {
                    Logger.getInstance().info(ChatSDKManager.class, "getCertFromMbaSrv:" + jsondata);

                    if (AppUtil.checkNull(jsondata) || AppUtil.isEmpty(jsondata)) {
                        return;
                    }

                    JSONObject object = null;
                    try {
                        object = new JSONObject(jsondata);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (AppUtil.checkNull(object)) {
                        return;
                    }
                    String status = object.optString("status");
                    if (AppUtil.isEqual(status, "success")) {
                        String certfile = object.optString("cert");
                        SPUtils.putString("cert", certfile);
                    }
                    // Runs whether or not the cert request succeeded, so a failed status still
                    // attempts a connection with any previously stored certificate.
                    GlobalManager.getInstance().startConnectIfNotOpen();
                }
            });
        } else {
            GlobalManager.getInstance().startConnectIfNotOpen();
        }
    }

    /**
     * Queries the host only for its side effect. The replies are logged and not parsed, and
     * nothing happens without a watcher.
     */
    public static void keepMbkSession() {

        Logger.getInstance().info(ChatSDKManager.class, "keepMbkSession");
        if (!AppUtil.checkNull(mWatcher)) {
            if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                mWatcher.getMbkLgnInfo("OCS", new EGXChatProtocol.AppCallback() {
                    @Override
                    public void returnValue(String jsondata) {
                        Logger.getInstance().info(ChatSDKManager.class, "keepMbkSession getMbkLgnInfo:" + jsondata);
                    }
                });
            } else {
                mWatcher.getMbaInfo("OCS", new EGXChatProtocol.AppCallback() {
                    @Override
                    public void returnValue(String jsondata) {
                        Logger.getInstance().info(ChatSDKManager.class, "keepMbkSession getMbaInfo:" + jsondata);
                    }
                });
            }
        }
    }

    /**
     * Float-window listener attached to each window fragment by addFragment. It holds the activity
     * the fragment was created for, which is what permission requests are sent with.
     */
    static class FloatClickHandler implements OnFloatClick {

        private Activity activity;

        public FloatClickHandler(Activity activity) {

            this.activity = activity;
        }

        @Override
        public void onLineTrade(String pageid) {
            if (!AppUtil.checkNull(mWatcher)) {
                // Passes the page id to the host with an empty third argument; without a watcher
                // the tap does nothing.
                mWatcher.redirectToMbkFunc("OCS", pageid, "");
            }



        }

        @Override
        public void notifyMbaAction() {
            requestPermssion(activity, "closeLeftMenu", "");
        }

        @Override
        public void onFloatClick() {
            // A tap cancels the session timer, starts the connection and asks the host for login
            // info. The reply goes through mCallback and starts the channel's login chain.
            SessionTimer.cancelSessionTimer();
            Logger.getInstance().info(ChatSDKManager.class, "onFloatClick:" + mWatcher);
            startConnect();

            if (!AppUtil.checkNull(mWatcher)) {
                if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                    mWatcher.getMbkLgnInfo("OCS", mCallback);
                } else {
                    mWatcher.getMbaInfo("OCS", mCallback);
                }
            }
        }
    }

    /**
     * Same channel routing as onFloatClick. It does not check mWatcher itself, so callers must
     * ensure it is set.
     */
    private static void getMbkMbaInfo() {
        if (AppUtil.isEqual("BRILALIX", App.mUser.channel)) {
            mWatcher.getMbkLgnInfo("OCS", mCallback);
        } else {
            mWatcher.getMbaInfo("OCS", mCallback);
        }
    }

    /**
     * For BRILALIX login a fresh 10-letter accessToken2 is stored before the host is asked for an
     * access token, so mUserinfoCallback can later match the server's echo against it. Any other
     * BRILALIX status is handled as a logout entry.
     */
    private static void handleSSO(String isMortgage, String jsondata, String status) {
        // Only "MORTGAGE" and "BRILALIX" are handled. Any other value does nothing.
        if (AppUtil.isEqual(isMortgage, "MORTGAGE")) {
            inChatByPayOrMortgage(jsondata);
        } else {
            if (AppUtil.isEqual(isMortgage, "BRILALIX")) {
                if (AppUtil.isEqual(status, "login")) {
                    if (!AppUtil.checkNull(mWatcher)) {

                        String accessToken2Random = RandomUtils.getRandomLetters(10);
                        SPUtils.putString(ConstConfig.ACCESSTOKEN_KEY_2, accessToken2Random);
                        mWatcher.getMbkAccessToken("OCS", accessToken2Random, mCallback);
                    }

                } else {
                    inChatByLogout(jsondata);
                }
            }
        }
    }

    /**
     * Inside the check, non-whitelisted pages call updateCobwer(false, true) and whitelisted pages
     * call updateCobwer(true, false). Channels other than BRILALIX and MORTGAGE return before
     * either call.
     */
    public static void handleShareScreen(String currentPageId, boolean isNeedCobwer) {
        // Share permission is evaluated only for desktop media, and only for the BRILALIX and
        // MORTGAGE channels. The caller's isNeedCobwer value is not read here, and the whitelist
        // lookup is done again.
        boolean isValidFlag = AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop");

        if (isValidFlag) {
            boolean isSharePagePermission = true;

            if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                isSharePagePermission = Constant.WHITE_PAGE_LIST_FOR_MBK.contains(currentPageId);
            } else if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE")) {
                isSharePagePermission = Constant.WHITE_PAGE_LIST_FOR_MORTGAGE.contains(currentPageId);
            } else {
                return;
            }

            if (!isSharePagePermission) {
                mFragment.updateCobwer(false, true);
            } else {
                mFragment.updateCobwer(true, false);
            }
        }
    }

    /**
     * Like the three entry helpers below, it shows a toast and stops when there is no network
     * connection, and does nothing if no fragment has resumed yet.
     */
    private static void inChatByPayOrMortgage(String jsondata) {

        if (!NetWorkUtils.isNetworkConnected(App.getAppCtx())) {
            ToastUtils.getInsctance().show(App.getAppCtx(), "当前网络不可用");
            return;
        }

        if (!AppUtil.checkNull(mFragment)) {
            mFragment.inChatByPayOrMortgage(jsondata);
        }
    }

    private static void inChatByLogout(String jsondata) {
        if (!NetWorkUtils.isNetworkConnected(App.getAppCtx())) {
            ToastUtils.getInsctance().show(App.getAppCtx(), "当前网络不可用");
            return;
        }

        if (!AppUtil.checkNull(mFragment)) {
            mFragment.inChatByLogout(jsondata);
        }
    }

    private static void inChatByLogin(String cinName, String vbsid, String cifClass, String langauge, String cin) {
        if (!NetWorkUtils.isNetworkConnected(App.getAppCtx())) {
            ToastUtils.getInsctance().show(App.getAppCtx(), "当前网络不可用");
            return;
        }

        if (!AppUtil.checkNull(mFragment)) {
            // The first argument is always "login". The cinName, vbsid, class and cin values come
            // from the user-info reply, and the language from App.mUser.
            mFragment.inChatByLogin("login", cinName, vbsid, cifClass, langauge, cin);
        }
    }

    private static void registerUser(String cinName, String vbsid, String cifClass, String langauge, String cin) {
        if (!NetWorkUtils.isNetworkConnected(App.getAppCtx())) {
            ToastUtils.getInsctance().show(App.getAppCtx(), "当前网络不可用");
            return;
        }

        if (!AppUtil.checkNull(mFragment)) {
            // Uses the same argument order as inChatByLogin, but the fragment is asked to register
            // the user instead of entering chat.
            mFragment.registerUser("login", cinName, vbsid, cifClass, langauge, cin);
        }
    }

    /**
     * After a LoginSuccess notification the flag skips the server check and goes straight to
     * handleSSO. Otherwise judgeServiceTime with "SystemMaintain" decides. A request failure, a
     * retCode other than 1, or a false result outside an established session shows the
     * "not_in_services" dialog on the main thread.
     */
    private static void isMaintain(final String isMortgage, final String status, final String jsondata) {
        Logger.getInstance().debug(ChatSDKManager.class, "isMaintain: type:" + isMortgage + ";status:" + status + ";returnvalue:" + jsondata);
        // skip the maintenance-time check after a login notification
        if (ConstConfig.notify_login_status) {
            handleSSO(isMortgage, jsondata, status);
            return;
        }

        GlobalManager.getInstance().judgeServiceTime(new NetworkCallback.StringRespBack() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(ChatSDKManager.class, "请求接口失败", e);

                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ChangeUserDialogActivity.startDialogActivity(App.getAppCtx(), "not_in_services");
                    }
                });

            }

            @Override
            public void onSuccess(Call call, final String responseValue) {
                Logger.getInstance().info(ChatSDKManager.class, "是否是维护时间:" + responseValue);
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean isValid = false;
                            JSONObject mJsonObject = new JSONObject(responseValue);
                            int retCode = mJsonObject.optInt("retCode");
                            if (retCode == 1) {
                                boolean isDataValid = mJsonObject.optBoolean("data");
                                // An established session always passes. Example: status
                                // "established" with data false still reaches handleSSO, while
                                // status "normal" with data false shows the dialog.
                                isValid = (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) ? true : isDataValid;
                                if (isValid) {
                                    handleSSO(isMortgage, jsondata, status);
                                    return;
                                }
                            }
                            ChangeUserDialogActivity.startDialogActivity(App.getAppCtx(), "not_in_services");
                        } catch (JSONException e) {
                            // A malformed response is only printed, so neither handleSSO nor the
                            // dialog runs.
                            e.printStackTrace();
                        }
                    }
                });

            }
        }, "SystemMaintain");
    }

    /**
     * When isMortgage is true, timer runs only if judgeServiceTime with "MORTGAGE" returns retCode
     * 1 and data true. A failure or false result schedules nothing. When it is false, timer runs
     * at once. onSuccess calls timer directly on the callback's thread; unlike isMaintain, it does
     * not post to the main executor.
     */
    private static void showTimer(boolean isMortgage, boolean isSamePageID) {
        Logger.getInstance().info(ChatSDKManager.class, "isSamePageID:" + isSamePageID);
        Logger.getInstance().info(ChatSDKManager.class, "isMortgage:" + isMortgage);
        if (isMortgage) {
            GlobalManager.getInstance().judgeServiceTime(new NetworkCallback.StringRespBack() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.getInstance().error(ChatSDKManager.class, "工作时间获取失败:", e);
                }

                @Override
                public void onSuccess(Call call, final String responseValue) {
                    Logger.getInstance().info(ChatSDKManager.class, "工作时间请求成功:" + responseValue);
                    boolean isValid = false;
                    try {
                        JSONObject mJsonObject = new JSONObject(responseValue);
                        int retCode = mJsonObject.optInt("retCode");
                        if (retCode == 1) {
                            isValid = mJsonObject.optBoolean("data");

                            if (isValid) {
                                ChatSDKManager.timer(isSamePageID);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, "MORTGAGE");
        } else {
            ChatSDKManager.timer(isSamePageID);
        }
    }

    /**
     * Only a true argument (a page change) restarts the tips timer. The pending one is cancelled
     * first, so at most one scheduled hint comes from this method. A false argument leaves any
     * running timer untouched.
     */
    private static void timer(boolean isSamePageID) {
        Logger.getInstance().info(ChatSDKManager.class, "timer:" + isSamePageID);
        if (isSamePageID) {
            SessionTimer.cancelTipsTimer();
            SessionTimer.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    // The fragment is read when the task runs, so the hint goes to whichever
                    // window fragment resumed last.
                    if (!AppUtil.checkNull(mFragment)) {
                        mFragment.showWindowHint();
                    }
                }
            });
        }
    }
}
