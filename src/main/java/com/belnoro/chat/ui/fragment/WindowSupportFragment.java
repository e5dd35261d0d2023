/*
 * Drives an in-app floating chat button and hint bubble for the host activity, and routes chat
 * entry requests to the right screen. The host calls the FloatController methods to record the
 * user and language, and then to open chat. Those calls, the network callbacks and a delayed timer
 * all post numbered messages to WindowHandler, which runs them on the main thread and opens the
 * protocol page, the guide video or the chat screen. ActionReceiver listens for local broadcasts
 * about unread counts, agent names, hang-ups, timers and co-browse joins, and updates the floating
 * window to match. Per-user flags live in SPUtils under keys that start with the user's its value.
 */
package com.belnoro.chat.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.floatwindow.FloatWindowManager2;
import com.belnoro.chat.listener.FloatController;
import com.belnoro.chat.listener.OnFloatClick;
import com.belnoro.chat.listener.OnPermission;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.chat.ui.activity.DialogActivity;
import com.belnoro.chat.ui.activity.PlayerActivity;
import com.belnoro.chat.ui.activity.ProtocolActivity;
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
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.SetLanguageUtils;
import com.lc.commonlib.language.MultiLanguageUtil;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowSupportFragment extends Fragment implements FloatController {

    /**
     * Weak so the fragment does not keep a finished activity alive; every launch path reads it and
     * returns when get() gives null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Built in onCreate from the host activity, so every lifecycle and controller method that
     * touches it must run after onCreate.
     */
    private FloatWindowManager2 floatWindow;
    private OnFloatClick floatClickListener;
    private OnPermission permissionListener;
    /**
     * While true, setOnPermissionListener keeps the listener already set.
     */
    private boolean permissionLocked = false;
    /**
     * The pending 5-second task that drops the hint bubble back to normal mode; kept so a newer
     * hint or onDestroy can cancel it.
     */
    private ScheduledFuture timerFuture;
    /**
     * Set to null in onDestroyView, which is why every sender checks it first: once it is null,
     * late network replies and timer ticks post nothing.
     */
    private Handler handler;
    private ActionReceiver receiver;
    private IntentFilter receiverFilter;

    /**
     * Plain factory; all setup waits for onCreate.
     */
    public static WindowSupportFragment newInstance() {
        return new WindowSupportFragment();
    }


    /**
     * Copies the host's values into the shared App.mUser. The display name follows loginStatus:
     * only "login" keeps the account as userName, and any other status, including "logout", stores
     * a fixed anonymous name.
     */
    private void saveUserInfo(String account, String its, String segment, String language, String cinNumber, String loginStatus) {
        App.mUser.segment = segment;
        App.mUser.its = its;
        App.mUser.real_username = account;
        App.mUser.language = language;
        App.mUser.cinNumber = cinNumber;
        App.mUser.loginStatus = loginStatus;
        if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
            App.mUser.userName = account;
        } else {
            App.mUser.userName = "匿名用户";
        }
    }

    /**
     * Created once and reused. The no-argument Handler binds to the Looper of the thread that runs
     * onCreate, so handleMessage runs on the main thread even when a network callback posts from
     * another thread.
     */
    private void initHandler() {
        if (AppUtil.checkNull(handler)) {
            handler = new WindowHandler(this);
        }
    }

    /**
     * One receiver handles both actions, "com.window.action.event" for window updates and
     * "com.window.action.timer" for call timers and co-browse joins. It registers with
     * LocalBroadcastManager, so it only sees broadcasts sent inside this app.
     */
    private void registerReceiver() {
        if (AppUtil.checkNull(receiver)) {
            receiver = new ActionReceiver();
        }
        if (AppUtil.checkNull(receiverFilter)) {
            receiverFilter = new IntentFilter("com.window.action.event");
            receiverFilter.addAction("com.window.action.timer");
        }
        LocalBroadcastManager.getInstance(App.getAppCtx()).registerReceiver(receiver, receiverFilter);
    }

    /**
     * Does nothing when registerReceiver never ran, because receiver is then still null.
     */
    private void unregisterReceiver() {
        if (!AppUtil.checkNull(receiver)) {
            LocalBroadcastManager.getInstance(App.getAppCtx()).unregisterReceiver(receiver);
        }
    }

    /**
     * Message 3. With no connection, or once the activity is gone, it does nothing and shows no
     * notice.
     */
    private void startChatting() {
        if (isNetworkUnavailable()) {
            return;
        }
        if (AppUtil.checkNull(activityRef.get())) {
            return;
        }
        ChattingResolvedActivity.startChat(activityRef.get(), "");
    }

    private boolean isNetworkUnavailable() {
        return !NetWorkUtils.isNetworkConnected(App.getAppCtx());
    }

    /**
     * Message 2. Plays the guide animation from ChatUtil's URL in PlayerActivity, tagged "guide",
     * before the user first chats with the robot.
     */
    private void goGuidePlayer() {
        if (isNetworkUnavailable()) {
            return;
        }
        String location = ChatUtil.getAnimationUrl();
        if (AppUtil.checkNull(activityRef.get())) {
            return;
        }
        PlayerActivity.start(activityRef.get(), location, "guide", -1);
    }


    /**
     * Used only by inChatByLogout, which goes to the protocol page without first checking the
     * stored agreement flag.
     */
    private void redirectToProtocol() {
        goProtoclActivity();
    }


    /**
     * Asks the server whether this its value has accepted the usage agreement. Only a JSON reply
     * with retCode 1 and a "data" object counts. In that case it stores agreementFlag (1 gives
     * "true") and agreementVersion under the user's keys. With flag 1 it continues to
     * goRobotVideoOrChat. A failed request, bad JSON, any other retCode, missing data or flag 0
     * all post message 4 and show the protocol page.
     */
    private void fetchUseProtocol() {
        GlobalManager.getInstance().getUseProtocol(App.mUser.its, new NetworkCallback.StringRespBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(WindowSupportFragment.class, "getUseProtocol", e);
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(4);
                }
            }

            @Override
            public void onSuccess(Call call, String data) {
                Logger.getInstance().info(WindowSupportFragment.class, "getUseProtocol:" + data);
                // The object is built inside try so a parse error leaves it null, and the null
                // check below sends that case to the protocol page too.
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObj == null) {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(4);
                    }
                    return;
                }

                int code = jsonObj.optInt("retCode");
                if (code == 1) {
                    JSONObject jsonData = jsonObj.optJSONObject("data");
                    if (AppUtil.checkNull(jsonData)) {
                        if (!AppUtil.checkNull(handler)) {
                            handler.sendEmptyMessage(4);
                        }
                        return;
                    }
                    int agreementFlag = jsonData.optInt("agreementFlag");
                    //false表示需要开启，true表首次使用接口后不需要跳转
                    SPUtils.putString(App.mUser.its + "protocol", agreementFlag == 1 ? "true" : "false");
                    String agreeVersion = jsonData.optString("agreementVersion");

                    SPUtils.putString(App.mUser.its + "protocol_version", agreeVersion);
                    if (agreementFlag == 1) {
                        goRobotVideoOrChat();
                    } else {
                        if (!AppUtil.checkNull(handler)) {
                            handler.sendEmptyMessage(4);
                        }
                    }
                } else {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(4);
                    }
                }
            }
        });
    }


    /**
     * 根据不同的语言获取对应的文本展
     */
    private void showGuideText() {
        // Message 6. The first part maps the system locale onto App.mUser.language. zh_CN gives
        // "cn" and zh_TW gives "zh-hk". Any other zh country, such as zh_HK, leaves the value as
        // it was, and every non-Chinese language gives "en".
        android.content.res.Configuration configuration = getResources().getConfiguration();
        Locale locale = configuration.locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (AppUtil.isEqual(language, "zh")) {
            if (AppUtil.isEqual(country, "CN")) {
                App.mUser.language = "cn";
            } else if (AppUtil.isEqual(country, "TW")) {
                App.mUser.language = "zh-hk";
            }
        } else {
            App.mUser.language = "en";
        }

        // The hint only appears from normal mode, so a co-browse or call mode is never covered by
        // the bubble.
        if (FloatWindowManager2.displayMode == FloatWindowManager2.DISPLAY_MODE_NORMAL) {
            // The text depends on the channel. MORTGAGE gets the contact-expert text. BRILALIX
            // gets the need-assist text, unless the previous page was "/loan/mortgage.do", where
            // it also gets the contact-expert text. BOCPAY gets the need-assist text. Any other
            // channel gets an empty hint.
            String contentText = "";
            if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE")) {
                contentText = ChatUtil.getContactExpertText();
            } else if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                contentText = ChatUtil.getNeedAssistText();
                String prePage = ChatSDKManager.getPrePageID();
                if (AppUtil.isEqual(prePage, "/loan/mortgage.do")) {
                    contentText = ChatUtil.getContactExpertText();
                }
            } else if (AppUtil.isEqual(App.mUser.channel, "BOCPAY")) {
                contentText = ChatUtil.getNeedAssistText();
            }

            floatWindow.getHintText().setText(Html.fromHtml(contentText));
            // Cancels an earlier hint's timer first, so when hints come close together only the
            // newest one sets when the bubble closes.
            if (!AppUtil.checkNull(timerFuture)) {
                timerFuture.cancel(true);
                timerFuture = null;
            }
            floatWindow.setMode(FloatWindowManager2.DISPLAY_MODE_HINT);
            //5秒后执行
            timerFuture = PoolThreads.getTimerSchedues().schedule(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(7);
                    }
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    @Override
    public void coBrowerOutChat() {
        if (FloatWindowManager2.DISPLAY_MODE_SYNERGY == FloatWindowManager2.displayMode) {
            FloatWindowManager2.displayMode = FloatWindowManager2.DISPLAY_MODE_COBROWER;
        }
    }

    @Override
    public void cobrowerInChat() {
        if (FloatWindowManager2.DISPLAY_MODE_COBROWER == FloatWindowManager2.displayMode) {
            FloatWindowManager2.displayMode = FloatWindowManager2.DISPLAY_MODE_SYNERGY;
        }
    }

    /**
     * 登录账号进入聊天
     *
     * @param loginStatus
     * @param userName    用户姓名
     * @param its
     * @param segment
     * @param language
     * @param cinNumber
     */
    @Override
    public void inChatByLogin(String loginStatus, String userName, String its, String segment, String language, String cinNumber) {
        //如果之前已经登录过，判断用户是否切换用户名
        if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
            // Runs for a user who was already logged in. When the its value differs from the one
            // saved, it counts as a different account. That account starts as first chat, and an
            // established or queued session is ended, with a dialog shown. The method then returns
            // without opening chat.
            saveUserInfo(userName, its, segment, language, cinNumber, loginStatus);
            GlobalManager.getInstance().noticeUserLoginStatus();
            //如果用户切换到其他用户登录
            if (!AppUtil.isEqual(ChatConstant.SAVE_ITS_NUMBER, its)) {
                ChatConstant.isFirstInChat = true;
                ChatConstant.SAVE_ITS_NUMBER = its;
                //判断是否有会话
                if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established") || AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued")) {
                    ChatConstant.SESSION_STATUS = "normal";
                    GlobalManager.getInstance().finishChat("login_other_account");
                    ChangeUserDialogActivity.startDialogActivity(activityRef.get(), "login_other_account");
                    return;
                }
            }
        } else {
            // The first login seeds SAVE_ITS_NUMBER, so later calls can tell a switch of account
            // from the same user logging in again.
            if (AppUtil.isEmpty(ChatConstant.SAVE_ITS_NUMBER)) {
                ChatConstant.SAVE_ITS_NUMBER = its;
            }
            saveUserInfo(userName, its, segment, language, cinNumber, loginStatus);
            App.mUser.loginStatus = loginStatus;
            GlobalManager.getInstance().noticeUserLoginStatus();
        }
        //设置sdk语言
        setSdkLanguage(language);

        // With no live session, a returning user (isFirstInChat false) goes straight to chat (3).
        // A first-time user goes to robot or chat when the stored protocol flag is "true", and
        // otherwise asks the server first.
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            if (!ChatConstant.isFirstInChat) {
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(3);
                }
                return;
            }

            String status = SPUtils.getString(App.mUser.its + "protocol");
            if (AppUtil.isEqual(status, "true")) {
                goRobotVideoOrChat();
            } else {
                fetchUseProtocol();
            }
        } else {
            //判断是否是视频
            if (VideoManager.getInstance().isOnTheLine()) {
                String mediaType = VideoManager.getInstance().getMediaType();
                if (AppUtil.isEqual(mediaType, "desktop")) {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(3);
                    }
                } else if (AppUtil.isEqual(mediaType, "video") || AppUtil.isEqual(mediaType, "audio")) {
                    String name = floatWindow.getActivityName();
                    if (AppUtil.checkNull(name) || !name.contains("ChattingResolvedActivity")) {
                        if (!AppUtil.checkNull(handler)) {
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        if (!AppUtil.checkNull(activityRef.get())) {
                            VideoManager.getInstance().startVideoFrameActivity(activityRef.get());
                        }
                    }
                }
            } else {
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * 登出进入聊天
     *
     * @param language
     */
    @Override
    public void inChatByLogout(String language) {
        // Sets the user to anonymous, unless the user is already logged out, then follows the same
        // session and call branches as inChatByLogin. A first-time entry with no session goes
        // straight to the protocol page, with no stored-flag check.
        App.mUser.language = language;
        if (!AppUtil.isEqual(App.mUser.loginStatus, "logout")) {
            saveUserInfo("", "", "", language, "", "logout");
        }

        GlobalManager.getInstance().noticeUserLoginStatus();
        //设置sdk语言
        setSdkLanguage(language);

        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            if (!ChatConstant.isFirstInChat) {
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(3);
                }
                return;
            }
            redirectToProtocol();
        } else {
            //判断是否是视频
            if (VideoManager.getInstance().isOnTheLine()) {
                String mediaType = VideoManager.getInstance().getMediaType();
                if (AppUtil.isEqual(mediaType, "desktop")) {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(3);
                    }
                } else if (AppUtil.isEqual(mediaType, "video") || AppUtil.isEqual(mediaType, "audio")) {
                    String name = floatWindow.getActivityName();
                    if (AppUtil.checkNull(name) || !name.contains("ChattingResolvedActivity")) {
                        if (!AppUtil.checkNull(handler)) {
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        if (!AppUtil.checkNull(activityRef.get())) {
                            VideoManager.getInstance().startVideoFrameActivity(activityRef.get());
                        }
                    }
                }
            } else {
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * 💳/房贷/不带参数进入聊天
     *
     * @param language
     */
    @Override
    public void inChatByPayOrMortgage(String language) {
        // Always treats the user as logged out but leaves the rest of App.mUser as it is. With no
        // session, a first entry shows the protocol page (4) and a later one opens chat (3).
        App.mUser.language = language;
        App.mUser.loginStatus = "logout";
        //设置sdk语言
        setSdkLanguage(language);

        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            if (ChatConstant.isFirstInChat) {
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(4);
                }
            } else {
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(3);
                }
            }
        } else {
            //判断是否是视频
            if (VideoManager.getInstance().isOnTheLine()) {
                String mediaType = VideoManager.getInstance().getMediaType();
                if (AppUtil.isEqual(mediaType, "desktop")) {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(3);
                    }
                } else if (AppUtil.isEqual(mediaType, "video") || AppUtil.isEqual(mediaType, "audio")) {
                    String name = floatWindow.getActivityName();
                    if (AppUtil.checkNull(name) || !name.contains("ChattingResolvedActivity")) {
                        if (!AppUtil.checkNull(handler)) {
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        if (!AppUtil.checkNull(activityRef.get())) {
                            VideoManager.getInstance().startVideoFrameActivity(activityRef.get());
                        }
                    }
                }
            } else {
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(3);
                }
            }
        }

    }


    /**
     * 跳转到线上交易触发
     *
     * @param chatChaId
     */
    @Override
    public void goOnlineTrade(String chatChaId) {
        // Passes the id to the host's click listener; nothing happens when the host set no
        // listener.
        if (!AppUtil.checkNull(floatClickListener)) {
            floatClickListener.onLineTrade(chatChaId);
        }
    }

    /**
     * 跳转到协议页面
     */
    @Override
    public void goProtoclActivity() {
        // Message 4. Like the other launchers, it needs a network connection and a live activity.
        if (isNetworkUnavailable()) {
            return;
        }
        if (AppUtil.checkNull(activityRef.get())) {
            return;
        }

        ProtocolActivity.start(activityRef.get());
    }

    /**
     * 跳转到视频指引页面或者聊天
     */
    @Override
    public void goRobotVideoOrChat() {
        // A stored "true" means the robot was already used, so chat opens (3). Otherwise message 1
        // asks the server about robot usage, and the handler picks chat or the guide video.
        // Without a handler, neither happens.
        String firstUseRobot = SPUtils.getString(App.mUser.its + "first_use_robot");
        if (AppUtil.isEqual(firstUseRobot, "true")) {
            if (AppUtil.checkNull(handler)) {
                return;
            }
            handler.sendEmptyMessage(3);
        } else {
            if (AppUtil.checkNull(handler)) {
                return;
            }
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void hideWindow() {
        // Hides both the button and its hint bubble; onPause calls this.
        floatWindow.hide();
        floatWindow.hideHint();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listening starts here and not in onCreate, because the view tree of the host activity is
        // ready at this point.
        floatWindow.setListening(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. The listener must exist before the views that fire it, and the
        // handler must exist before the receiver can push work to it.
        activityRef = new WeakReference<>(getActivity());
        floatWindow = new FloatWindowManager2(activityRef.get());
        // Sends a click on the button and its dismissal on to the host's OnFloatClick, when the
        // host has set one.
        floatWindow.setListener(new FloatWindowManager2.FloatActionListener() {
            @Override
            public void onFloatClick() {
                if (!AppUtil.checkNull(floatClickListener)) {
                    floatClickListener.onFloatClick();
                }
            }

            @Override
            public void onFloatDismiss() {
                if (!AppUtil.checkNull(floatClickListener)) {
                    floatClickListener.notifyMbaAction();
                }
            }
        });
        initHandler();
        floatWindow.createFloatView();
        floatWindow.createHintView();
        floatWindow.addKeyboardListener();
        floatWindow.bindTouchListener();
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        // The pending hint timer is cancelled so its Runnable does not outlive the fragment.
        super.onDestroy();
        if (!AppUtil.checkNull(timerFuture)) {
            timerFuture.cancel(true);
            timerFuture = null;
        }
        // From here on activityRef.get() is null, so a message that still arrives opens nothing.
        activityRef.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops listening, unregisters the receiver and clears queued messages. Setting handler to
        // null makes every later post in this class a no-op, including late network replies.
        floatWindow.setListening(false);
        unregisterReceiver();
        if (!AppUtil.checkNull(handler)) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideWindow();
        // A hint that is cut off by pause does not come back. With the mode reset to normal, the
        // next showGuideText can show a fresh hint.
        if (FloatWindowManager2.displayMode == FloatWindowManager2.DISPLAY_MODE_HINT) {
            FloatWindowManager2.displayMode = FloatWindowManager2.DISPLAY_MODE_NORMAL;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the button with refresh and shows the hint again.
        showWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 注册认证用户
     *
     * @param loginStatus
     * @param account
     * @param its
     * @param segment
     * @param language
     * @param cinNumber
     */
    @Override
    public void registerUser(String loginStatus, String account, String its, String segment, String language, String cinNumber) {
        // Records the user without opening chat. Unlike inChatByLogin, an account switch that ends
        // a live session does not stop the rest: the new user's data, language and login status
        // are still saved and announced.
        Logger.getInstance().info(ChatSDKManager.class, "registerUser");
        if (AppUtil.isEmpty(ChatConstant.SAVE_ITS_NUMBER)) {
            ChatConstant.SAVE_ITS_NUMBER = its;
        }
        App.mUser.loginStatus = loginStatus;
        //如果用户切换到其他用户登录
        if (!AppUtil.isEqual(ChatConstant.SAVE_ITS_NUMBER, its)) {
            ChatConstant.isFirstInChat = true;
            ChatConstant.SAVE_ITS_NUMBER = its;
            Logger.getInstance().info(ChatSDKManager.class, "registerUser session:" + ChatConstant.SESSION_STATUS);
            //判断是否有会话
            if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established") || AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued")) {
                ChatConstant.SESSION_STATUS = "normal";
                GlobalManager.getInstance().finishChat("login_other_account");
                ChangeUserDialogActivity.startDialogActivity(activityRef.get(), "login_other_account");
            }
        }

        saveUserInfo(account, its, segment, language, cinNumber, loginStatus);
        //设置sdk语言
        setSdkLanguage(language);
        GlobalManager.getInstance().noticeUserLoginStatus();
    }

    /**
     * 设置协同浏览状态
     *
     * @param paused
     */
    @Override
    public void setCobrowerStatus(boolean paused) {
        floatWindow.setPaused(paused);
    }

    @Override
    public void setOnFloatClickListener(OnFloatClick listener) {
        this.floatClickListener = listener;
    }

    /**
     * 设置权限结果回调
     *
     * @param listener
     */
    @Override
    public void setOnPermissionListener(OnPermission listener) {
        // The check happens when the listener is set, so a locked state keeps the earlier
        // listener.
        if (permissionLocked) {
            return;
        }
        this.permissionListener = listener;
    }

    @Override
    public void setPermssionResult(JSONObject object) {
        // Sends the permission result as it is; with no listener, the result is dropped.
        if (!AppUtil.checkNull(permissionListener)) {
            permissionListener.onPermissionResult(object);
        }
    }

    /**
     * sdk内部统一多语言入口
     *
     * @param language
     */
    @Override
    public void setSdkLanguage(String language) {
        // Maps the SDK codes onto locales and MultiLanguageUtil indexes: "en" is 1 (English), "cn"
        // is 2 (Simplified Chinese) and "zh-hk" is 3 (Traditional Chinese). A null or empty code
        // also gets 3. Any other non-empty code changes nothing.
        if (!AppUtil.isEmpty(language)) {
            if (AppUtil.isEqual(language, "en")) {
                SetLanguageUtils.setLanguage(Locale.ENGLISH);
                MultiLanguageUtil.getInstance().updateLanguage(1);
            } else if (AppUtil.isEqual(language, "cn")) {
                SetLanguageUtils.setLanguage(Locale.SIMPLIFIED_CHINESE);
                MultiLanguageUtil.getInstance().updateLanguage(2);
            } else if(AppUtil.isEqual(language, "zh-hk")) {
                SetLanguageUtils.setLanguage(Locale.TRADITIONAL_CHINESE);
                MultiLanguageUtil.getInstance().updateLanguage(3);
            }
        }else{
            SetLanguageUtils.setLanguage(Locale.TRADITIONAL_CHINESE);
            MultiLanguageUtil.getInstance().updateLanguage(3);
        }
    }

    @Override
    public void showWindow() {
        // Rebuilds the button, then shows the hint view.
        floatWindow.refresh();
        floatWindow.showHint();
    }

    @Override
    public void showWindow(String mode) {
        // The mode name is given to FloatWindowManager2 without any check.
        floatWindow.setModeFromName(mode);
    }

    @Override
    public void showWindowHint() {
        // Sends message 6 through the handler, so showGuideText runs on the main thread. Nothing
        // happens after onDestroyView.
        if (!AppUtil.checkNull(handler)) {
            Message msg = Message.obtain();
            msg.what = 6;
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * 注销登入的用户,切换到匿名用户
     */
    @Override
    public void unRegisterUser() {
        // Keeps the current language while clearing the identity fields, so the UI language does
        // not change when the user logs out.
        String language = App.mUser.language;
        saveUserInfo("", "", "", language, "", "logout");
        GlobalManager.getInstance().noticeUserLoginStatus();
    }

    @Override
    public void updateCobwer(boolean isStart, boolean isAgree) {
        // Co-browse state is held by ChatSDKManager, not by this fragment.
        ChatSDKManager.setCobrowerStatus(isStart, isAgree);
    }

    @Override
    public void updateFloatIcon() {
        floatWindow.updateIcon();
    }

    /**
     * 隐藏客服界面
     */
    @Override
    public void zoomCustomerAgent() {
        // With no live session, leaving the agent view also disconnects. It finishes the host only
        // when the host is the chat, protocol or player screen, and leaves other host screens
        // open.
        FragmentActivity activity = getActivity();
        if (AppUtil.checkNull(activity)) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        String topClass = activity.getClass().getName();
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            //断开连接
            GlobalManager.getInstance().disConnect();
        }

        if (topClass.contains("ChattingResolvedActivity") ||
                topClass.contains("ProtocolActivity") ||
                topClass.contains("PlayerActivity")) {
            activity.finish();
        }
    }

    /**
     * Runs on the main thread, because LocalBroadcastManager delivers there. One intent can match
     * more than one of the separate type checks below, though each check tests a different value.
     */
    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AppUtil.isEqual(action, "com.window.action.event")) {
                String type = intent.getStringExtra("type");
                // The broadcast carries an agent id; Constant.AGENTS turns it into the name shown
                // on the button.
                if (AppUtil.isEqual(type, "namechanged")) {
                    String peerID = intent.getStringExtra("names");
                    String peerName = Constant.AGENTS.get(peerID);
                    floatWindow.setPeerName(peerName);
                }
                // Ends a call or co-browse completely. It resets the co-browse UI status and
                // display mode, unpauses the window, redraws it if it is visible, then stops the
                // desktop timer and the call.
                if (AppUtil.isEqual(type, "hangup")) {
                    VideoConfig.cobrower_ui_status = 0;
                    FloatWindowManager2.displayMode = FloatWindowManager2.DISPLAY_MODE_NORMAL;
                    setCobrowerStatus(false);
                    if (floatWindow.isShowing()) {
                        floatWindow.hide();
                        floatWindow.refresh();
                    }
                    //停止计时器
                    VideoManager.getInstance().stopDesktopTimer();
                    VideoManager.getInstance().stopVideoCall();
                }
                if (AppUtil.isEqual(type, "unread")) {
                    // Example: a count of 0 hides the badge with empty text, 7 shows "7", 10 shows
                    // "10" and 11 shows "10+".
                    int count = intent.getIntExtra("count", 0);
                    String unreadText = String.valueOf(count);
                    if (count == 0) {
                        unreadText = "";
                        floatWindow.setVisibility(View.GONE);
                    } else {
                        if (count > 10) {
                            unreadText = "10+";
                        }
                        floatWindow.setVisibility(View.VISIBLE);
                    }
                    floatWindow.setText(unreadText);
                }

                // Both dialogs start from the application context, so they still open when the
                // host activity has gone.
                if (AppUtil.isEqual(type, "desktoptimer")) {
                    DialogActivity.start(App.getAppCtx(), "timer");
                }
                if (AppUtil.isEqual(type, "desktopend")) {
                    DialogActivity.start(App.getAppCtx(), "end");
                }
            } else if (AppUtil.isEqual(action, "com.window.action.timer")) {
                String type = intent.getStringExtra("type");
                // When a desktop-share session joins, it tells the agent the co-browse state in a
                // message with a new MsgId. On the chat page or a whitelisted page,
                // cobrower_status 2 pauses, with the speaker off and sharing stopped. Any other
                // status starts sharing with the speaker on.
                if (AppUtil.isEqual(type, "joinsucc")) {
                    if (AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop")) {
                        if (ChatConstant.sCurrentPageId.equals("ocsappchat_egoo_chat_ui") || Constant.WHITE_PAGE_LIST_FOR_MBK.contains(ChatConstant.sCurrentPageId)) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("MsgId", UUID.randomUUID().toString());
                                if (VideoConfig.cobrower_status == 2) {
                                    VideoManager.getInstance().loudspeaker(false);
                                    jsonObject.put("MsgType", "Co-browsing_Pause");
                                    VideoManager.getInstance().shareScreen(false);
                                } else {
                                    VideoManager.getInstance().loudspeaker(true);
                                    jsonObject.put("MsgType", "Co-browsing_Start");
                                    VideoManager.getInstance().shareScreen(true);
                                }
                                jsonObject.put("EnableVideo", "");
                                jsonObject.put("Content", "");
                                jsonObject.put("UserData", new JSONObject());
                                GlobalManager.getInstance().sendCobwerMsg(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The history upload depends on the flag left by the previous join.
                            // The flag is then set for the next join, true on any page except
                            // "ocsappchat", so the first join is not uploaded.
                            if (ChatConstant.sIsNeedCallCobwer) {
                                //上传记录
                                GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
                            }
                            if (!ChatConstant.sCurrentPageId.equals("ocsappchat")) {
                                ChatConstant.sIsNeedCallCobwer = true;
                            } else {
                                ChatConstant.sIsNeedCallCobwer = false;
                            }

                        } else {
                            // On pages that may not be shared, the screen is never shared. Status
                            // 4 keeps audio only, with the speaker on, and every other status
                            // pauses with the speaker off.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("MsgId", UUID.randomUUID().toString());
                                if (VideoConfig.cobrower_status == 4) {
                                    VideoManager.getInstance().loudspeaker(true);
                                    jsonObject.put("MsgType", "Co-browsing_Only_Audio");
                                } else {
                                    VideoManager.getInstance().loudspeaker(false);
                                    jsonObject.put("MsgType", "Co-browsing_Pause");
                                }
                                jsonObject.put("EnableVideo", "");
                                jsonObject.put("Content", "");
                                jsonObject.put("UserData", new JSONObject());
                                GlobalManager.getInstance().sendCobwerMsg(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (ChatConstant.sIsNeedCallCobwer) {
                                //上传记录
                                GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
                            }
                            if (!ChatConstant.sCurrentPageId.equals("ocsappchat")) {
                                ChatConstant.sIsNeedCallCobwer = true;
                            } else {
                                ChatConstant.sIsNeedCallCobwer = false;
                            }
                        }
                    }
                }
                if (AppUtil.isEqual(type, "timer")) {
                    // The timer broadcast already carries the formatted text, which is shown as it
                    // is.
                    String timeText = intent.getStringExtra("timer");
                    floatWindow.setTimeText(timeText);
                }
            }
        }
    }


    /**
     * Main-thread dispatcher for the numbered steps. 1 is the robot-usage query, 2 the guide
     * video, 3 chat, 4 the protocol page, 6 the hint bubble and 7 the return to normal mode.
     */
    class WindowHandler extends Handler {

        private WeakReference<WindowSupportFragment> fragmentRef;

        public WindowHandler(WindowSupportFragment fragment) {
            // Weak so queued messages do not keep a destroyed fragment alive; handleMessage stops
            // once it has been collected.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (AppUtil.checkNull(fragmentRef.get())) {
                return;
            }
            if (msg.what == 1) {
                // A robotFlag of 1 is stored as "true" and opens chat (3), so later entries skip
                // this query. A failure, retCode other than 1, missing data or flag 0 plays the
                // guide video (2).
                GlobalManager.getInstance().getRobotUsage(App.mUser.its, new NetworkCallback.StringRespBack() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.getInstance().error(WindowSupportFragment.class, "getRobotUsage", e);
                        if (!AppUtil.checkNull(handler)) {
                            handler.sendEmptyMessage(2);
                        }
                    }

                    @Override
                    public void onSuccess(Call call, String data) {
                        Logger.getInstance().info(WindowSupportFragment.class, "getRobotUsage:" + data);
                        // Reads the current field, not this handler, so a reply that arrives after
                        // onDestroyView finds null and stops.
                        final Handler handler = WindowSupportFragment.this.handler;
                        if (AppUtil.checkNull(handler)) {
                            return;
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(data);
                            int code = jsonObj.optInt("retCode");
                            if (code == 1) {
                                JSONObject jsonData = jsonObj.optJSONObject("data");
                                if (AppUtil.checkNull(jsonData)) {
                                    handler.sendEmptyMessage(2);
                                    return;
                                }
                                int robotFlag = jsonData.optInt("robotFlag");
                                SPUtils.putString(App.mUser.its + "first_use_robot", robotFlag == 1 ? "true" : "false");
                                if (robotFlag == 1) {
                                    handler.sendEmptyMessage(3);
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                            } else {
                                handler.sendEmptyMessage(2);
                            }

                        } catch (JSONException e) {
                            // A reply that is not valid JSON also goes to the guide video (2).
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                        }

                    }
                });
            }
            if (msg.what == 2) {
                goGuidePlayer();
            }
            if (msg.what == 3) {
                startChatting();
            }
            if (msg.what == 4) {
                goProtoclActivity();
            }
            if (msg.what == 5) {
                floatWindow.isShowing();
            }
            if (msg.what == 6) {
                showGuideText();
            }

            if (msg.what == 7) {
                // Runs when the 5-second hint timer fires and closes the bubble by going back to
                // normal mode.
                floatWindow.setMode(FloatWindowManager2.DISPLAY_MODE_NORMAL);
            }
        }
    }
}
