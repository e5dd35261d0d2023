/*
 * Hosts a floating chat bubble (FloatWindowManager2) on the host activity and routes the user into
 * the protocol, guide-video or chat screens. The FloatController entry calls inChatByLogin,
 * inChatByLogout and inChatByPayOrMortgage update the shared App.mUser record and static
 * ChatConstant session state. They then post message codes to WindowHandler, which may call the
 * network and post further codes until one of the start-activity helpers runs. Agreement and
 * robot-usage answers are cached in SPUtils under keys prefixed with the user's its value, so
 * later entries can skip the network. A local broadcast receiver feeds agent names, hang-ups,
 * unread counts, timers and co-browsing join events into the window. onCreate must run before any
 * entry call because they use chatWindow and handler, and after onDestroyView every post is
 * dropped because handler is null.
 */
package com.belnoro.chat.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnoro.chat.ChatSDKManager;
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

public class ChatWindowFragment extends Fragment implements FloatController {

    /**
     * Message codes posted to WindowHandler; each code maps to one branch of handleMessage, and
     * the values must stay distinct because the branches are tested one after another with plain
     * ifs.
     */
    private static final int MSG_GUIDE = 0x2;
    private static final int MSG_ROBOT = 0x1;
    private static final int MSG_LOGIN_ROBOT = 0x3;
    private static final int MSG_HUMAN = 0x4;
    private static final int MSG_SHOW = 0x5;
    private static final int MSG_CUR_PAGE = 0x6;
    private static final int MSG_HIDE_HINT = 0x7;

    /**
     * While true, setOnPermissionListener keeps the current permission listener and ignores new
     * ones.
     */
    private boolean permissionLocked = false;
    /**
     * Weak so the fragment does not hold the activity strongly; every start-activity helper checks
     * get() and silently does nothing when it returns null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Built in onCreate from the host activity; its displayMode field is static, so mode changes
     * made here are seen through the class as a whole, not just this instance.
     */
    private com.belnoro.chat.floatwindow.FloatWindowManager2 chatWindow;
    private IntentFilter eventFilter;
    private EventReceiver eventReceiver;
    private Handler handler;
    private OnFloatClick floatListener;
    private OnPermission permissionListener;
    /**
     * Pending five-second task that ends the hint mode; refreshHintText cancels any earlier one
     * before scheduling so only one hide is pending, and onDestroy cancels it.
     */
    private ScheduledFuture timerTask;

    public static ChatWindowFragment newInstance() {
        return new ChatWindowFragment();
    }

    //保存当前的用户信息
    private void saveUserInfo(String real_username, String its, String segment, String language, String cinNumber, String loginStatus) {
        App.mUser.segment = segment;
        App.mUser.its = its;
        App.mUser.real_username = real_username;
        App.mUser.language = language;
        App.mUser.cinNumber = cinNumber;
        App.mUser.loginStatus = loginStatus;
        if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
            App.mUser.userName = real_username;
        } else {
            App.mUser.userName = "匿名用户";
        }
    }

    /**
     * Creates the handler only once; a second call keeps the existing instance. It is only invoked
     * from onCreate, so after onDestroyView nulls the field no handler exists for this fragment.
     */
    private void initHandler() {
        if (AppUtil.checkNull(handler)) {
            handler = new WindowHandler(this);
        }
    }

    //注册相关的事件
    private void registerEventReceiver() {
        if (AppUtil.checkNull(eventReceiver)) {
            eventReceiver = new EventReceiver();
        }
        if (AppUtil.checkNull(eventFilter)) {
            eventFilter = new IntentFilter("com.window.action.event");
            eventFilter.addAction("com.window.action.timer");
        }

        LocalBroadcastManager.getInstance(App.getAppCtx()).registerReceiver(eventReceiver, eventFilter);
    }

    //取消注册相关的事件广播
    private void unregisterEventReceiver() {
        // If the receiver was never built nothing was registered, so the early return skips the
        // unregister call.
        if (AppUtil.checkNull(eventReceiver)) return;
        LocalBroadcastManager.getInstance(App.getAppCtx()).unregisterReceiver(eventReceiver);
    }

    /**
     * Target of MSG_LOGIN_ROBOT: opens the chat screen with an empty second argument, returning
     * without feedback when there is no network or the activity reference has been cleared.
     */
    private void openChatting() {
        if (isNetworkDown()) {
            return;
        }
        if (AppUtil.checkNull(activityRef.get())) {
            return;
        }
        ChattingResolvedActivity.startChat(activityRef.get(), "");
    }

    private boolean isNetworkDown() {
        return NetWorkUtils.isNetworkConnected(App.getAppCtx()) == false;
    }

    /**
     * Target of MSG_GUIDE: starts the player on the animation URL from ChatUtil with the "guide"
     * tag and -1, under the same network and activity checks as openChatting.
     */
    private void openGuidePlayer() {
        if (isNetworkDown()) {
            return;
        }
        String videoLink = ChatUtil.getAnimationUrl();
        if (AppUtil.checkNull(activityRef.get())) {
            return;
        } else {
            PlayerActivity.start(activityRef.get(), videoLink, "guide",
                    -1);
        }
    }

    /**
     * Used by inChatByLogout for a first entry; it goes straight to the protocol screen without
     * asking the server whether the agreement was already accepted.
     */
    private void showProtocol() {
        goProtoclActivity();
    }

    /**
     * Asks the server whether this its has accepted the agreement. A network failure, retCode
     * other than 1, or a missing data object posts MSG_HUMAN, which opens the protocol screen.
     * Otherwise the flag and version are cached under its+"protocol" and its+"protocol_version";
     * agreementFlag 1 moves on to goRobotVideoOrChat and any other value posts MSG_HUMAN. Example:
     * {"retCode":1,"data":{"agreementFlag":0}} stores "false" and opens the protocol screen.
     */
    private void fetchProtocolStatus() {
        GlobalManager.getInstance().getUseProtocol(App.mUser.its, new NetworkCallback.StringRespBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(WindowSupportFragment.class, "getUseProtocol", e);
                if (!AppUtil.checkNull(handler)) {
                    handler.sendEmptyMessage(MSG_HUMAN);
                }
            }

            @Override
            public void onSuccess(Call call, String data) {
                Logger.getInstance().info(WindowSupportFragment.class, "getUseProtocol:" + data);
                // A parse failure leaves json null, which the next check treats the same as a
                // retCode other than 1.
                JSONObject json = null;
                try {
                    json = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json == null || json.optInt("retCode") != 1) {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(MSG_HUMAN);
                    }
                    return;
                }
                JSONObject value = json.optJSONObject("data");
                if (AppUtil.checkNull(value)) {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(MSG_HUMAN);
                    }
                    return;
                }
                int result = value.optInt("agreementFlag");
                //如果用户还没有同意协议
                SPUtils.putString(App.mUser.its + "protocol", result == 1 ? "true" : "false");
                String version = value.optString("agreementVersion");
                SPUtils.putString(App.mUser.its + "protocol_version", version);
                if (result == 1) {
                    goRobotVideoOrChat();
                } else {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(MSG_HUMAN);
                    }
                }
            }
        });
    }


    /**
     * Derives App.mUser.language from the device locale: zh-CN gives "cn", zh-TW gives "zh-hk",
     * any non-Chinese language gives "en", and Chinese with another country keeps the previous
     * value. Only in normal display mode does it then show a channel-specific hint and schedule
     * its removal after five seconds.
     */
    private void refreshHintText() {
        Locale locale = getResources().getConfiguration().locale;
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

        // In any other mode the hint text is not changed and hint mode is not entered.
        if (com.belnoro.chat.floatwindow.FloatWindowManager2.displayMode == com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_NORMAL) {
            // Stays empty for a channel not listed below, so the hint view gets empty text while
            // the window still switches to hint mode.
            String nextHint = "";
            if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE")) {
                nextHint = ChatUtil.getContactExpertText();
            } else if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                nextHint = ChatUtil.getNeedAssistText();
                // On this channel the mortgage page overrides the assist text with the expert
                // text.
                String currentPageID = ChatSDKManager.getPrePageID();
                if (AppUtil.isEqual(currentPageID, "/loan/mortgage.do")) {
                    nextHint = ChatUtil.getContactExpertText();
                }
            } else if (AppUtil.isEqual(App.mUser.channel, "BOCPAY")) {
                nextHint = ChatUtil.getNeedAssistText();
            }
            chatWindow.getHintText().setText(Html.fromHtml(nextHint));

            // Cancelling the earlier task keeps an older timer from ending a hint that was just
            // restarted.
            if (!AppUtil.checkNull(timerTask)) {
                timerTask.cancel(true);
                timerTask = null;
            }
            chatWindow.setMode(com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_HINT);
            // The task runs on a pool thread, so it only posts MSG_HIDE_HINT and the mode change
            // happens on the handler's thread. If the handler is gone by then, the static mode
            // stays HINT until onPause resets it.
            timerTask = PoolThreads.getTimerSchedues().schedule(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtil.checkNull(handler)) {
                        handler.sendEmptyMessage(MSG_HIDE_HINT);
                    }
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Only moves SYNERGY to COBROWER; in any other mode the call does nothing. cobrowerInChat
     * below does the reverse under the same rule.
     */
    @Override
    public void coBrowerOutChat() {
        if (com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_SYNERGY == com.belnoro.chat.floatwindow.FloatWindowManager2.displayMode)
            com.belnoro.chat.floatwindow.FloatWindowManager2.displayMode = com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_COBROWER;
    }


    @Override
    public void cobrowerInChat() {
        if (com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_COBROWER == com.belnoro.chat.floatwindow.FloatWindowManager2.displayMode)
            com.belnoro.chat.floatwindow.FloatWindowManager2.displayMode = com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_SYNERGY;
    }

    /**
     * Forwards the URL to the click listener; without a listener registered the call is dropped.
     */
    @Override
    public void goOnlineTrade(String url) {
        if (!AppUtil.checkNull(floatListener)) {
            floatListener.onLineTrade(url);
        }
    }

    /**
     * Target of MSG_HUMAN and showProtocol; silently does nothing when offline or when the
     * activity reference is cleared.
     */
    @Override
    public void goProtoclActivity() {
        if (isNetworkDown()) {
            return;
        }
        if (AppUtil.checkNull(activityRef.get())) {
            return;
        } else {
            ProtocolActivity.start(activityRef.get());
        }
    }

    /**
     * Reads the robot flag that the MSG_ROBOT reply caches. "true" posts MSG_LOGIN_ROBOT to open
     * text chat directly; any other value, including one never cached, posts MSG_ROBOT so the
     * server is asked and the answer stored. With no handler the call is dropped.
     */
    @Override
    public void goRobotVideoOrChat() {
        if (AppUtil.isEqual(SPUtils.getString(App.mUser.its + "first_use_robot"), "true")) {
            if (AppUtil.checkNull(handler)) return;
            handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
        } else {
            if (AppUtil.checkNull(handler)) return;
            handler.sendEmptyMessage(MSG_ROBOT);
        }
    }

    @Override
    public void hideWindow() {
        // Hides both the bubble and its hint; onPause calls this and onResume's showWindow undoes
        // it.
        chatWindow.hide();
        chatWindow.hideHint();
    }


    /***
     * 用户登录模式入口
     * @param real_username
     * @param its
     * @param segment
     * @param language
     * @param cinNum
     */
    @Override
    public void inChatByLogin(String loginStatus, String real_username, String its, String segment, String language, String cinNum) {
        // This test reads the status saved by the previous call, before saveUserInfo overwrites
        // it. If the user was already logged in and now arrives with another its, the session is
        // marked as a first entry again. An established or queued chat is then ended with a
        // change-user dialog, and the method returns without routing. Example: stored its A, new
        // its B, status "queued": status becomes "normal", finishChat runs, the dialog opens,
        // nothing else happens.
        if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
            //之前用户为login
            saveUserInfo(real_username, its, segment, language, cinNum, loginStatus);
            GlobalManager.getInstance().noticeUserLoginStatus();
            if (!AppUtil.isEqual(ChatConstant.SAVE_ITS_NUMBER, its)) {//前后两位客户不一样，断开连接，转到协议页
                ChatConstant.isFirstInChat = true;
                ChatConstant.SAVE_ITS_NUMBER = its;
                if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established") || AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued")) {
                    ChatConstant.SESSION_STATUS = "normal";
                    GlobalManager.getInstance().finishChat("login_other_account");
                    ChangeUserDialogActivity.startDialogActivity(activityRef.get(), "login_other_account");
                    return;
                }
            }
        } else {
            // Coming from a non-login state only seeds the remembered its when none is stored; a
            // different its does not trigger the change-user handling here.
            if (AppUtil.isEmpty(ChatConstant.SAVE_ITS_NUMBER)) {
                ChatConstant.SAVE_ITS_NUMBER = its;
            }
            saveUserInfo(real_username, its, segment, language, cinNum, loginStatus);
            App.mUser.loginStatus = loginStatus;
            GlobalManager.getInstance().noticeUserLoginStatus();
        }

        // Routing starts here for every path that did not return above. In a normal session a
        // repeat entry goes straight to chat, while a first entry checks the cached agreement flag
        // and asks the server only when it is not "true".
        setSdkLanguage(language);
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            if (!ChatConstant.isFirstInChat) {
                if (!AppUtil.checkNull(handler)) handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
                return;
            }
            //是否已同意协议
            if (AppUtil.isEqual(SPUtils.getString(App.mUser.its + "protocol"), "true")) {
                //跳转视频or文字客服
                goRobotVideoOrChat();
            } else {
                //请求一下协议状态
                fetchProtocolStatus();
            }
        } else {
            // Outside a normal session an active call decides the target. Desktop sharing opens
            // chat. Video or audio reopens the call screen when the window reports the chat
            // activity, and opens chat otherwise. Any other media type does nothing, and no active
            // call opens chat.
            if (VideoManager.getInstance().isOnTheLine()) {
                String cobrowerType = VideoManager.getInstance().getMediaType();
                if (AppUtil.isEqual(cobrowerType, "desktop")) {
                    if (AppUtil.checkNull(handler)) return;
                    handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
                    return;
                }

                if (AppUtil.isEqual(cobrowerType, "video") || AppUtil.isEqual(cobrowerType, "audio")) {
                    // The activity name is matched by substring, so any name containing
                    // ChattingResolvedActivity counts.
                    if (!AppUtil.checkNull(chatWindow.getActivityName()) && chatWindow.getActivityName().contains("ChattingResolvedActivity")) {
                        //防空异常
                        if (!AppUtil.checkNull(activityRef.get())) {
                            VideoManager.getInstance().startVideoFrameActivity(activityRef.get());
                        }
                        return;
                    } else {
                        if (AppUtil.checkNull(handler)) return;
                        handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
                    }
                }
            } else {
                if (AppUtil.checkNull(handler)) return;
                handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
            }
        }
    }

    @Override
    public void inChatByLogout(String language) {
        // The language is stored even when saveUserInfo below is skipped because the user is
        // already logged out.
        App.mUser.language = language;

        if (!AppUtil.isEqual(App.mUser.loginStatus, "logout")) {
            saveUserInfo("", "", "", language, "", "logout");
        }
        GlobalManager.getInstance().noticeUserLoginStatus();
        setSdkLanguage(language);
        // Unlike inChatByLogin, a first entry in a normal session opens the protocol screen
        // directly; the call-state routing in the else branch is the same.
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            if (!ChatConstant.isFirstInChat) {
                if (!AppUtil.checkNull(handler)) handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
            } else {
                showProtocol();
            }
        } else {

            if (VideoManager.getInstance().isOnTheLine()) {
                String cobrowerType = VideoManager.getInstance().getMediaType();
                if (AppUtil.isEqual(cobrowerType, "desktop")) {
                    if (AppUtil.checkNull(handler)) return;
                    handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
                    return;
                }

                if (AppUtil.isEqual(cobrowerType, "video") || AppUtil.isEqual(cobrowerType, "audio")) {
                    if (!AppUtil.checkNull(chatWindow.getActivityName()) && chatWindow.getActivityName().contains("ChattingResolvedActivity")) {
                        //防空异常
                        if (!AppUtil.checkNull(activityRef.get())) {
                            VideoManager.getInstance().startVideoFrameActivity(activityRef.get());
                        }
                        return;
                    } else {
                        if (AppUtil.checkNull(handler)) return;
                        handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
                    }
                }
            } else {
                if (AppUtil.checkNull(handler)) return;
                handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
            }
        }
    }

    /****
     * pay和mortgage录播模式入口
     * @param language
     */
    @Override
    public void inChatByPayOrMortgage(String language) {
        // Forces the logged-out status without calling saveUserInfo, so the rest of App.mUser,
        // including its, keeps its previous values.
        App.mUser.language = language;
        App.mUser.loginStatus = "logout";
        setSdkLanguage(language);
        // A first entry posts MSG_HUMAN to show the protocol screen and a repeat entry opens chat;
        // other session states use the same call-state routing as the other entry points.
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            //是正常模式
            if (ChatConstant.isFirstInChat) {
                //是第一次进入录播
                if (AppUtil.checkNull(handler)) return;
                handler.sendEmptyMessage(MSG_HUMAN);
            } else {
                if (AppUtil.checkNull(handler)) return;
                handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
            }

        } else {
            if (VideoManager.getInstance().isOnTheLine()) {
                String cobrowerType = VideoManager.getInstance().getMediaType();
                if (AppUtil.isEqual(cobrowerType, "desktop")) {
                    if (AppUtil.checkNull(handler)) return;
                    handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
                    return;
                }

                if (AppUtil.isEqual(cobrowerType, "video") || AppUtil.isEqual(cobrowerType, "audio")) {
                    if (!AppUtil.checkNull(chatWindow.getActivityName()) && chatWindow.getActivityName().contains("ChattingResolvedActivity")) {
                        //防空异常
                        if (!AppUtil.checkNull(activityRef.get())) {
                            VideoManager.getInstance().startVideoFrameActivity(activityRef.get());
                        }
                        return;
                    } else {
                        if (AppUtil.checkNull(handler)) return;
                        handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
                    }
                }
            } else {
                if (AppUtil.checkNull(handler)) return;
                handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
            }

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on the window's listening once the activity exists; onDestroyView turns it off
        // again.
        chatWindow.setListening(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the activity reference is taken first because the window manager is built
        // from it, and the handler exists before the views and listeners are attached. A click on
        // the bubble reaches OnFloatClick.onFloatClick, and a dismiss reaches notifyMbaAction. The
        // receiver registered last is removed in onDestroyView.
        this.activityRef = new WeakReference<Activity>(this.getActivity());
        this.chatWindow = new com.belnoro.chat.floatwindow.FloatWindowManager2(this.activityRef.get());
        this.chatWindow.setListener(new com.belnoro.chat.floatwindow.FloatWindowManager2.FloatActionListener() {

            @Override
            public void onFloatClick() {
                if (!AppUtil.checkNull(floatListener)) {
                    floatListener.onFloatClick();
                }
            }

            @Override
            public void onFloatDismiss() {
                if (!AppUtil.checkNull(floatListener)) {
                    floatListener.notifyMbaAction();
                }
            }
        });
        initHandler();
        this.chatWindow.createFloatView();
        this.chatWindow.createHintView();
        this.chatWindow.addKeyboardListener();
        this.chatWindow.bindTouchListener();
        registerEventReceiver();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending hint-hide task so it does not fire after the fragment is gone; clearing
        // activityRef makes later start-activity helpers do nothing.
        if (!AppUtil.checkNull(timerTask)) {
            timerTask.cancel(true);
            timerTask = null;
        }
        activityRef.clear();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chatWindow.setListening(false);
        unregisterEventReceiver();
        // Network callbacks that finish later check this field before posting, so nulling it drops
        // their messages.
        handler = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        com.belnoro.chat.ui.fragment.ChatWindowFragment.this.hideWindow();
        // A hint still showing is reset to NORMAL because refreshHintText only acts in normal
        // mode; without this a paused hint would block every later hint.
        if (com.belnoro.chat.floatwindow.FloatWindowManager2.displayMode == com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_HINT) {
            com.belnoro.chat.floatwindow.FloatWindowManager2.displayMode = com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_NORMAL;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        com.belnoro.chat.ui.fragment.ChatWindowFragment.this.showWindow();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    //内部类
    class WindowHandler extends Handler {
        /**
         * handleMessage returns early when this reference has been cleared.
         */
        private WeakReference<ChatWindowFragment> fragmentRef;

        public WindowHandler(ChatWindowFragment fragment) {
            this.fragmentRef = new WeakReference<ChatWindowFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (AppUtil.checkNull(fragmentRef.get())) {
                return;
            }

            // MSG_ROBOT asks the server whether this its uses the text robot. A failure, retCode
            // other than 1, missing data or bad JSON posts MSG_GUIDE. Otherwise robotFlag is
            // cached under its+"first_use_robot", and 1 posts MSG_LOGIN_ROBOT while any other
            // value posts MSG_GUIDE. Example: robotFlag 0 stores "false" and starts the guide
            // player.
            if (msg.what == MSG_ROBOT) {
                GlobalManager.getInstance().getRobotUsage(App.mUser.its, new NetworkCallback.StringRespBack() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.getInstance().error(WindowSupportFragment.class, "getRobotUsage", e);
                        if (!AppUtil.checkNull(handler)) {
                            handler.sendEmptyMessage(MSG_GUIDE);
                        }

                    }

                    @Override
                    public void onSuccess(Call call, String data) {
                        Logger.getInstance().info(WindowSupportFragment.class, "getRobotUsage:" + data);
                        // The field is read once into a local so every post in this callback uses
                        // the same instance; if onDestroyView has already cleared it, the reply is
                        // dropped.
                        final Handler handler = ChatWindowFragment.this.handler;
                        if (AppUtil.checkNull(handler)) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(data);
                            if (json.optInt("retCode") != 1) {
                                handler.sendEmptyMessage(MSG_GUIDE);
                                return;
                            }
                            JSONObject value = json.optJSONObject("data");
                            if (AppUtil.checkNull(value)) {
                                handler.sendEmptyMessage(MSG_GUIDE);
                                return;
                            }
                            int result = value.optInt("robotFlag");
                            SPUtils.putString(App.mUser.its + "first_use_robot", result == 1 ? "true" : "false");
                            if (result == 1) {
                                //文字
                                handler.sendEmptyMessage(MSG_LOGIN_ROBOT);
                            } else {
                                //视频
                                handler.sendEmptyMessage(MSG_GUIDE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(MSG_GUIDE);
                        }

                    }
                });
            }

            // Each remaining code maps to one helper; since the what values differ, at most one
            // branch runs per message.
            if (msg.what == MSG_GUIDE) {
                openGuidePlayer();
            }

            if (msg.what == MSG_LOGIN_ROBOT) {
                openChatting();
            }
            if (msg.what == MSG_HUMAN) {
                goProtoclActivity();
            }
            if (msg.what == MSG_SHOW) {
                chatWindow.isShowing();
            }
            if (msg.what == MSG_CUR_PAGE) {
                refreshHintText();
            }

            if (msg.what == MSG_HIDE_HINT) {
                // Ends the hint started by refreshHintText once its five-second timer fires.
                chatWindow.setMode(com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_NORMAL);
            }

        }
    }


    //EventReceiver
    class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Two actions arrive here; within each, the "type" extra selects a branch and unknown
            // types are ignored.
            String act = intent.getAction();
            if (AppUtil.isEqual(act, "com.window.action.event")) {
                String event = intent.getStringExtra("type");
                if (AppUtil.isEqual(event, "namechanged")) {
                    // The "names" extra is a key into Constant.AGENTS, and the looked-up value
                    // becomes the peer name shown by the window.
                    String key = intent.getStringExtra("names");
                    com.belnoro.chat.ui.fragment.ChatWindowFragment.this.chatWindow.setPeerName(Constant.AGENTS.get(key));
                }

                if (AppUtil.isEqual(event, "hangup")) {
                    // A hang-up resets co-browsing: UI status 0, normal display mode and the pause
                    // flag off. The window is hidden and refreshed if it was showing, and the
                    // desktop timer and the call are stopped.
                    VideoConfig.cobrower_ui_status = 0;
                    com.belnoro.chat.floatwindow.FloatWindowManager2.displayMode = com.belnoro.chat.floatwindow.FloatWindowManager2.DISPLAY_MODE_NORMAL;
                    com.belnoro.chat.ui.fragment.ChatWindowFragment.this.setCobrowerStatus(false);
                    if (com.belnoro.chat.ui.fragment.ChatWindowFragment.this.chatWindow.isShowing()) {
                        com.belnoro.chat.ui.fragment.ChatWindowFragment.this.chatWindow.hide();
                        com.belnoro.chat.ui.fragment.ChatWindowFragment.this.chatWindow.refresh();
                    }
                    VideoManager.getInstance().stopDesktopTimer();
                    VideoManager.getInstance().stopVideoCall();
                }

                if (AppUtil.isEqual(event, "unread")) {
                    // A missing count reads as 0. Zero clears the badge text and hides it, and
                    // counts above 10 show "10+". Example: 7 shows "7", 10 shows "10", 11 shows
                    // "10+".
                    int total = intent.getIntExtra("count", 0);
                    String display = String.valueOf(total);
                    if (total == 0) {
                        display = "";
                        com.belnoro.chat.ui.fragment.ChatWindowFragment.this.chatWindow.setVisibility(View.GONE);
                    } else {
                        display = total > 10 ? "10+" : display;
                        com.belnoro.chat.ui.fragment.ChatWindowFragment.this.chatWindow.setVisibility(View.VISIBLE);
                    }
                    com.belnoro.chat.ui.fragment.ChatWindowFragment.this.chatWindow.setText(display);
                }

                if (AppUtil.isEqual(event, "desktoptimer")) {
                    // Both desktop events open DialogActivity from the application context, with
                    // "timer" or "end" as the argument.
                    DialogActivity.start(App.getAppCtx(), "timer");
                }

                if (AppUtil.isEqual(event, "desktopend")) {
                    DialogActivity.start(App.getAppCtx(), "end");
                }

            } else if (AppUtil.isEqual(act, "com.window.action.timer")) {
                String event = intent.getStringExtra("type");
                if (AppUtil.isEqual(event, "joinsucc")) {
                    // After joining a desktop-sharing call, the chat UI page or a whitelisted page
                    // sends Co-browsing_Pause and stops sharing when cobrower_status is 2, and
                    // otherwise sends Co-browsing_Start and shares the screen. Any other page
                    // never shares: status 4 sends Co-browsing_Only_Audio with the loudspeaker on,
                    // anything else Co-browsing_Pause. Each message gets a fresh random MsgId.
                    if (AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop")) {
                        if (ChatConstant.sCurrentPageId.equals("ocsappchat_egoo_chat_ui") ||
                                Constant.WHITE_PAGE_LIST_FOR_MBK.contains(ChatConstant.sCurrentPageId)) {
                            JSONObject msgObj = new JSONObject();
                            try {
                                msgObj.put("MsgId", UUID.randomUUID().toString());
                                if (VideoConfig.cobrower_status == 2) {
                                    VideoManager.getInstance().loudspeaker(false);
                                    msgObj.put("MsgType", "Co-browsing_Pause");
                                    VideoManager.getInstance().shareScreen(false);
                                } else {
                                    VideoManager.getInstance().loudspeaker(true);
                                    msgObj.put("MsgType", "Co-browsing_Start");
                                    VideoManager.getInstance().shareScreen(true);
                                }
                                msgObj.put("EnableVideo", "");
                                msgObj.put("Content", "");
                                msgObj.put("UserData", new JSONObject());
                                GlobalManager.getInstance().sendCobwerMsg(msgObj.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The history upload reads the flag as earlier code left it, and only
                            // afterwards is the flag recomputed for the next join: true for any
                            // page except "ocsappchat".
                            if (ChatConstant.sIsNeedCallCobwer) {
                                GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
                            }
                            //是否需要进行视频录制（返回主页不录制、其他页面录制）
                            if (!ChatConstant.sCurrentPageId.equals("ocsappchat")) {
                                ChatConstant.sIsNeedCallCobwer = true;
                            } else {
                                ChatConstant.sIsNeedCallCobwer = false;
                            }
                        } else {
                            JSONObject msgObj = new JSONObject();
                            try {
                                msgObj.put("MsgId", UUID.randomUUID().toString());
                                if (VideoConfig.cobrower_status == 4) {
                                    VideoManager.getInstance().loudspeaker(true);
                                    msgObj.put("MsgType", "Co-browsing_Only_Audio");
                                } else {
                                    VideoManager.getInstance().loudspeaker(false);
                                    msgObj.put("MsgType", "Co-browsing_Pause");
                                }
                                msgObj.put("EnableVideo", "");
                                msgObj.put("Content", "");
                                msgObj.put("UserData", new JSONObject());
                                GlobalManager.getInstance().sendCobwerMsg(msgObj.toString());
                                VideoManager.getInstance().shareScreen(false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (ChatConstant.sIsNeedCallCobwer) {
                                GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
                            }
                            //是否需要进行视频录制（返回主页不录制、其他页面录制）
                            if (!ChatConstant.sCurrentPageId.equals("ocsappchat")) {
                                ChatConstant.sIsNeedCallCobwer = true;
                            } else {
                                ChatConstant.sIsNeedCallCobwer = false;
                            }
                        }
                    }
                }
                if (AppUtil.isEqual(event, "timer")) {
                    // The "timer" extra is shown as-is as the window's time text.
                    String display = intent.getStringExtra("timer");
                    com.belnoro.chat.ui.fragment.ChatWindowFragment.this.chatWindow.setTimeText(display);
                }
            }
        }
    }


    @Override
    public void registerUser(String loginStatus, String real_username, String its, String segment, String language, String cinNum) {
        // Updates the remembered its and the user record like inChatByLogin but does no routing.
        // Here the change-user handling runs whatever the previous login status was, and
        // saveUserInfo still runs after the dialog. Example: an empty stored its is first set to
        // the new its, so that call never counts as a user change.
        Logger.getInstance().info(ChatSDKManager.class, "registerUser");
        if (AppUtil.isEmpty(ChatConstant.SAVE_ITS_NUMBER)) {
            ChatConstant.SAVE_ITS_NUMBER = its;
        }
        App.mUser.loginStatus = loginStatus;

        if (!AppUtil.isEqual(ChatConstant.SAVE_ITS_NUMBER, its)) {//前后两位客户不一样，断开连接，转到协议页
            ChatConstant.isFirstInChat = true;
            ChatConstant.SAVE_ITS_NUMBER = its;
            Logger.getInstance().info(ChatSDKManager.class, "registerUser session:" + ChatConstant.SESSION_STATUS);
            if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established") || AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued")) {
                ChatConstant.SESSION_STATUS = "normal";
                GlobalManager.getInstance().finishChat("login_other_account");
                ChangeUserDialogActivity.startDialogActivity(activityRef.get(), "login_other_account");
            }
        }

        saveUserInfo(real_username, its, segment, language, cinNum, loginStatus);
        setSdkLanguage(language);
        GlobalManager.getInstance().noticeUserLoginStatus();
    }

    @Override
    public void setCobrowerStatus(boolean cobrowerStatus) {
        // Passed straight to the window's paused state; the hang-up event passes false.
        chatWindow.setPaused(cobrowerStatus);
    }

    @Override
    public void setOnFloatClickListener(OnFloatClick listener) {
        floatListener = listener;
    }

    @Override
    public void setOnPermissionListener(OnPermission permission) {
        if (permissionLocked) {
            return;
        }
        permissionListener = permission;
    }

    @Override
    public void setPermssionResult(JSONObject object) {
        // Forwards permission results only when a listener is set; otherwise they are dropped.
        if (!AppUtil.checkNull(permissionListener)) {
            permissionListener.onPermissionResult(object);
        }
    }

    @Override
    public void setSdkLanguage(String language) {
        // An empty language falls back to traditional Chinese with code 3. "en", "cn" and "zh-hk"
        // map to codes 1, 2 and 3 with the matching locale, and any other value changes nothing.
        // Example: "zh-hk" and "" give the same result.
        if (AppUtil.isEmpty(language)) {
            SetLanguageUtils.setLanguage(Locale.TRADITIONAL_CHINESE);
            MultiLanguageUtil.getInstance().updateLanguage(3);
            return;
        }

        if (AppUtil.isEqual(language, "en")) {
            SetLanguageUtils.setLanguage(Locale.ENGLISH);
            MultiLanguageUtil.getInstance().updateLanguage(1);
        } else if (AppUtil.isEqual(language, "cn")) {
            SetLanguageUtils.setLanguage(Locale.SIMPLIFIED_CHINESE);
            MultiLanguageUtil.getInstance().updateLanguage(2);
        } else if (AppUtil.isEqual(language, "zh-hk")) {
            SetLanguageUtils.setLanguage(Locale.TRADITIONAL_CHINESE);
            MultiLanguageUtil.getInstance().updateLanguage(3);
        }
    }

    @Override
    public void showWindow(String code) {
        chatWindow.setModeFromName(code);
    }

    @Override
    public void showWindowHint() {
        // Posts MSG_CUR_PAGE so refreshHintText runs on the handler's thread; the request is
        // dropped once onDestroyView has cleared the handler.
        if (!AppUtil.checkNull(handler)) {
            Message message = Message.obtain();
            message.what = MSG_CUR_PAGE;
            message.arg1 = 1;
            handler.sendMessage(message);
        }
    }

    @Override
    public void showWindow() {
        // Called from onResume to undo hideWindow from onPause.
        chatWindow.refresh();
        chatWindow.showHint();
    }

    @Override
    public void unRegisterUser() {
        // Clears the identity fields but keeps the current language, then notifies GlobalManager
        // of the logged-out status.
        saveUserInfo("", "", "", App.mUser.language, "", "logout");
        GlobalManager.getInstance().noticeUserLoginStatus();
    }

    @Override
    public void updateCobwer(boolean coBrowing, boolean audio) {
        // Updates the static co-browsing state in ChatSDKManager; this window is not touched.
        ChatSDKManager.setCobrowerStatus(coBrowing, audio);
    }

    @Override
    public void updateFloatIcon() {
        chatWindow.updateIcon();
    }

    @Override
    public void zoomCustomerAgent() {
        // Uses getActivity rather than activityRef, so it acts on the activity hosting the
        // fragment now; a missing or finishing activity ends the call. A normal session is
        // disconnected first, then the activity is finished only when its class name contains
        // ChattingResolvedActivity, ProtocolActivity or PlayerActivity.
        Activity curActivity = getActivity();
        if (AppUtil.checkNull(curActivity)) {
            return;
        }
        if (curActivity.isFinishing()) {
            return;
        }
        String className = curActivity.getClass().getName();
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            GlobalManager.getInstance().disConnect();
        }
        if (className.contains("ChattingResolvedActivity")) {
            curActivity.finish();
        } else if (className.contains("ProtocolActivity") || className.contains("PlayerActivity")) {
            curActivity.finish();
        }
    }
}
