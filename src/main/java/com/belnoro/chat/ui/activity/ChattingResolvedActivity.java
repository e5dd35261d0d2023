/*
 * Drives a customer chat screen: it builds the input bar, emoji pager, voice-recording popup and
 * message list, and turns session events from GlobalManager into list updates. Incoming messages,
 * outgoing messages, queue notices and timed tips are posted as Message objects to
 * ChatMessageHandler, which changes ChatAdapter and scrolls the list on its looper. Outgoing
 * messages reach ChatPresenter through chatMessage. Much of the shared state is static, above all
 * ChatConstant.SESSION_STATUS ("normal", "queued", "established"), ChatConstant.isFirstInChat and
 * the VideoConfig call flags, and several callbacks read and reset these. initData must set up
 * fields, views, adapter and listeners in a fixed order, and onDestroy cancels the timers, handler
 * messages, receivers and the GlobalManager listener.
 */
package com.belnoro.chat.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.R;
import com.belnoro.chat.adapter.ChatAdapter;
import com.belnoro.chat.adapter.EmotionPagerAdapter;
import com.belnoro.chat.base.mvp.BasePresenter2;
import com.belnoro.chat.base.mvp.BaseActivity;
import com.belnoro.chat.common.ConstConfig;
import com.belnoro.chat.floatwindow.FloatWindowManager2;
import com.belnoro.chat.floatwindow.SessionTimer;
import com.belnoro.chat.listener.IChatMessage;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.listener.OnPermission;
import com.belnoro.chat.presenter.ChatPresenter;
import com.belnoro.chat.ui.dialog.ChatDialogHelper;
import com.belnoro.chat.ui.dialog.MessagePopup;
import com.belnoro.chat.util.ActivityStateUtil;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.chat.util.EmojiInputHelper;
import com.belnoro.chat.util.EmotionData;
import com.belnoro.chat.util.FileTypeUtil;
import com.belnoro.chat.util.PopupHelper;
import com.belnoro.chat.util.VoicePlayer;
import com.belnoro.chat.util.VoiceRecorder;
import com.belnoro.chat.widget.IndicatorView;
import com.belnoro.chat.widget.WrapContentLinearLayoutManager;
import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgType;
import com.belnoro.sdk.message.MsgState;
import com.belnoro.sdk.video.ChangeUserDialogActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.DisplayUtil;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.Logger;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.ToastUtils;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户聊天界面
 */
public class ChattingResolvedActivity extends BaseActivity implements View.OnClickListener, IChatMessage, OnItemClickListener {

    /**
     * Banner that SystemEventReceiver shows when a connectivity change finds no network and hides
     * again once NetWorkUtils reports a connection.
     */
    private LinearLayout networkStatusLayout;
    private RecyclerView chatList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Text input; its watcher switches between the send and plus buttons, enforces the
     * 1024-character limit and reports typing status to the agent while a session is established.
     */
    private EditText sendEdit;
    /**
     * Container for the emoji and function sub-panels; KPSwitchConflictUtil switches it against
     * the soft keyboard, and back presses or touches on the list hide it.
     */
    private KPSwitchPanelLinearLayout panelRoot;
    private TextView sendImgTv;
    private TextView sendFileTv;
    private TextView sendTakePicTv;
    private TextView sendVideoTv;
    private ImageView plusEmotionIv;
    /**
     * Hold-to-talk button shown instead of sendEdit in voice mode. Its tag carries the recording
     * state: "1" while recording inside the button area, "2" after the finger has left it (so
     * release cancels), "3" when idle.
     */
    private AppCompatButton sendVoiceButton;
    private ImageView plusFunctionIv;
    private ImageView voiceSwitchIv;
    private View emotionPanel;
    private View functionPanel;
    private EmotionPagerAdapter emotionAdapter;
    private EmojiInputHelper emotionHelper;

    private ViewPager emotionPager;

    private IndicatorView pageIndicator;
    private TextView plusSendTextTv;
    private TextView deleteTextView;
    private TextView conferenceTimeTv;
    /**
     * History page counter used by the handler. Page 1 jumps the list to the bottom, while later
     * pages keep the reader near the rows that were on top before; it grows by one after every
     * non-empty history batch.
     */
    private int currentPage = 1;
    /**
     * Vertical scroll step in pixels above which image loading is paused; steps of 30 or less
     * resume it.
     */
    private int scrollThreshold = 30;
    private ChatAdapter chatAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Glide request manager bound to this activity and shared with ChatAdapter, so image loads can
     * be paused while the list moves fast.
     */
    private RequestManager glideRequests;
    /**
     * Extra passed by startChat under "commodity_key"; it stays null when the caller gave none.
     */
    private String commodityKey;
    private VoiceRecorder audioRecorder;
    private PopupHelper recordPopup;
    private ImageView recordingIcon;
    private TextView recordingTime;
    private TextView recordingText;
    /**
     * Created in initFields; a Handler built without a Looper argument uses the looper of the
     * thread that creates it, so list updates posted from timers or SDK callbacks run there in
     * order.
     */
    private ChatMessageHandler chatHandler;
    private MessagePopup sessionHelper;
    private VoicePlayer voicePlayer;
    private SystemEventReceiver systemEventReceiver;
    /**
     * Dialog built by showEndSessionDialog; its finish button dismisses it and closes the
     * activity.
     */
    private AlertDialog endSessionDialog;
    /**
     * Pending "EventInputEnd" report. It is rescheduled three seconds ahead on each text change
     * while the session is established, and cancelled on focus loss or in onDestroy.
     */
    private ScheduledFuture<?> inputTimer;
    /**
     * Pending idle tip from scheduleTipsMessage; stopTipsTimer cancels it and sets it to null, so
     * a second stop does nothing.
     */
    private ScheduledFuture<?> tipsTimer;
    /**
     * Confirmation dialog from showEndSessionConfirm, kept in a field so its own listener
     * callbacks can dismiss it.
     */
    private AlertDialog confirmDialog;
    /**
     * Listens for the local broadcast "com.action.agent.input.status" and switches the toolbar
     * title while the agent types.
     */
    private AgentInputStatusReceiver agentInputReceiver;


    /**
     * Entry point for other screens. Starting an activity from a non-Activity context requires
     * FLAG_ACTIVITY_NEW_TASK, so only that branch sets it. Both branches attach the commodity key
     * only when AppUtil reports it neither null nor empty, and a null context starts nothing.
     */
    public static void startChat(Context context, String commodity) {
        if (context == null) {
            return;
        }
        Intent intent;
        if (context instanceof Activity) {
            intent = new Intent(context, ChattingResolvedActivity.class);
            if (!AppUtil.checkNull(commodity) && !AppUtil.isEmpty(commodity)) {
                intent.putExtra("commodity_key", commodity);
            }
        } else {
            intent = new Intent(context, ChattingResolvedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!AppUtil.checkNull(commodity) && !AppUtil.isEmpty(commodity)) {
                intent.putExtra("commodity_key", commodity);
            }
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_multiple_sub_panel_chatting_resolved;
    }


    /**
     * Receives a result code after a data request. It stops the pull-to-refresh spinner for every
     * code, logs the no-more-data and failure cases, and shows a toast only when the network is
     * unavailable.
     */
    public void showLoadError(int type) {
        refreshLayout.setRefreshing(false);
        if (type == ConstConfig.CODE_REQUEST_NO_MORE_DATA) {
            Logger.getInstance().info(ChattingResolvedActivity.class, "没有更数据");
        }
        if (type == ConstConfig.CODE_REQUEST_FAIL) {
            Logger.getInstance().info(ChattingResolvedActivity.class, "获取数据失败");
        }
        if (type == ConstConfig.CODE_REQUEST_INTERNET_UNAVAIABLE) {
            ToastUtils.getInsctance().show(activity, getResources().getString(R.string.chat_current_network_unavaiable));
        }
    }


    @Override
    public void initData(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so the SDK is initialised again
        // with the cached user and reconnected before any view work.
        if (!AppUtil.checkNull(savedInstanceState)) {
            Logger.getInstance().info(ChattingResolvedActivity.class, "onRestoreInstanceState:" + savedInstanceState);
            GlobalManager.getInstance().init(App.mUser, false, activity);
            GlobalManager.getInstance().startConnect();
        }
        // Order matters. initFields creates the handler, Glide manager, MessagePopup and
        // VoicePlayer that bindViews and initChatList use, and bindViews creates the VoiceRecorder
        // that setListeners wires. initChatList clears the static message stores only while
        // ChatConstant.isFirstInChat is true, and initFirstChatData resets that flag, so
        // initChatList must run first.
        initFields();
        bindViews();
        initRecordPopup();
        initEmotionPanel();
        initChatList();
        initKeyboard();
        setListeners();
        restoreVideoState();
        scrollToBottomDelayed();
        initFirstChatData();
        // 创建定时器
        scheduleTipsMessage(getResources().getString(R.string.chat_tips_three_minute), Constant.TIPS_TIME_THREE_MINUTES);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onRebootEvl(ChatMessage chatMessage, boolean isHelpful_yes, int position) {
        // The robot answer's metadata travels as JSON in userdata. The fields read here go to the
        // robot evaluation with rating "2" for helpful and "3" for not helpful. Example: tapping
        // "not helpful" submits "3" and then asks for a human agent with the same question.
        com.alibaba.fastjson.JSONObject rebootJson = com.alibaba.fastjson.JSONObject.parseObject(chatMessage.userdata);
        if (!AppUtil.checkNull(chatMessage.userdata) && !AppUtil.isEmpty(chatMessage.userdata)) {
            String question = rebootJson.getString("question");
            String category = rebootJson.getString("categoryId");
            String knowledge = rebootJson.getString("objectId");
            String nodeId = rebootJson.getString("nodeId");
            String confidence = rebootJson.getString("confidence");
            String answer = rebootJson.getString("answer");
            // 调用机器人评价api
            ((ChatPresenter) getPresenter()).submitRebootEvaluate(question, answer, category, knowledge, String.valueOf(isHelpful_yes ? 2 : 3), nodeId, confidence);
        }
        // An unhelpful answer escalates to a human agent. The question comes from the parsed JSON
        // when there is one; otherwise null is passed.
        if (!isHelpful_yes) {
            ((ChatPresenter) getPresenter()).requestAgent(rebootJson != null ? rebootJson.getString("question") : null);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key-up, back first closes an open emoji or function panel together with the keyboard
        // and consumes the key, so leaving the screen takes a second back press.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (panelRoot.getVisibility() != View.GONE) {
                KPSwitchConflictUtil.hidePanelAndKeyboard(panelRoot);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public BasePresenter2 createPresenter() {
        return newPresenter();
    }


    /**
     * 追加消息
     */
    public void appendMessage(ChatMessage message) {
        // runOnUiThread runs the append at once on the UI thread and queues it otherwise, so any
        // thread can call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatAdapter.appendMessage(message);
            }
        });
    }

    /**
     * 加载到的历史消息
     */
    public void showHistoryMessages(List<ChatMessage> messages, int arg1) {
        // History goes through the handler rather than straight to the adapter, so it is applied
        // in order with the other list updates; the handler then stops the spinner and prepends
        // the batch.
        Message msg = Message.obtain();
        msg.obj = messages;
        msg.what = ConstConfig.RECYCLERVIEW_SET_REFRESH_DATA;
        msg.arg1 = arg1;
        chatHandler.sendMessage(msg);
    }

    /**
     * 初始化第一次聊天的数据
     */
    private void initFirstChatData() {
        // The static flag limits the greeting, the common questions and the automatic agent
        // request to one time per conversation. showEndSessionDialog and the finish path of the
        // confirm dialog set it back to true for the next session.
        if (ChatConstant.isFirstInChat) {
            ChatConstant.isFirstInChat = false;
            // 获取欢迎语
            ((ChatPresenter) getPresenter()).sendWelcomeMessage();
            // bochk新渠道会话常用问题
            if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
                ((ChatPresenter) getPresenter()).loadCommonQuestions(App.mUser.functionId);
            }
            ((ChatPresenter) getPresenter()).autoRequestAgent();
        }
    }

    /**
     * 机器人追加提示消息
     */
    public void appendRobotTip(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty text adds nothing. Otherwise a received hot-issues bubble is built
                // locally, with a random UUID id and the robot's display name as sender, and
                // appended directly to the adapter.
                if (AppUtil.isEmpty(message)) {
                    return;
                }
                ChatMessage m = new ChatMessage();
                m.Content = message;
                m.ToUserName = getString(R.string.chat_robot_name);
                m.genderMap = 3;
                m.MsgType = "text";
                m.type = MsgType.CHAT_ITEM_RECEIER_HOT_ISSUES;
                m.MsgId = UUID.randomUUID().toString();
                m.msgState = MsgState.RECEIVER_SUCCESS;
                m.CreateTime = System.currentTimeMillis();
                m.nickName = m.ToUserName;
                chatAdapter.appendMessage(m);
            }
        });

    }

    public ChatPresenter newPresenter() {
        return new ChatPresenter();
    }


    /**
     * 收到聊天消息
     */
    public void onChatMessage(ChatMessage message) {
        handleIncomingMessage(message);
    }

    private void handleIncomingMessage(ChatMessage message) {
        // Every incoming message is queued for display first. A "satisfaction" message then also
        // opens the evaluation screen.
        dispatchChatMessage(message);
        if ("satisfaction".equals(message.MsgType)) {
            ((ChatPresenter) getPresenter()).openEvaluate(activity);
        }
    }

    /**
     * 聊天消息
     */
    @Override
    public void chatMessage(ChatMessage message) {
        ((ChatPresenter) getPresenter()).sendMessage(message);
        // 取消待显示的[确认结束对话]弹框
        if (!AppUtil.checkNull(chatHandler)) {
            // Code 303 is the delayed end-session prompt posted by the tip timer; any message the
            // user sends withdraws it.
            chatHandler.removeMessages(303);
        }

        // 无论是机器人还是对话都需要重置定时器
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            // While no agent session is active ("normal"), each send restarts the idle-tip
            // countdown. A tip that was partly counted down is cancelled, and a new one is
            // scheduled for the full TIPS_TIME_THREE_MINUTES delay.
            stopTipsTimer();
            scheduleTipsMessage(getResources().getString(R.string.chat_tips_three_minute), Constant.TIPS_TIME_THREE_MINUTES);
        }
    }

    /**
     * 停止提示定时器
     */
    public void stopTipsTimer() {
        // cancel(true) may interrupt a tip runnable that is already running on the pool thread.
        // Clearing the field lets later stops and the next schedule start from a clean state.
        if (!AppUtil.checkNull(tipsTimer)) {
            Log.e("ResolvedActivity", "stopTimerTips====: ");
            tipsTimer.cancel(true);
            tipsTimer = null;
        }
    }

    /**
     * 关闭对话界面
     */
    public void closeActivity() {
        finish();
    }


    /**
     * 在线交易
     */
    @Override
    public void onlineTrade(ChatMessage message, String homePath) {
        // When a message is given, its trimmed Content is parsed as JSON and its "desc" replaces
        // homePath, so the homePath argument only counts for a null message. optString returns an
        // empty string, not null, for a missing key.
        try {
            if (!AppUtil.checkNull(message)) {
                JSONObject json = new JSONObject(message.Content.trim());
                homePath = json.optString("desc");
            }
            if (AppUtil.checkNull(homePath)) {
                return;
            }
            // "login2home" only raises ConstConfig.loginByLink; the path is still routed below
            // like any other value.
            if (AppUtil.isEqual(homePath, "login2home")) {
                ConstConfig.loginByLink = true;
            }
            // Values that start with "http" in any letter case open in LinkWebActivity and leave
            // the chat open. Anything else goes to the floating window's goOnlineTrade, and the
            // chat closes. Content that is not valid JSON throws JSONException, which is printed,
            // and nothing opens.
            if (homePath.toLowerCase().startsWith("http")) {
                try {
                    Intent intent = new Intent(this, LinkWebActivity.class);
                    intent.putExtra("link", homePath);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.getInstance().error(ChattingResolvedActivity.class, e.getMessage());
                }
            } else {
                windowFragment.goOnlineTrade(homePath);
                if (!isFinishing()) {
                    finish();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMoreAnswerClick(String content) {
        // A follow-up question picked from an answer is sent as plain outgoing text straight
        // through the presenter. Because it skips chatMessage, the tip timer and any pending end
        // prompt are left as they are.
        ChatMessage message = new ChatMessage();
        message.setContent(content);
        message.setType(MsgType.CHAT_ITEM_SEND_TEXT);
        ((ChatPresenter) getPresenter()).sendMessage(message);
    }

    public void exitChat() {
        ChatDialogHelper.getInstance().openChatLink(activity);
        finish();
    }


    /**
     * 设置输入框按钮是否可编辑
     */
    private void setInputEnabled(boolean isEnable) {
        // For the MORTGAGE channel the field stays enabled and only loses focusability, so taps
        // still reach sendEdit's click listener, which shows the queue hint; a disabled view gets
        // no clicks. Other channels also disable the field, the voice-switch button and the
        // function button.
        if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE")) {
            sendEdit.setFocusable(isEnable);
            sendEdit.setFocusableInTouchMode(isEnable);
        } else {
            sendEdit.setEnabled(isEnable);
            sendEdit.setFocusable(isEnable);
            sendEdit.setFocusableInTouchMode(isEnable);

            voiceSwitchIv.setEnabled(isEnable);
            plusFunctionIv.setEnabled(isEnable);
        }
        // The send button follows the same flag: enabled and clickable with the normal shape, or
        // disabled with the gray shape.
        setSendButtonState(isEnable, isEnable ? R.drawable.chat_send_tv_shape : R.drawable.chat_send_tv_gray_shape);
    }

    private void setSendButtonState(boolean isEnable, int res) {
        plusSendTextTv.setEnabled(isEnable);
        plusSendTextTv.setClickable(isEnable);
        plusSendTextTv.setBackgroundResource(res);
    }


    /**
     * 请求视频权限
     */
    private void requestMediaPermissions(String videoType) {
        // Each call type ("videostart", "start_cobrower", "voicestart") leads either to a direct
        // Android permission request with its own request code or to the SDK permission sequence
        // for function code "1", "3" or "2". The AppUtil.isEqual test on two fixed strings decides
        // which. Co-browsing also resets VideoConfig.cobrower_status to 0 first.
        if (AppUtil.isEqual(videoType, "videostart")) {
            if (AppUtil.isEqual("hk", "egoo")) {
                dispatchPermissionAction(ConstConfig.REQUEST_VIDEO_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            } else {
                requestPermissionForFunction("1");
            }
        }
        if (AppUtil.isEqual(videoType, "start_cobrower")) {
            VideoConfig.cobrower_status = 0;
            if (AppUtil.isEqual("hk", "egoo")) {
                dispatchPermissionAction(ConstConfig.REQUEST_COBROWER_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            } else {
                requestPermissionForFunction("3");
            }
        }

        if (AppUtil.isEqual(videoType, "voicestart")) {
            if (AppUtil.isEqual("hk", "egoo")) {
                dispatchPermissionAction(ConstConfig.REQUEST_VOICE_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
            } else {
                requestPermissionForFunction("2");
            }
        }
    }

    /**
     * 发送文件
     */
    private void sendFile(String filePath) {
        // The checks run in order, and each stops with a toast: unsupported document type,
        // FileUtils.isLargerThan10M, empty file. A path for which ChatUtil.getFileType returns -1
        // is dropped with no message.
        if (!ChatUtil.isDocumentFile(filePath)) {
            ToastUtils.getInsctance().show(activity, getString(R.string.chat_no_support_file_hint));
            return;
        }
        if (FileUtils.isLargerThan10M(filePath)) {
            ToastUtils.getInsctance().show(activity, getString(R.string.chat_un_arrow_file));
            return;
        }
        if (FileUtils.isEmptyFile(filePath)) {
            ToastUtils.getInsctance().show(activity, getString(R.string.chat_file_is_empty_hint));
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setContent(filePath);
        int type = ChatUtil.getFileType(filePath);
        if (type == -1) {
            return;
        }
        message.setType(type);
        chatMessage(message);
    }

    /**
     * 发送视频
     */
    private void sendVideo(String videoPath) {
        // Videos only get the size check before they are queued as a send-video message through
        // chatMessage.
        if (FileUtils.isLargerThan10M(videoPath)) {
            ToastUtils.getInsctance().show(activity, getString(R.string.chat_un_arrow_file));
            return;
        }
        ChatMessage messageWrapper = new ChatMessage();
        messageWrapper.setType(MsgType.CHAT_ITEM_SEND_VIDEO);
        messageWrapper.setContent(videoPath);
        chatMessage(messageWrapper);
    }

    /**
     * 发送图片
     */
    private void sendImage(String imgPath) {
        // Oversized images are refused with a toast. GIF files are dropped without any feedback.
        if (FileUtils.isLargerThan10M(imgPath)) {
            ToastUtils.getInsctance().show(activity, getString(R.string.chat_un_arrow_file));
            return;
        }
        if (FileTypeUtil.isGifFile(imgPath)) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setContent(imgPath);
        message.setType(MsgType.CHAT_ITEM_SEND_IMAGE);
        chatMessage(message);
    }

    // 排队提示消息的ID
    String queueMsgId = null;
    /**
     * Receives session events from GlobalManager from the moment setListeners registers it until
     * onDestroy removes it. Queue notices reuse one list row identified by queueMsgId, which is
     * null whenever no notice is shown.
     */
    private GlobalManager.OnMessageListener messageListener = new GlobalManager.OnMessageListener() {
        // Id of the latest call or co-browse invite, kept so that "leaveconference" can mark that
        // invite as handled; it is reset to "" afterwards.
        private String pendingInviteId;

        // Best queue position seen so far, with 0 meaning none yet. A larger position is ignored,
        // so the notice never shows a worse place than before.
        int lastQueuePosition = 0;

        @Override
        public void onMessage(ChatMessage body) {
            handleIncomingMessage(body);
        }


        @Override
        public void onAllReadStatus() {
            // Read receipts for all messages changed, so every row is rebound.
            chatAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoginAtOtherEquipment() {
            // Another device has taken over the login, so a dialog activity is shown and this
            // screen closes.
            ChangeUserDialogActivity.startDialogActivity(activity, "login_other_equipment");
            finish();
        }

        @Override
        public void onReadStats(ChatMessage body) {
            chatAdapter.updateReadStatus(body);
        }

        @Override
        public void onSend(ChatMessage body) {
            // Send, upload and download progress each just refresh the matching row in the
            // adapter.
            chatAdapter.updateMessage(body);
        }


        @Override
        public void onUpload(ChatMessage body) {
            chatAdapter.updateMessage(body);
        }

        @Override
        public void onDownload(ChatMessage body) {
            chatAdapter.updateMessage(body);
        }

        @Override
        public void onQueueUpInfo(final int queuePosition, int agentCount, long estimateTime) {
            // Input availability is computed again from ChatUtil.isSessionReady on the UI thread
            // for every queue update, even when the status is no longer "queued".
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setInputEnabled(ChatUtil.isSessionReady());
                }
            });
            if (chatHandler != null) {
                // 平台排队状态发生变化后的回调
                if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued")) {
                    return;
                }
                // The record button's touch handler refuses to record while queued, so voice mode
                // is switched back to text through the handler.
                if (sendVoiceButton.getVisibility() == View.VISIBLE) {
                    chatHandler.sendEmptyMessage(ConstConfig.SWITCH_VOICE_TO_TEXT);
                }
                // Worked example: updates 5, 7 and 3 arrive. 5 is stored and shown, 7 is larger
                // than 5 and ignored, and 3 replaces 5 and updates the notice. A stored position
                // above 10 shows the queue-limit hint instead of a number.
                if (lastQueuePosition == 0) {
                    lastQueuePosition = queuePosition;
                }
                if (queuePosition > lastQueuePosition) {
                    return;
                }
                lastQueuePosition = queuePosition;
                ChatMessage m = new ChatMessage();
                m.setToUserName(getString(R.string.chat_robot_name));
                m.genderMap = 3;
                m.nickName = m.ToUserName;
                m.setType(MsgType.CHAT_ITEM_RECEIVER_TEXT);
                String queueContent;
                if (lastQueuePosition > 10) {
                    queueContent = getResources().getString(R.string.chat_queue_limit_hint);
                } else {
                    // The resource text marks the number with "XX", which becomes a %s placeholder
                    // for String.format; position 4 gives the text with "4" in place of XX.
                    queueContent = String.format(getResources().getString(R.string.chat_default_queue_hint).replace("XX", "%s"), String.valueOf(lastQueuePosition));
                }
                m.setContent(queueContent);
                Message msg = Message.obtain();
                msg.obj = m;
                // The first notice gets a fresh random id and is appended. Later notices reuse
                // that id, so the handler updates the same row in place instead of adding a new
                // one.
                if (queueMsgId == null) {
                    queueMsgId = UUID.randomUUID().toString();
                    m.setMsgId(queueMsgId);
                    m.setCreateTime(System.currentTimeMillis());


                    msg.what = ConstConfig.RECYCLERVIEW_INSERT_LAST_ITEM;
                } else {
                    m.setMsgId(queueMsgId);
                    msg.what = ConstConfig.RECYCLERVIEW_UPDATE_ITEM;
                    m.setCreateTime(System.currentTimeMillis());
                }
                chatHandler.sendMessage(msg);
            }
        }

        @Override
        public void onQueueStart() {
            // A queue start cancels the idle tip and any pending end-session prompt (code 303), so
            // the user is not asked to end the chat while waiting.
            stopTipsTimer();
            if (!AppUtil.checkNull(chatHandler)) {
                ChattingResolvedActivity.this.chatHandler.removeMessages(303);
            }
        }

        @Override
        public void onChatStart(boolean hadQueueBefore) {
            stopTipsTimer();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If text was typed while input was blocked, the send button is enabled again
                    // as soon as the chat starts.
                    if (!AppUtil.isEmpty(sendEdit.getText().toString())) {
                        setSendButtonState(true, R.drawable.chat_send_tv_shape);
                    }
                    setInputEnabled(ChatUtil.isSessionReady());
                }
            });
            // Whether this session went through a queue is stored under the user's fromuser key.
            // The queue tracking then resets, and the queue notice is removed from the list.
            SPUtils.putBoolean(App.mUser.fromuser, hadQueueBefore);
            lastQueuePosition = 0;
            finishQueueMessage();
        }

        @Override
        public void onChatReleased() {
            // Posted through chatHandler, so the title, input state and conference label change on
            // its looper.
            ChattingResolvedActivity.this.chatHandler.post(new Runnable() {
                @Override
                public void run() {
                    setTitle(getString(R.string.chat_tool_bar_txt));
                    setInputEnabled(ChatUtil.isSessionReady());
                    conferenceTimeTv.setVisibility(View.GONE);
                }
            });
            // After release, the queue state is cleared and the idle-tip countdown starts again.
            // The tip runnable only inserts its message if the status is "normal" when it fires.
            lastQueuePosition = 0;
            finishQueueMessage();
            // 启动定时器
            scheduleTipsMessage(getResources().getString(R.string.chat_tips_three_minute), Constant.TIPS_TIME_THREE_MINUTES);
        }

        @Override
        public void onTextConferenceStart() {
            // The conference label starts at "00:00:00". onTextConference later replaces it with
            // the elapsed-time text it receives and shows the label again if it was hidden.
            conferenceTimeTv.setText("00:00:00");
            conferenceTimeTv.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTextConferenceEnd() {
            conferenceTimeTv.setText("00:00:00");
            conferenceTimeTv.setVisibility(View.GONE);
        }

        @Override
        public void onTextConference(String text) {
            if (conferenceTimeTv.getVisibility() == View.GONE) {
                conferenceTimeTv.setVisibility(View.VISIBLE);
            }
            conferenceTimeTv.setText(text);
        }

        @Override
        public void onVideoEnd() {
            ChatMessage message = new ChatMessage();
            // The "desktop" media type gets the video-call end text and any other type the
            // audio-call text. The notice is sent as the user's own text through chatMessage,
            // which also restarts the tip timer in "normal" state.
            if (AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop")) {
                message.Content = getResources().getString(R.string.chat_video_call_end);
            } else {
                message.Content = getResources().getString(R.string.chat_audio_call_end);
            }
            message.setType(MsgType.CHAT_ITEM_SEND_TEXT);
            chatMessage(message);
        }

        @Override
        public void onVideoEvent(ChatMessage message, String type) {
            // Invites ("videostart", "voicestart", "start_cobrower") become invite rows, and their
            // MsgId is kept in pendingInviteId. The voice invite text differs when
            // ChatUtil.isWifiConnected returns true.
            if (AppUtil.isEqual(type, "videostart")) {
                pendingInviteId = message.MsgId;
                message.type = MsgType.CHAT_ITEM_RECEIER_INVITE;
                message.Content = getResources().getString(R.string.chat_invite_video_call);
            }
            if (AppUtil.isEqual(type, "voicestart")) {
                pendingInviteId = message.MsgId;
                message.type = MsgType.CHAT_ITEM_RECEIER_INVITE;
                if (ChatUtil.isWifiConnected()) {
                    message.Content = getResources().getString(R.string.chat_invite_voice_call_wifi);
                } else {
                    message.Content = getResources().getString(R.string.chat_invite_voice_call);
                }
            }
            // Leaving a conference marks the earlier invite row as handled, puts the floating
            // window back into normal mode and hides it. The final end text is set by the else-if
            // branch below, and nothing is inserted unless the session is still "established".
            if (AppUtil.isEqual(type, "leaveconference")) {
                chatAdapter.markInviteHandled(pendingInviteId);
                pendingInviteId = "";
                message.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;
                if (AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop")) {
                    message.Content = getResources().getString(R.string.chat_video_call_end);
                } else {
                    message.Content = getResources().getString(R.string.chat_audio_call_end);
                }
                message.Content = "";
                FloatWindowManager2.displayMode = FloatWindowManager2.DISPLAY_MODE_NORMAL;
                ChatSDKManager.hideWindow();
                if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
                    return;
                }
            }
            // "zoom" only reopens the call window and adds no row to the list.
            if (AppUtil.isEqual(type, "zoom")) {
                windowFragment.showWindow("call");
                return;
            }
            if (AppUtil.isEqual(type, "start_cobrower")) {
                pendingInviteId = message.MsgId;
                message.type = MsgType.CHAT_ITEM_RECEIER_INVITE;
                message.Content = getResources().getString(R.string.chat_invite_cobrower);
            } else if (AppUtil.isEqual(type, "leaveconference")) {
                if (AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop")) {
                    message.Content = getResources().getString(R.string.chat_video_call_end);
                } else {
                    message.Content = getResources().getString(R.string.chat_audio_call_end);
                }
            }
            // Every event type that gets here, including unrecognised ones, is inserted at the end
            // of the list.
            dispatchChatMessage(message);
        }
    };

    /**
     * 派发聊天消息
     */
    private void dispatchChatMessage(ChatMessage message) {
        // All appends go through the handler so they run on its looper in arrival order, and the
        // handler scrolls to the new row afterwards.
        Message msg = Message.obtain();
        msg.obj = message;
        msg.what = ConstConfig.RECYCLERVIEW_INSERT_LAST_ITEM;
        chatHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        // Timers and queued handler messages are cleared first, so no tip or 303 prompt runs on a
        // destroyed screen. The agent is told typing ended if a session is live. After that the
        // receivers, the queue notice, the SDK listener, the popup and the voice player are
        // released.
        super.onDestroy();
        stopTipsTimer();
        if (!AppUtil.checkNull(chatHandler)) {
            chatHandler.removeCallbacksAndMessages(null);
        }
        if (!AppUtil.checkNull(this.inputTimer)) {
            inputTimer.cancel(true);
        }
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
            GlobalManager.getInstance().handleClientInputStatus("EventInputEnd");
        }
        unregisterReceivers();
        finishQueueMessage();
        GlobalManager.getInstance().removeMessageListener();
        sessionHelper.release();
        voicePlayer.release();
    }

    // 停止排队状态
    private void finishQueueMessage() {
        // Removal is keyed by queueMsgId. The id is cleared afterwards, so the next queue update
        // starts a new notice instead of updating a removed one.
        if (chatHandler != null) {
            ChatMessage m = new ChatMessage();
            m.setMsgId(queueMsgId);
            m.setCreateTime(System.currentTimeMillis());
            Message msg = Message.obtain();
            msg.what = ConstConfig.RECYCLERVIEW_REMOVE_ITEM;
            msg.obj = m;
            chatHandler.sendMessage(msg);
            queueMsgId = null;
        }
    }

    /**
     * Reaches the activity through a WeakReference and dispatches each message by its what code.
     * Several branches call handleMessage directly with a scroll message, so the scroll happens in
     * the same pass, right after the adapter change.
     */
    class ChatMessageHandler extends Handler {

        WeakReference<ChattingResolvedActivity> activityRef;

        public ChatMessageHandler(ChattingResolvedActivity activity) {
            if (activityRef == null) {
                activityRef = new WeakReference<ChattingResolvedActivity>(activity);
            }

        }

        @Override
        public void handleMessage(Message msg) {
            // Messages still queued after the activity has been collected are dropped.
            ChattingResolvedActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // 加载历史消息
            if (msg.what == ConstConfig.RECYCLERVIEW_REFRESH_DATA) {
                ChatPresenter presenter = (ChatPresenter) activity.getPresenter();
                presenter.loadHistoryMessages();
            }

            // 追加消息
            if (msg.what == ConstConfig.RECYCLERVIEW_INSERT_LAST_ITEM) {
                ChatMessage message = (ChatMessage) msg.obj;
                activity.chatAdapter.appendMessage(message);

                int pos = activity.chatAdapter.getItemCount();
                // Invite rows are scrolled to with offset 0, so the invite's top edge is at the
                // top of the list. Other rows jump to the bottom unless arg1 is 252, in which case
                // the row is appended without moving the list.
                if (message.type == MsgType.CHAT_ITEM_RECEIER_INVITE) {
                    activity.layoutManager.scrollToPositionWithOffset(pos - 1, 0);
                } else {
                    if (msg.arg1 != 252) {
                        Message m = Message.obtain();
                        m.what = ConstConfig.RECYCLERVIEW_SCROLL_TO_BOTTOM;
                        m.arg1 = pos - 1;
                        handleMessage(m);
                    }
                }
            }

            // 更新消息
            if (msg.what == ConstConfig.RECYCLERVIEW_UPDATE_ITEM) {
                ChatMessage messageWrapper = (ChatMessage) msg.obj;
                activity.chatAdapter.updateMessage(messageWrapper);
            }
            // 移除排队消息
            if (msg.what == ConstConfig.RECYCLERVIEW_REMOVE_ITEM) {
                ChatMessage messageWrapper = (ChatMessage) msg.obj;
                activity.chatAdapter.removeMessage(messageWrapper);
            }
            // 滚动到指定位置
            if (msg.what == ConstConfig.RECYCLERVIEW_SCROLL_TO_BOTTOM) {
                // The offset is minus the screen height from DisplayUtil. It asks the layout
                // manager to place the target item's start one screen height above the top of the
                // list, so the view lands toward the end of that item rather than at its top.
                int h = DisplayUtil.getHeight(activity.activity);
                activity.layoutManager.scrollToPositionWithOffset(msg.arg1, -h);
            }
            // 历史消息
            if (msg.what == ConstConfig.RECYCLERVIEW_SET_REFRESH_DATA) {
                List<ChatMessage> messageList = (List<ChatMessage>) msg.obj;
                activity.refreshLayout.setRefreshing(false);
                // A null or empty batch means there is no older history. The spinner has already
                // been stopped, so it never keeps spinning.
                if (AppUtil.checkNull(messageList) || messageList.size() == 0) {
                    return;
                }
                activity.chatAdapter.prependMessages(messageList);
                // Example: a first batch of 20 on page 1 jumps to the last item. A second batch of
                // 20, prepended later, puts item 21 at the top, just past the 20 new rows.
                // currentPage is then 3.
                if (activity.currentPage == 1) {
                    int pos = activity.chatAdapter.getItemCount();
                    Message m = Message.obtain();
                    m.what = ConstConfig.RECYCLERVIEW_SCROLL_TO_BOTTOM;
                    m.arg1 = pos - 1;
                    handleMessage(m);
                } else {
                    activity.layoutManager.scrollToPositionWithOffset(messageList.size() + 1, 0);
                }
                activity.currentPage++;
            }

            // Satisfaction rows go in at the index given in arg1 instead of the end, and the list
            // then jumps to the bottom.
            if (msg.what == ConstConfig.RECYCLERVIEW_INSERT_LAST_SATISFATION) {
                ChatMessage messageWrapper = (ChatMessage) msg.obj;
                activity.chatAdapter.insertMessageAt(messageWrapper, msg.arg1);
                int pos = activity.chatAdapter.getItemCount();
                Message m = Message.obtain();
                m.what = ConstConfig.RECYCLERVIEW_SCROLL_TO_BOTTOM;
                m.arg1 = pos - 1;
                handleMessage(m);
            }
            // The row is inserted at arg1 only if the adapter does not already hold it, and the
            // list is scrolled to that index.
            if (msg.what == ConstConfig.RECYCLERVIEW_INSERT_ZRG_ITEM) {
                ChatMessage message = (ChatMessage) msg.obj;
                activity.chatAdapter.insertMessageIfAbsent(message, msg.arg1);

                Message m = Message.obtain();
                m.what = ConstConfig.RECYCLERVIEW_SCROLL_TO_BOTTOM;
                m.arg1 = msg.arg1;
                handleMessage(m);
            }
            // Sent from onQueueUpInfo to leave voice mode while queued.
            if (msg.what == ConstConfig.SWITCH_VOICE_TO_TEXT) {
                activity.toggleVoiceInput();
            }
            // 显示结束对话弹框
            if (msg.what == 303) {
                activity.showEndSessionDialog();
            }

        }
    }

    /**
     * 结束对话并显示结束弹框
     */
    public void showEndSessionDialog() {
        // The session ends before the dialog appears. The chat is finished on the SDK side, the
        // static flags are reset so the next entry starts with a greeting, and the connection is
        // dropped. The dialog cannot be cancelled by back or outside taps, so only its finish
        // button closes it.
        GlobalManager.getInstance().finishChat(null);
        ChatConstant.isFirstInChat = true;
        ChatConstant.HAD_SESSION_PREVIOUS = false;
        GlobalManager.getInstance().disConnect();
        ChatConstant.SESSION_STATUS = "normal";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = LayoutInflater.from(activity).inflate(R.layout.chat_end_session_dialog_layout, null);
        builder.setView(v);
        builder.setCancelable(false);
        TextView finishTv = v.findViewById(R.id.chat_back_session_finish_tv);
        finishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endSessionDialog.dismiss();
                finish();
            }
        });
        endSessionDialog = builder.create();
        endSessionDialog.setCanceledOnTouchOutside(false);
        endSessionDialog.show();
    }

    private void initFields() {
        // Clears any link-login flag left by an earlier onlineTrade. Glide.with(activity) ties
        // image requests to this activity's lifecycle. The receivers are registered here, and
        // unregisterReceivers in onDestroy removes them.
        ConstConfig.loginByLink = false;
        glideRequests = Glide.with(activity);
        registerReceivers();
        chatHandler = new ChatMessageHandler(this);
        commodityKey = getIntent().getStringExtra("commodity_key");
        sessionHelper = new MessagePopup();
        voicePlayer = new VoicePlayer();
    }

    private void setListeners() {
        // Once the SDK listener is added, callbacks may post to chatHandler, which initFields has
        // already created.
        GlobalManager.getInstance().addMessageListener(messageListener);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Finishing stops any voice playback before asking for confirmation.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voicePlayer.stop();
                showEndSessionConfirm();
            }
        });

        sendImgTv.setOnClickListener(this);
        sendFileTv.setOnClickListener(this);
        sendTakePicTv.setOnClickListener(this);
        sendVideoTv.setOnClickListener(this);
        voiceSwitchIv.setOnClickListener(this);

        // Lifting a finger on the list closes the panels and the keyboard. Returning false leaves
        // the event to the RecyclerView, so scrolling still works.
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    KPSwitchConflictUtil.hidePanelAndKeyboard(panelRoot);
                }
                return false;
            }
        });
        chatAdapter.addItemClickListener(this);
        // 列表的下拉刷新
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh clears the spinner and loads the next page of history through
                // handler code 500.
                refreshLayout.setRefreshing(false);
                chatHandler.sendEmptyMessage(ConstConfig.RECYCLERVIEW_REFRESH_DATA);
            }
        });
        sendVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            // 录音按钮
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true from ACTION_DOWN is what makes Android deliver the following MOVE
                // and UP events to this listener. Returning false when no session is ready or the
                // user is queued lets the touch pass without starting a recording.
                if (!ChatUtil.isSessionReady()) {
                    return false;
                }
                if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued")) {
                    return false;
                }
                onVoiceTouch(v, event);
                return true;
            }
        });
        emotionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Remembers the previous page so the indicator can move from it to the newly selected
            // page.
            int lastPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setIndicatorPosition(lastPage, position);
                lastPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });

        audioRecorder.setOnAudioStatusUpdateListener(new VoiceRecorder.RecordStatusListener() {
            // frame counts progress ticks. The microphone drawable's level cycles through 0 to 13
            // (frame % 14) to animate the icon, while the elapsed time is shown as text.
            int frame = 0;

            @Override
            public void onProgress(double decibel, long elapsedMillis) {
                recordingIcon.getDrawable().setLevel(frame % 14);
                recordingTime.setText(ChatUtil.formatDuration(elapsedMillis));
                frame++;
            }

            @Override
            public void onFinished(long duration, String path) {
                Toast toast = Toast.makeText(activity, getString(R.string.chat_record_voice_time_1s_hint), Toast.LENGTH_SHORT);
                // 设置Toast显示的位置
                toast.setGravity(Gravity.CENTER, 0, 0);
                // Recordings under 1000 ms are discarded with a centred hint. Above 59000 ms the
                // hint changes, the popup closes and the button resets, but the clip is still
                // sent. For example, 59500 ms shows the limit hint and sends the clip, while 800
                // ms sends nothing.
                if (duration < 1000L) {
                    toast.show();
                    return;
                }
                if (duration > 59000L) {
                    recordingText.setText(getString(R.string.chat_record_voice_60s_hint));
                    toast.setText(R.string.chat_record_voice_60s_hint);
                    toast.show();
                    if (recordPopup != null) {
                        recordPopup.dismiss();
                        sendVoiceButton.setText(R.string.touch_to_say);
                        sendVoiceButton.setTag("3");
                        sendVoiceButton.setVisibility(View.GONE);
                        sendVoiceButton.setVisibility(View.VISIBLE);
                    }
                }
                recordingTime.setText(ChatUtil.formatDuration(0L));

                // The finished clip is sent as a voice message with its duration through
                // chatMessage, so it restarts the tip timer just like text.
                ChatMessage messageWrapper = new ChatMessage();
                messageWrapper.setType(MsgType.CHAT_ITEM_SEND_VOICE);
                messageWrapper.setContent(path);
                messageWrapper.setVoiceTime(duration);
                messageWrapper.voicePlayState = 356;
                chatMessage(messageWrapper);
            }
        });
        sendEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-blank text swaps the plus button for the send button. The visibility checks
                // mean the layout only changes when the text crosses between blank and non-blank.
                if (s.toString().trim().length() > 0) {
                    // 只有从0变到1的时候才会刷新布局
                    if (plusSendTextTv.getVisibility() == View.GONE) {
                        plusSendTextTv.setVisibility(View.VISIBLE);
                        plusFunctionIv.setVisibility(View.GONE);
                    }
                } else {
                    if (plusSendTextTv.getVisibility() == View.VISIBLE) {
                        plusSendTextTv.setVisibility(View.GONE);
                        plusFunctionIv.setVisibility(View.VISIBLE);
                    }
                }
                // Over 1024 trimmed characters, or while queued, the send button is grayed out and
                // unclickable; otherwise every change enables it again.
                if (sendEdit.getText().toString().trim().length() > 1024 || AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued")) {
                    setSendButtonState(false, R.drawable.chat_send_tv_gray_shape);
                } else {
                    setSendButtonState(true, R.drawable.chat_send_tv_shape);
                }

                // Typing indicator for the agent. Each change cancels the pending end report,
                // sends EventInputStart when the text is not blank, and schedules EventInputEnd
                // three seconds later. Continuous typing keeps pushing the end report back; a
                // three-second pause sends it, provided the session is still "established".
                if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
                    if (!AppUtil.checkNull(inputTimer))
                        inputTimer.cancel(true);
                    if (!AppUtil.isEmpty(sendEdit.getText().toString().trim())) {
                        GlobalManager.getInstance().handleClientInputStatus("EventInputStart");
                    }
                    inputTimer = PoolThreads.getTimerSchedues().schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
                                GlobalManager.getInstance().handleClientInputStatus("EventInputEnd");
                            }
                        }
                    }, 3L, TimeUnit.SECONDS);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MORTGAGE keeps the field enabled while queued (see setInputEnabled), so this tap
                // can explain why sending is blocked.
                if (AppUtil.isChannel("MORTGAGE") && ChatConstant.SESSION_STATUS.equals("queued")) {
                    ToastUtils.getInsctance().show(activity, getString(R.string.chat_queue_send_msg_hint));
                }
            }
        });

        sendEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus during an established session ends the typing indicator at once
                // instead of waiting for the three-second timer.
                if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established") && !hasFocus) {
                    if (!AppUtil.checkNull(inputTimer))
                        inputTimer.cancel(true);
                    GlobalManager.getInstance().handleClientInputStatus("EventInputEnd");
                }
            }
        });

        plusSendTextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks the queue state and the length again itself. This check uses
                // the untrimmed text, so trailing spaces count here but not in the watcher's
                // check.
                if (ChatConstant.SESSION_STATUS.equals("queued")) {
                    ToastUtils.getInsctance().show(activity, getString(R.string.chat_queue_send_msg_hint));
                    return;
                }
                String message = sendEdit.getText().toString();
                if (message.length() > 1024) {
                    Toast.makeText(activity, String.format(getString(R.string.chat_max_input_char_count), 1024), Toast.LENGTH_SHORT).show();
                    return;
                }
                ChatMessage messageWrapper = new ChatMessage();
                messageWrapper.setType(MsgType.CHAT_ITEM_SEND_TEXT);
                messageWrapper.setContent(message);
                // After chatMessage sends the text, the field is cleared and
                // ChatSDKManager.keepMbkSession is called once for each send.
                chatMessage(messageWrapper);
                sendEdit.setText("");
                // 调用session保活
                ChatSDKManager.keepMbkSession();
            }
        });
        // 列表滑动时禁用掉图片的请求
        chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The idle state resumes image loading in case the last scroll step was fast and
                // left requests paused.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    resumeImageRequests();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 列表正在滑动时
                boolean isQuickSlide = Math.abs(dy) > scrollThreshold;
                // A single scroll step larger than scrollThreshold (30 px) calls pauseRequests() on the
                // request manager. Slower steps and the idle state call resumeImageRequests.
                if (isQuickSlide) {
                    glideRequests.pauseRequests();
                } else {
                    resumeImageRequests();
                }
            }
        });
    }

    private void resumeImageRequests() {
        // Nothing is resumed once ActivityStateUtil reports the activity inactive, so scroll
        // callbacks during teardown do not restart Glide.
        if (!ActivityStateUtil.isActivityActive(this))
            return;
        glideRequests.resumeRequests();
    }

    /**
     * 恢复进行中的音视频或协助
     */
    private void restoreVideoState() {
        // Restores a call that is still running or recorded from an earlier instance of this
        // screen. A live desktop call whose cobrower_status is not 2 is announced again with a
        // "Co-browsing_Start" message, history is uploaded if sIsNeedCallCobwer is set, and screen
        // sharing restarts. If no call is live but VideoConfig.RTC_STATUS_VALUE is set, the stored
        // room is called again: desktop without UI in synergy window mode, other types with the
        // call UI.
        String mediaType = VideoConfig.RTC_MEDIATYPE_VALUE;
        if (VideoManager.getInstance().isOnTheLine()) {
            if (AppUtil.isEqual(mediaType, "desktop") && VideoConfig.cobrower_status != 2) {
                VideoConfig.cobrower_status = 1;
                JSONObject json = new JSONObject();
                try {
                    json.put("MsgId", UUID.randomUUID().toString());
                    json.put("MsgType", "Co-browsing_Start");
                    json.put("EnableVideo", "");
                    json.put("Content", "");
                    json.put("UserData", new JSONObject());
                    GlobalManager.getInstance().sendCobwerMsg(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ChatConstant.sIsNeedCallCobwer) {
                    GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
                }
                // The upload flag is cleared only when the current page id is exactly
                // "ocsappchat"; any other id leaves it set for the next resume.
                if (ChatConstant.sCurrentPageId.equals("ocsappchat")) {
                    ChatConstant.sIsNeedCallCobwer = false;
                } else {
                    ChatConstant.sIsNeedCallCobwer = true;
                }
                VideoManager.getInstance().shareScreen(true);
            }
        } else if (VideoConfig.RTC_STATUS_VALUE) {
            String room = VideoConfig.RTC_ROOM_VALUE;
            if (AppUtil.isEqual(mediaType, "desktop")) {
                VideoManager.getInstance().startVideoCallWithoutUi(room, mediaType, this);
                FloatWindowManager2.displayMode = FloatWindowManager2.DISPLAY_MODE_SYNERGY;
            } else {
                VideoManager.getInstance().startVideoCallWithUI(activity, room, mediaType);
            }
        }
    }

    private void scrollToBottomDelayed() {
        // The 300 ms delay lets the list's first layout happen before a scroll is posted. The
        // scroll is posted only when ChatConstant.Datas holds more than 3 messages.
        chatHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ChatConstant.Datas.size() > 3) {
                    Message message = Message.obtain();
                    message.what = ConstConfig.RECYCLERVIEW_SCROLL_TO_BOTTOM;
                    message.arg1 = chatAdapter.getItemCount() - 1;
                    chatHandler.sendMessage(message);
                }
            }
        }, 300L);
    }


    private void initKeyboard() {
        panelRoot.setIgnoreRecommendHeight(true);
        // Every keyboard show or hide posts a scroll to the last row through the handler, so the
        // newest message stays above the input bar.
        KeyboardUtil.attach(this, panelRoot, new KeyboardUtil.OnKeyboardShowingListener() {
            @Override
            public void onKeyboardShowing(boolean isShowing) {
                Log.e("ResolvedActivity", "onKeyboardShowing:" + isShowing);
                Message message = Message.obtain();
                message.what = ConstConfig.RECYCLERVIEW_SCROLL_TO_BOTTOM;
                message.arg1 = chatAdapter.getItemCount() - 1;
                chatHandler.sendMessage(message);
            }
        });
        KPSwitchConflictUtil.attach(panelRoot, sendEdit, new KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(View v, boolean shown) {
                int vId = v.getId();
                // With an empty adapter the target is 0 instead of -1.
                int itemCount = chatAdapter.getItemCount() > 0 ? chatAdapter.getItemCount() - 1 : 0;
                layoutManager.scrollToPosition(itemCount);
                // Opening either sub-panel leaves voice mode: the record button is hidden and the
                // text field is shown and focused, so chosen emoji go into sendEdit.
                if (vId == R.id.plus_emotion_iv || vId == R.id.plus_function_iv) {
                    sendVoiceButton.setVisibility(View.GONE);
                    voiceSwitchIv.setImageResource(R.mipmap.chat_icon_voice);
                    sendEdit.setVisibility(View.VISIBLE);
                    sendEdit.setFocusable(true);
                    sendEdit.setFocusableInTouchMode(true);
                    sendEdit.requestFocus();
                }
                if (vId == R.id.plus_emotion_iv) {
                    // For the emoji panel, the send/plus swap follows whether the field holds
                    // non-blank text, the same rule the text watcher uses.
                    if (AppUtil.isEmpty(sendEdit.getText().toString().trim())) {
                        plusSendTextTv.setVisibility(View.GONE);
                        plusFunctionIv.setVisibility(View.VISIBLE);
                    } else {
                        plusSendTextTv.setVisibility(View.VISIBLE);
                        plusFunctionIv.setVisibility(View.GONE);
                    }
                }
            }
        }, new KPSwitchConflictUtil.SubPanelAndTrigger(emotionPanel, plusEmotionIv),
                new KPSwitchConflictUtil.SubPanelAndTrigger(functionPanel, plusFunctionIv));
    }

    private void bindViews() {
        // setFitsSystemWindows exists from API 14 (ICE_CREAM_SANDWICH), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View rootView = findViewById(R.id.rootView);
            rootView.setFitsSystemWindows(true);
        }
        networkStatusLayout = findViewById(R.id.chat_layout_network_ll);
        chatList = findViewById(R.id.chat_list);
        refreshLayout = findViewById(R.id.refresh_layout);
        sendEdit = findViewById(R.id.send_edt);
        panelRoot = findViewById(R.id.panel_root);
        sendImgTv = findViewById(R.id.send_img_tv);
        sendFileTv = findViewById(R.id.send_file_tv);
        sendTakePicTv = findViewById(R.id.send_takepic_tv);
        sendVideoTv = findViewById(R.id.send_video_tv);
        plusEmotionIv = findViewById(R.id.plus_emotion_iv);
        sendVoiceButton = findViewById(R.id.send_voice_btn);
        plusFunctionIv = findViewById(R.id.plus_function_iv);
        voiceSwitchIv = findViewById(R.id.voice_text_switch_iv);
        emotionPanel = panelRoot.findViewById(R.id.sub_panel_emotion);
        functionPanel = panelRoot.findViewById(R.id.sub_panel_function);
        emotionPager = findViewById(R.id.fragment_chat_vp);
        pageIndicator = findViewById(R.id.fragment_chat_group);
        plusSendTextTv = findViewById(R.id.plus_send_text_tv);
        deleteTextView = findViewById(R.id.chat_tool_bar_del_tv);
        conferenceTimeTv = findViewById(R.id.chat_text_conference_time_tv);

        // sessionHelper is created in initFields, so bindViews must run after it.
        sessionHelper.show(activity);

        audioRecorder = new VoiceRecorder();

        // The initial enabled state of the input controls comes from ChatUtil.isSessionReady;
        // later queue and session callbacks update it.
        setInputEnabled(ChatUtil.isSessionReady());
    }

    private void initRecordPopup() {
        View recordLayout = View.inflate(activity, R.layout.chat_dialog_layout_microphone, null);
        recordPopup = new PopupHelper(activity, recordLayout);
        // ACTION_DOWN on the record button disables the function, emoji and voice-switch buttons.
        // Dismissing the popup, by whatever path, enables them again.
        recordPopup.setListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                plusFunctionIv.setEnabled(true);
                plusEmotionIv.setEnabled(true);
                voiceSwitchIv.setEnabled(true);
            }
        });

        recordingIcon = recordLayout.findViewById(R.id.iv_recording_icon);
        recordingTime = recordLayout.findViewById(R.id.tv_recording_time);
        recordingText = recordLayout.findViewById(R.id.tv_recording_text);


    }

    /**
     * 表情面板，每页最多23个表情
     */
    private void initEmotionPanel() {
        // Layout example: with a 1080-pixel-wide screen and a 12 dp spacing of 36 px, itemSize =
        // (1080 - 36*8) / 7 = 113 with integer division, and pagerHeight = 113*3 + 36*6 = 555.
        emotionHelper = new EmojiInputHelper(this);
        emotionHelper.setEditText(sendEdit);
        WindowManager windowManager = (WindowManager) getSystemService("window");
        DisplayMetrics metrics = new DisplayMetrics();
        assert windowManager != null;
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int spacing = DisplayUtil.dip2px(this, 12.0F);
        int itemSize = (screenWidth - spacing * 8) / 7;
        int pagerHeight = itemSize * 3 + spacing * 6;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pagerHeight);
        emotionPager.setLayoutParams(params);
        List<GridView> pages = new ArrayList<>();
        List<String> pageKeys = new ArrayList<>();
        // Emotions are cut into pages of 23 in the key order of EmotionData.emotionMap, and a
        // final partial page is kept. With 50 keys the pages hold 23, 23 and 4, and the indicator
        // gets a count of 3.
        for (String key : EmotionData.emotionMap.keySet()) {
            pageKeys.add(key);
            if (pageKeys.size() == 23) {
                pages.add(createEmotionGrid(emotionHelper, pageKeys, screenWidth, spacing, itemSize, pagerHeight));
                pageKeys = new ArrayList<>();
            }
        }
        if (pageKeys.size() > 0) {
            pages.add(createEmotionGrid(emotionHelper, pageKeys, screenWidth, spacing, itemSize, pagerHeight));
        }
        pageIndicator.setCount(pages.size());
        emotionAdapter = new EmotionPagerAdapter(pages);
        emotionPager.setAdapter(emotionAdapter);
    }

    @SuppressLint("ResourceAsColor")
    private void initChatList() {
        // The static message stores are cleared only when a new conversation starts, so they
        // survive when the screen is reopened during a conversation.
        if (ChatConstant.isFirstInChat) {
            ChatConstant.Datas.clear();
            ChatConstant.UnReadDatas.clear();
            ChatConstant.IDs_Positions.clear();
        }
        // The adapter shares the Glide manager from initFields and is handed to voicePlayer.
        chatAdapter = new ChatAdapter(this, glideRequests);
        voicePlayer.setAdapter(chatAdapter);
        layoutManager = new WrapContentLinearLayoutManager(this);
        chatList.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(chatAdapter);

    }

    @Override
    public void onAcceptVideoCall(String video, String videoType) {
        // Any recording in progress is stopped first. peerName keeps the call identifier for the
        // permission callbacks, which start the call only after every permission is granted.
        stopRecording();
        this.peerName = video;
        requestMediaPermissions(videoType);
    }

    @Override
    public void onRejectVideoCall(ChatMessage message) {
        stopRecording();
        ChatMessage reply = new ChatMessage();
        reply.setType(MsgType.CHAT_ITEM_SEND_TEXT);
        // The checks run in sequence, and later ones overwrite the text. Co-browsing gets the
        // co-browse refusal and voice gets the voice-call refusal, while "videostart" ends with
        // the video-call refusal because it matches both later tests. The reply is sent as the
        // user's text with EnableVideo set to "refuse".
        if (AppUtil.isEqual("start_cobrower", message.EnableVideo)) {
            reply.EnableVideo = "refuse";
            reply.setContent(activity.getResources().getString(R.string.chat_refuse_cobrower));
        }
        if (AppUtil.isEqual("voicestart", message.EnableVideo) || AppUtil.isEqual("videostart", message.EnableVideo)) {
            reply.EnableVideo = "refuse";
            reply.setContent(activity.getResources().getString(R.string.chat_refuse_voice_call));
        }
        if (AppUtil.isEqual("videostart", message.EnableVideo) || AppUtil.isEqual("videostart", message.EnableVideo)) {
            reply.EnableVideo = "refuse";
            reply.setContent(activity.getResources().getString(R.string.chat_refuse_video_call));
        }
        chatMessage(reply);
    }

    private void dispatchPermissionAction(int requestCode, String... permissions) {
        // When checkPermissions reports every permission held, the action for the request code
        // runs at once. Otherwise the system request is made with the same code; in the matching
        // branch of onRequestPermissionsResult that code comes back here, so the action runs once
        // the permissions are granted.
        if (checkPermissions(permissions)) {
            if (requestCode == ConstConfig.REQUEST_PICKERPIC_CODE) {
                // 相册上传图片
                ChatDialogHelper.getInstance().openImagePicker(activity);
            } else if (requestCode == ConstConfig.REQUEST_TAKEPIC_CODE) {
                // 拍照
                ChatDialogHelper.getInstance().openPhotoCamera(activity);
            } else if (requestCode == ConstConfig.REQUEST_PICKFILE_CODE) {
                // 选择文件
                ChatDialogHelper.getInstance().openAudioPicker(activity);
            } else if (requestCode == ConstConfig.REQUEST_TAKEVIDEO_CODE) {
                // 录像
                ChatDialogHelper.getInstance().openVideoCamera(activity);
            } else if (requestCode == ConstConfig.REQUEST_TAKEVOICECHANGE_CODE) {
                // 录音
                toggleVoiceInput();
            } else if (requestCode == ConstConfig.REQUEST_VIDEOCALL_CODE) {
                // 视频通话
                GlobalManager.getInstance().startVideo(activity, "video");
            } else if (requestCode == ConstConfig.REQUEST_COBROWER_CODE) {
                // 协助(屏幕分享)
                VideoManager.getInstance().startVideoCallWithoutUi(peerName, "desktop", this);
                windowFragment.showWindow("synergy");
            } else if (requestCode == ConstConfig.REQUEST_VIDEO_CODE) {
                // 视频
                VideoManager.getInstance().startVideoCallWithUI(activity, peerName, "video");
            } else if (requestCode == ConstConfig.REQUEST_VOICE_CODE) {
                // 语音
                VideoManager.getInstance().startVideoCallWithUI(activity, peerName, "audio");
            }
        } else {
            requestPermissionsCompat(permissions, requestCode);
        }
    }

    private String peerName = "";

    // 按下语音录制按钮时
    private void onVoiceTouch(View v, MotionEvent event) {
        int xInView = (int) event.getX();
        int yInView = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing the button starts the typing indicator, locks the other input buttons,
                // shows the recording popup and starts recording; tag "1" marks recording inside
                // the button.
                GlobalManager.getInstance().handleClientInputStatus("EventInputStart");
                plusFunctionIv.setEnabled(false);
                plusEmotionIv.setEnabled(false);
                voiceSwitchIv.setEnabled(false);
                recordPopup.showAt(v, Gravity.CENTER, 0, 0);
                sendVoiceButton.setText(R.string.Loosen_the_end);
                recordingText.setText(R.string.cancel_send);
                sendVoiceButton.setTag("1");
                audioRecorder.startRecording(getApplicationContext());
                break;
            case MotionEvent.ACTION_MOVE:
                // While the popup is showing, sliding outside the tolerance area sets tag "2"
                // (release will cancel) and shows the cancel hint; moving back in sets "1" again.
                if (recordPopup == null || recordPopup.isShowing()) {
                    if (isOutsideVoiceArea(xInView, yInView)) {
                        sendVoiceButton.setText(R.string.Loosen_the_end);
                        recordingText.setText(getString(R.string.chat_record_voice_loosen_cancel_hint));
                        sendVoiceButton.setTag("2");
                    } else {
                        sendVoiceButton.setText(R.string.Loosen_the_end);
                        recordingText.setText(getString(R.string.chat_record_voice_loosen_scroolup_hint));
                        sendVoiceButton.setTag("1");
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel stops or discards the recording according to the tag, then
                // ends the typing indicator.
                stopRecording();
                GlobalManager.getInstance().handleClientInputStatus("EventInputEnd");
                break;
            default:
                break;
        }
    }

    // 是否越出了录音按钮可用区域范围
    private boolean isOutsideVoiceArea(int xInView, int yInView) {
        // The tolerance is the button's full width horizontally and 50 px beyond its top and
        // bottom. Example with a 300 x 120 button: (10, -40) is inside; (10, -60), (-1, 50) and
        // (10, 171) are outside.
        return xInView < 0 || xInView > sendVoiceButton.getWidth() || yInView < -50 || yInView > sendVoiceButton.getHeight() + 50;
    }

    /**
     * Holds the activity weakly and handles the two actions registered in registerReceivers.
     */
    class SystemEventReceiver extends BroadcastReceiver {

        WeakReference<ChattingResolvedActivity> activityRef;

        public SystemEventReceiver(ChattingResolvedActivity activity) {
            this.activityRef = new WeakReference<ChattingResolvedActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing once the activity has been collected.
            ChattingResolvedActivity layout = activityRef.get();
            if (AppUtil.checkNull(layout))
                return;
            String action = intent.getAction();
            Logger.getInstance().info(ChattingResolvedActivity.class, "reason:" + action);
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // ACTION_CLOSE_SYSTEM_DIALOGS with the home-key or full-screen-gesture reason
                // stops voice playback.
                if (TextUtils.equals("homekey", reason) || TextUtils.equals("fs_gesture", reason)) {
                    voicePlayer.stop();
                }
            } else if (AppUtil.isEqual(action, "android.net.conn.CONNECTIVITY_CHANGE")) {
                // 网络连接变化
                // 判断网络是否断开
                if (NetWorkUtils.isNetworkConnected(context)) {
                    // The offline banner follows NetWorkUtils.isNetworkConnected on each
                    // connectivity change.
                    networkStatusLayout.setVisibility(View.GONE);
                } else {
                    networkStatusLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs on the PoolThreads scheduler after delayMillis. If the screen is still alive and the
     * status is still "normal" when it fires, it appends a received robot tip with the given text
     * and posts code 303, delayed by TIPS_TIME_FOURE_MINUTES. Unless a sent message or a queue
     * start removes that 303 first, the session then ends. An idle user therefore sees the tip
     * first and the end dialog after the second delay.
     */
    private void scheduleTipsMessage(String content, int delayMillis) {
        this.tipsTimer = PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                if (ChattingResolvedActivity.this.isFinishing()) return;
                if (ChattingResolvedActivity.this.isDestroyed()) return;
                if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal"))
                    return;
                ChatMessage message = new ChatMessage();
                message.ToUserName = "Bonnie";
                message.genderMap = 3;
                message.Content = content;
                // The id is the current time in milliseconds, unlike the UUID ids used elsewhere.
                message.MsgId = String.valueOf(System.currentTimeMillis());
                message.MsgType = "text";
                message.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;
                message.CreateTime = System.currentTimeMillis();
                message.nickName = message.ToUserName;
                if (!AppUtil.checkNull(chatHandler)) {
                    Message msg = Message.obtain();
                    msg.obj = message;
                    msg.what = ConstConfig.RECYCLERVIEW_INSERT_LAST_ITEM;
                    chatHandler.sendMessage(msg);
                }
                if (!AppUtil.checkNull(chatHandler)) {
                    ChattingResolvedActivity.this.chatHandler.sendEmptyMessageDelayed(303, Constant.TIPS_TIME_FOURE_MINUTES);
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);

    }

    @Override
    public void onPlayClick(ImageView ivPlay, ChatMessage message) {
        voicePlayer.play(ivPlay, message);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen tells the floating window that co-browsing has left the chat page and
        // stops voice playback; onResume reverses the first step with cobrowerInChat.
        windowFragment.coBrowerOutChat();
        voicePlayer.stop();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the session running. It stops playback, reports the previous page id for a
        // live desktop share, starts SessionTimer's timeout and finishes only this screen.
        voicePlayer.stop();
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
            if (AppUtil.isEqual(VideoConfig.RTC_MEDIATYPE_VALUE, "desktop")) {
                ChatSDKManager.notifyMbaMbkpageId(SystemClock.elapsedRealtime(), "", "", ChatSDKManager.getPrePageID());
            }
        }
        SessionTimer.startTimeout();
        finish();
    }

    private void showEndSessionConfirm() {
        // onFinish stops a live call and hides its window, then ends the chat and resets the same
        // static flags as showEndSessionDialog. Logged-in users go on to the presenter's
        // evaluation check; other users are sent to the chat link screen and the activity closes.
        confirmDialog = ChatDialogHelper.getInstance().showBackSessionDialog(activity,
                new ChatDialogHelper.BackSessionListener() {

                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onFinish() {
                        confirmDialog.dismiss();
                        if (VideoManager.getInstance().isOnTheLine()) {
                            VideoManager.getInstance().stopVideoCall();
                            FloatWindowManager2.displayMode = FloatWindowManager2.DISPLAY_MODE_NORMAL;
                            windowFragment.hideWindow();
                        }
                        GlobalManager.getInstance().finishChat(null);
                        ChatConstant.isFirstInChat = true;
                        ChatConstant.HAD_SESSION_PREVIOUS = false;
                        GlobalManager.getInstance().disConnect();
                        ChatConstant.SESSION_STATUS = "normal";
                        if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
                            ((ChatPresenter) getPresenter()).checkEvaluateStatus();
                        } else {
                            ChatDialogHelper.getInstance().openChatLink(activity);
                            finish();
                        }
                    }
                }, R.string.chat_end_session_hint, R.string.chat_dialog_title_hint);
    }

    private void registerReceivers() {
        // The system receiver handles ACTION_CLOSE_SYSTEM_DIALOGS and connectivity changes. The
        // agent-typing receiver is registered with LocalBroadcastManager on the application
        // context, so it only gets broadcasts sent within the app process.
        systemEventReceiver = new SystemEventReceiver(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(systemEventReceiver, intentFilter);
        agentInputReceiver = new AgentInputStatusReceiver();
        IntentFilter actionFilter = new IntentFilter("com.action.agent.input.status");
        LocalBroadcastManager.getInstance(App.getAppCtx()).registerReceiver(agentInputReceiver, actionFilter);
    }

    private void unregisterReceivers() {
        if (systemEventReceiver != null) {
            unregisterReceiver(systemEventReceiver);
        }
        LocalBroadcastManager.getInstance(App.getAppCtx()).unregisterReceiver(agentInputReceiver);
    }

    @Override
    public void onClick(View view) {
        // Checks made before any input button acts: MORTGAGE while queued gets a hint, and nothing
        // happens without a ready session.
        if (AppUtil.isChannel("MORTGAGE") && ChatConstant.SESSION_STATUS.equals("queued")) {
            ToastUtils.getInsctance().show(activity, getString(R.string.chat_queue_send_msg_hint));
            return;
        }
        if (!ChatUtil.isSessionReady()) {
            return;
        }
        int id = view.getId();
        // Every button except the voice switch starts the typing indicator, and onActivityResult
        // ends it when the picker or camera returns. Function codes: image "4", file "8", photo
        // "5", video capture "1". The photo and video buttons are refused while a call is live.
        if (id != R.id.voice_text_switch_iv) {
            GlobalManager.getInstance().handleClientInputStatus("EventInputStart");
            if (id == R.id.send_img_tv) {
                if (AppUtil.isEqual("hk", "egoo")) {
                    dispatchPermissionAction(ConstConfig.REQUEST_PICKERPIC_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    requestPermissionForFunction("4");
                }
            }
            if (id == R.id.send_file_tv) {
                if (AppUtil.isEqual("hk", "egoo")) {
                    dispatchPermissionAction(ConstConfig.REQUEST_PICKFILE_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    requestPermissionForFunction("8");
                }
            }

            if (id == R.id.send_takepic_tv) {
                if (VideoManager.getInstance().isOnTheLine()) {
                    ToastUtils.getInsctance().show(activity, getString(R.string.chat_calling_hint));
                    return;
                }
                if (AppUtil.isEqual("hk", "egoo")) {
                    dispatchPermissionAction(ConstConfig.REQUEST_TAKEPIC_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                } else {
                    requestPermissionForFunction("5");
                }
            }

            if (id == R.id.send_video_tv) {
                if (VideoManager.getInstance().isOnTheLine()) {
                    ToastUtils.getInsctance().show(activity, getString(R.string.chat_calling_hint));
                    return;
                }
                if (AppUtil.isEqual("hk", "egoo")) {
                    dispatchPermissionAction(ConstConfig.REQUEST_TAKEVIDEO_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
                } else {
                    requestPermissionForFunction("1");
                }
            }
        } else {
            // 通话中且录音按钮未显示时不可切换
            if (VideoManager.getInstance().isOnTheLine() && sendVoiceButton.getVisibility() == View.GONE) {
                ToastUtils.getInsctance().show(activity, getString(R.string.chat_calling_hint));
                return;
            }
            if (AppUtil.isEqual("hk", "egoo")) {
                // On one device model the toggle happens without a permission request; all others
                // request microphone and storage first.
                if ("OPPO R9s".equalsIgnoreCase(Build.MODEL)) {
                    toggleVoiceInput();
                } else {
                    dispatchPermissionAction(ConstConfig.REQUEST_TAKEVOICECHANGE_CODE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else {
                requestPermissionForFunction("7");
            }
        }
    }

    private void toggleVoiceInput() {
        // Voice mode hides the field, the send button and any open panel or keyboard. Returning to
        // text shows the keyboard again and picks send or plus by whether the field holds
        // non-blank text.
        if (sendVoiceButton.getVisibility() == View.GONE) {
            voiceSwitchIv.setImageResource(R.mipmap.chat_icon_keybroad);
            sendVoiceButton.setVisibility(View.VISIBLE);
            sendEdit.setVisibility(View.GONE);
            plusFunctionIv.setVisibility(View.VISIBLE);
            plusSendTextTv.setVisibility(View.GONE);
            KPSwitchConflictUtil.hidePanelAndKeyboard(panelRoot);
        } else {
            voiceSwitchIv.setImageResource(R.mipmap.chat_icon_voice);
            sendVoiceButton.setVisibility(View.GONE);
            sendEdit.setVisibility(View.VISIBLE);
            KPSwitchConflictUtil.showKeyboard(panelRoot, sendEdit);
            if (!TextUtils.isEmpty(sendEdit.getText().toString().trim())) {
                plusSendTextTv.setVisibility(View.VISIBLE);
                plusFunctionIv.setVisibility(View.GONE);
            } else {
                plusFunctionIv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopRecording() {
        // A popup that exists but is not showing means no recording is in progress, so there is
        // nothing to stop.
        if (recordPopup != null && !recordPopup.isShowing()) {
            return;
        }
        if (recordPopup != null && recordPopup.isShowing()) {
            recordPopup.dismiss();
        }
        // Tag "2" (released outside the button) discards the clip; any other tag stops the
        // recording normally. The button then goes back to its idle text and tag "3".
        if (sendVoiceButton.getTag().equals("2")) {
            audioRecorder.cancelRecording(getApplicationContext());
        } else {
            audioRecorder.stopRecording();
        }
        sendVoiceButton.setText(R.string.touch_to_say);
        sendVoiceButton.setTag("3");
        sendVoiceButton.setVisibility(View.GONE);
        sendVoiceButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLocationClick(int pos, ChatMessage msg) {

    }


    @Override
    public void onImageClick(View view, int position, final ChatMessage msgWrapper) {
        ChatDialogHelper.getInstance().openFullImage(this, msgWrapper, position);
    }


    @Override
    public void onVideoClick(final int position, ChatMessage msg) {
        ChatDialogHelper.getInstance().playAudio(ChattingResolvedActivity.this, msg, position);
    }

    @Override
    public void onUnknowVideoPlay(String path) {
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("type", 1);
        jsonObject.put("path", path);
        // Unknown video formats open CommonDialogActivity with a JSON payload of type 1 and the
        // path.
        CommonDialogActivity.start(jsonObject.toJSONString(), activity);
    }

    @Override
    public void onDocPreviewClick(ChatMessage message) {
        PreviewOfficeActivity.start(message.Content, activity);
    }

    @Override
    public void onVideoReload(int pos, ChatMessage msg) {
        // Retrying a failed video: the row shows the sending state before the presenter handles
        // the message again.
        msg.setMsgState(MsgState.SEND_ING);
        chatAdapter.updateMessage(msg);
        ((ChatPresenter) getPresenter()).onMessageSent(msg);
    }

    @Override
    public void onWeblinkClick(final int pos, final ChatMessage msg) {
        String link = msg.getContent();
        // The link opens in LinkWebActivity for a result, together with the message id; the reply
        // comes back in onActivityResult under ACTIVITY_RESULT_LINK_CODE.
        Intent webIntent = new Intent(this, LinkWebActivity.class);
        webIntent.putExtra("link", link);
        webIntent.putExtra("MsgId", msg.getMsgId());
        startActivityForResult(webIntent, ConstConfig.ACTIVITY_RESULT_LINK_CODE);
    }

    @Override
    public void onFailClick(final int pos, final ChatMessage msgWrapper) {
        // Retrying a failed message: it is marked as sending, only that row is rebound with the
        // message as payload, and the presenter transmits it again.
        msgWrapper.setMsgState(MsgState.SEND_ING);
        chatAdapter.notifyItemChanged(pos, msgWrapper);
        ((ChatPresenter) getPresenter()).transmitMessage(msgWrapper);
    }

    @Override
    public void onHotIssuesHandle(String url) {
        // A hot-issue tap is sent as user text only when a session is ready; otherwise it is
        // ignored.
        if (ChatUtil.isSessionReady()) {
            ChatMessage messageWrapper = new ChatMessage();
            messageWrapper.setType(MsgType.CHAT_ITEM_SEND_TEXT);
            messageWrapper.setContent(url);
            chatMessage(messageWrapper);
        }
    }

    @Override
    public void onSelect(ChatMessage message, boolean selected, int position) {
    }

    @Override
    public void onSubmitSatisfaction(ChatMessage message, int level, int position) {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the first comparison holds, code 440 requests storage again if it is still not
        // granted, and other codes go back through dispatchPermissionAction to run their action.
        // When the second comparison holds, the raw result is wrapped in JSON and passed to
        // ChatSDKManager.requestPermissionResult.
        if (AppUtil.isEqual("hk", "egoo")) {
            if (requestCode == 440) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 440);
                }
            } else {
                dispatchPermissionAction(requestCode, permissions);
            }
        }
        if (AppUtil.isEqual("hk", "hk")) {
            com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
            json.put("requestCode", requestCode);
            json.put("permissions", permissions);
            json.put("grantResults", grantResults);
            ChatSDKManager.requestPermissionResult(json.toString());
        }
    }

    /**
     * Permissions still to obtain for ConstConfig.function, in order; the first element is the one
     * currently requested from ChatSDKManager.
     */
    private List<String> pendingPermissions = new ArrayList<String>();
    /**
     * Registered on windowFragment in onResume. Each "Y" result removes the first pending
     * permission if it matches. When the list is empty, the action for the current function code
     * runs; otherwise the next permission is requested. Example for code "1" with three pending:
     * the first grant leaves two, so "1" is requested again, and after the third grant the video
     * call starts. Code "6" and refusals do nothing.
     */
    private OnPermission permissionListener = new OnPermission() {
        @Override
        public void onPermissionResult(JSONObject json) {
            Logger.getInstance().error(ChattingResolvedActivity.class, "onPermissionResult:" + json.toString());
            if (AppUtil.isEqual(ConstConfig.function, "6")) {
                return;
            }
            Logger.getInstance().error(ChattingResolvedActivity.class, "grants.size():" + pendingPermissions.size());
            String result = json.optString("result");
            String permission = json.optString("permission");
            // 已经授予权限
            if (AppUtil.isEqual("Y", result)) {
                if (AppUtil.isEqual(permission, pendingPermissions.get(0))) {
                    pendingPermissions.remove(0);
                }
                Logger.getInstance().error(ChattingResolvedActivity.class, "function:" + ConstConfig.function);
                Logger.getInstance().error(ChattingResolvedActivity.class, "====grants.size():" + pendingPermissions.size());
                if (AppUtil.isEqual(ConstConfig.function, "4")) {
                    if (pendingPermissions.size() == 0) {
                        ChatDialogHelper.getInstance().openImagePicker(activity);
                    } else if (pendingPermissions.size() > 0 && pendingPermissions.size() < 3) {
                        requestPermissionForFunction("4");
                    }
                }
                if (AppUtil.isEqual(ConstConfig.function, "8")) {
                    if (pendingPermissions.size() == 0) {
                        ChatDialogHelper.getInstance().openAudioPicker(activity);
                    }
                }

                if (AppUtil.isEqual(ConstConfig.function, "1")) {
                    if (pendingPermissions.size() == 0) {
                        VideoManager.getInstance().startVideoCallWithUI(activity, peerName, "video");
                    } else if (pendingPermissions.size() > 0 && pendingPermissions.size() < 3) {
                        requestPermissionForFunction("1");
                    }
                }
                if (AppUtil.isEqual(ConstConfig.function, "2")) {
                    if (pendingPermissions.size() == 0) {
                        VideoManager.getInstance().startVideoCallWithUI(activity, peerName, "audio");
                    } else if (pendingPermissions.size() > 0 && pendingPermissions.size() < 2) {
                        requestPermissionForFunction("2");
                    }
                }
                if (AppUtil.isEqual(ConstConfig.function, "3")) {
                    if (pendingPermissions.size() == 0) {
                        VideoManager.getInstance().startVideoCallWithoutUi(peerName, "desktop", ChattingResolvedActivity.this);
                        windowFragment.showWindow("synergy");
                    } else if (pendingPermissions.size() < 2) {
                        requestPermissionForFunction("3");
                    }
                }
                if (AppUtil.isEqual(ConstConfig.function, "5")) {
                    if (pendingPermissions.size() == 0) {
                        ChatDialogHelper.getInstance().openPhotoCamera(activity);
                    } else if (pendingPermissions.size() > 0 && pendingPermissions.size() < 2) {
                        requestPermissionForFunction("5");
                    }
                }
                if (AppUtil.isEqual(ConstConfig.function, "7")) {
                    if (pendingPermissions.size() == 0) {
                        toggleVoiceInput();
                    } else if (pendingPermissions.size() > 0 && pendingPermissions.size() < 2) {
                        requestPermissionForFunction("7");
                    }
                }
                AppUtil.isEqual(ConstConfig.function, "9");
            }
        }
    };
    /**
     * Makes the "9" permission sequence start only on the first resume of each activity instance.
     */
    boolean permissionRequested = false;

    @Override
    protected void onResume() {
        // The page id is set before super.onResume. With a live call, the co-browse history is
        // uploaded when flagged, and because the id just set is not "ocsappchat", the upload flag
        // stays set for the next time.
        ChatConstant.sCurrentPageId = "ocsappchat_egoo_chat_ui";
        super.onResume();
        if (VideoManager.getInstance().isOnTheLine()) {
            if (ChatConstant.sIsNeedCallCobwer) {
                GlobalManager.getInstance().uploadCobwerHistory(ChatConstant.sCurrentPageId);
            }
            if (ChatConstant.sCurrentPageId.equals("ocsappchat")) {
                ChatConstant.sIsNeedCallCobwer = false;
            } else {
                ChatConstant.sIsNeedCallCobwer = true;
            }
        }
        // ChatSDKManager is told co-browsing is active, and the floating window is told the chat
        // page is visible and gets permissionListener, so SDK permission results reach this
        // screen.
        if (ChatUtil.isCobrowsing()) {
            ChatSDKManager.setCobrowerStatus(true, false);
        }
        windowFragment.cobrowerInChat();
        windowFragment.setOnPermissionListener(permissionListener);
        // When the comparison holds, a missing storage permission is requested with code 800;
        // otherwise the SDK sequence for "9" runs on the first resume.
        if (AppUtil.isEqual("hk", "egoo")) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 800);
            }
        } else {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissionForFunction("9");
            }
        }
    }

    private void requestPermissionForFunction(String requestCode) {
        // A new function code replaces pendingPermissions with that code's list from
        // ConstConfig.permissions. The same code again refills the list only when it has emptied.
        // Only the first pending permission is requested, with its request code looked up in
        // ConstConfig.maps, and the answer comes back through permissionListener.
        if (!AppUtil.isEqual(ConstConfig.function, requestCode)) {
            ConstConfig.function = requestCode;
            pendingPermissions.clear();
            pendingPermissions.addAll(ConstConfig.permissions.get(requestCode));
        } else {
            if (pendingPermissions.size() == 0) {
                pendingPermissions.addAll(ConstConfig.permissions.get(requestCode));
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("permission", pendingPermissions.get(0));
            json.put("requestCode", ConstConfig.maps.get(pendingPermissions.get(0)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChatSDKManager.requestPermssion(activity, "requestPermission", json.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every return from a picker, camera or link page ends the typing indicator that started
        // when the button was tapped.
        GlobalManager.getInstance().handleClientInputStatus("EventInputEnd");
        // The request code decides how the data is used. Link feedback under "ret" is sent as a
        // link message, 300 and 400 carry a single image or video path, and 233 and 234 carry
        // multiple selections and need RESULT_OK.
        if (requestCode == ConstConfig.ACTIVITY_RESULT_LINK_CODE) {
            if (!AppUtil.checkNull(data)) {
                String feedback = data.getStringExtra("ret");
                Logger.getInstance().info(ChattingResolvedActivity.class, "Submit:" + feedback);
                ChatMessage m = new ChatMessage();
                m.setContent(feedback);
                m.setType(MsgType.CHAT_ITEM_SEND_LINK);
                chatMessage(m);
            }
        } else if (requestCode == 300) {
            if (!AppUtil.checkNull(data)) {
                String origin = data.getStringExtra("path");
                sendImage(origin);
            }
        } else if (requestCode == 400) {
            if (!AppUtil.checkNull(data)) {
                String origin = data.getStringExtra("path");
                sendVideo(origin);
            }
        } else if (requestCode == 233) {
            // 发送图片和视频
            if (resultCode == RESULT_OK && data != null) {
                // Each selected media path is sent on its own, as a video when
                // ChatUtil.isVideoFile says so and as an image otherwise, so the size and GIF
                // checks apply to each file.
                ArrayList<String> selectPathList = new ArrayList<String>(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                for (int i = 0; i < selectPathList.size(); i++) {
                    String path = selectPathList.get(i);
                    if (ChatUtil.isVideoFile(path)) {
                        sendVideo(path);
                    } else {
                        sendImage(path);
                    }
                }
            }
        } else if (requestCode == 234) {
            // 发送文件和语音
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> selectPathList = new ArrayList<String>(data.getStringArrayListExtra("SELECTED_DOCS"));
                for (int i = 0; i < selectPathList.size(); i++) {
                    String path = selectPathList.get(i);
                    // 选择的是语音就按语音的方法发送
                    if (path.endsWith(".mp3")) {
                        ChatMessage message = new ChatMessage();
                        message.setType(MsgType.CHAT_ITEM_SEND_VOICE);
                        message.setContent(path);
                        message.setVoiceTime(ChatUtil.getAudioDuration(path) * 1L);
                        message.voicePlayState = 356;
                        chatMessage(message);
                    } else {
                        sendFile(path);
                    }
                }
            }
        }

        // super runs last, after the chat has handled the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onLongClick(final ChatMessage message, final View v, int pos) {
    }

    /**
     * Registered through LocalBroadcastManager. The toolbar shows the typing hint on
     * EventInputStart and the normal title on EventInputEnd; any other status leaves it unchanged.
     */
    class AgentInputStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("ResolvedActivity", "action:" + action);
            if (AppUtil.isEqual(action, "com.action.agent.input.status")) {
                // 坐席输入状态
                String inputStatus = intent.getStringExtra("status");
                if (AppUtil.isEqual("EventInputStart", inputStatus)) {
                    setTitle(getString(R.string.chat_change_input_status_hint));
                }
                if (AppUtil.isEqual("EventInputEnd", inputStatus)) {
                    setTitle(getString(R.string.chat_tool_bar_txt));
                }
            }
        }
    }
}
