/*
 * Acts as the single entry point and event hub of a customer-chat SDK. Host apps call its public
 * methods to set up the SDK, open the socket, send messages, rate agents and start video, and most
 * of these pass the work to ChatApi for HTTP, SendProxy for outgoing socket messages or
 * VideoManager. Incoming events arrive through the get...ByReceiver methods and the inner
 * VideoListener, and most of them are moved onto the main executor and handed to the registered
 * OnMessageListener. When no listener is set, they are added to ChatConstant.Datas, counted as
 * unread and announced through local "com.window.action.event" broadcasts. Shared state is the
 * listener, the unread counter, the queue-polling and connect-timeout futures, and the static
 * ChatConstant session status that many branches check. initApp registers the video listener, and
 * init stores the user that most later calls read from App.mUser.
 */
package com.belnoro.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.belnoro.sdk.bootstrap.SdkBootstrap;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgType;
import com.belnoro.sdk.message.MsgState;
import com.belnoro.sdk.http.ChatApi;
import com.belnoro.sdk.http.SocketManager;
import com.belnoro.sdk.listener.NetworkCallback;
import com.belnoro.sdk.listener.TimerListener;
import com.belnoro.sdk.message.ChatHistoryLoader;
import com.belnoro.sdk.message.ChatMessageHandler;
import com.belnoro.sdk.message.SendProxy;
import okhttp3.Call;
import com.belnoro.sdk.sql.SqlManager;
import com.belnoro.sdk.task.HttpUtils;
import com.belnoro.sdk.task.TimerManager;
import com.belnoro.sdk.video.ChangeUserDialogActivity;
import com.belnoro.sdk.video.RingActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.ConfigUtils;
import com.lc.commonlib.Constant;
import com.lc.commonlib.Logger;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.listener.VideoListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton, so every caller shares one listener slot, one unread counter and one
 * set of timers.
 */
public class GlobalManager {

    /**
     * Created on the first getInstance call and then reused for the rest of the process.
     */
    private static GlobalManager INSTANCE;
    /**
     * Receiver on the UI side. While it is null, incoming events are kept in ChatConstant.Datas
     * and counted in unReadCount instead of being delivered. It is set by addMessageListener and
     * cleared by removeMessageListener.
     */
    private OnMessageListener mListener;
    /**
     * Added to VideoManager in initApp. It turns server video events into chat items, and it turns
     * foreground and background changes into co-browsing control messages.
     */
    private VideoListener mVideoListener = new VideoListener() {

        // MsgId of the last invite item created while no listener was set. A later leaveconference
        // uses it to mark that invite as handled, then resets it to "".
        private String videoEventMsgId = "";

        @Override
        public void onServerEvent(String eventType, String nickName) {
            ChatMessage message = new ChatMessage();
            message.ToUserName = nickName;
            message.MsgType = "text";
            message.CreateTime = System.currentTimeMillis();
            // EnableVideo carries the raw event type, so whoever reads the message can tell which
            // event made it.
            message.EnableVideo = eventType;
            // Uses the per-agent gender map when one is cached for this name, otherwise the shared
            // default map.
            message.genderMap = ChatMessageHandler.genderMaps.containsKey(
                    message.ToUserName) ? ChatMessageHandler.genderMaps
                    .get(message.ToUserName)
                    : ChatConstant.genderMap;
            message.MsgId = String.valueOf(System.currentTimeMillis());
            // The display name falls back to the raw nickName when the lookup is null or empty.
            // For example, with no entry for "agent01", nickName becomes "agent01".
            message.nickName = AppUtil.checkNull(ChatMessageHandler.nickNames
                    .get(nickName))
                    || AppUtil.isEmpty(ChatMessageHandler.nickNames.get(nickName)) ? nickName
                    : ChatMessageHandler.nickNames.get(nickName);

            // With a listener, the whole event goes to it and returns here. So the unread
            // broadcast and the Datas append below only happen when no listener is set.
            if (!AppUtil.checkNull(mListener)) {
                mListener.onVideoEvent(message, eventType);
            } else {
                // Records the id so the invite can be matched later. If none of the three locale
                // checks match, Content is left unassigned.
                if (AppUtil.isEqual(eventType, "videostart")) {
                    videoEventMsgId = message.MsgId;
                    message.type = MsgType.CHAT_ITEM_RECEIER_INVITE;
                    if (AppUtil.isEnglish()) {
                        message.Content = "Agent sent you a Video Call request";
                    } else if (AppUtil.isSimple()) {
                        message.Content = "客服要求与阁下展开视像通话";
                    } else if (AppUtil.isTraditional()) {
                        message.Content = "客服要求與閣下展開視像通話";
                    }
                }
                if (AppUtil.isEqual(eventType, "voicestart")) {
                    videoEventMsgId = message.MsgId;
                    message.type = MsgType.CHAT_ITEM_RECEIER_INVITE;
                    if (AppUtil.isEnglish()) {
                        message.Content = "Agent request the Data Call";
                    } else if (AppUtil.isSimple()) {
                        message.Content = "座席发起数据通话";
                    } else if (AppUtil.isTraditional()) {
                        message.Content = "座席發起數據通話";
                    }
                }

                // The hangup broadcast always goes out first. The chat item is updated only while
                // the session is "established"; in any other status the method returns before
                // reaching the unread broadcast.
                if (AppUtil.isEqual(eventType, "leaveconference")) {
                    Intent intent = new Intent("com.window.action.event");
                    intent.putExtra("type", "hangup");
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
                        return;
                    }
                    message.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;
                    message.Content = "";
                    // Linear scan that skips null slots and stops at the first item whose MsgId
                    // equals the remembered invite id, so only that invite is flagged as handled.
                    for (int i = 0; i < ChatConstant.Datas.size(); i++) {
                        ChatMessage model = ChatConstant.Datas.get(i);
                        if (AppUtil.checkNull(model)) {
                            continue;
                        }
                        if (AppUtil.isEqual(model.MsgId, videoEventMsgId)) {
                            model.isHandleInvite = true;
                            break;
                        }
                    }
                    // Cleared so that a second leaveconference cannot flag the same invite again.
                    videoEventMsgId = "";
                }
                // Co-browsing request, which is shown as an invite carrying a long consent text in
                // three locale variants picked by the same checks as above.
                if (AppUtil.isEqual(eventType, "start_cobrower")) {
                    videoEventMsgId = message.MsgId;
                    message.type = MsgType.CHAT_ITEM_RECEIER_INVITE;
                    if (AppUtil.isEnglish()) {
                        message.Content = "Do you agree to enable Co-browsing and Data Call?\n" +
                                "Reminder: \n" +
                                "By using the co-browsing service, you are authorizing us to view the pages of our mobile applications that are being displayed on the screen of your device.\n" +
                                "Through co-browsing service, we can assist you with the navigation on pages of our mobile applications. We will not be able to input any values or click on any buttons on your screen and you will be in control of your screens.\n" +
                                "Our mobile application pages containing your personal information will not be visible to us, except for pages where you are inputting information yourself. Any information that may be displayed to us during the co-browsing session will be used solely for the purpose of assisting you to navigate pages of our mobile applications and will not be retained.\n" +
                                "Data call will be initiated at the same time and will consume your mobile data.";
                    } else if (AppUtil.isSimple()) {
                        message.Content = "\u60a8\u662f\u5426\u540c\u610f\u542f\u52a8\u534f\u540c\u6d4f\u89c8\u53ca\u6570\u636e\u901a\u8bdd\uff1f\n" +
                                "\u63d0\u63d0\u60a8\uff1a\n" +
                                "\u4f7f\u7528\u534f\u540c\u6d4f\u89c8\u670d\u52a1\uff0c\u5373\u4ee3\u8868\u60a8\u6388\u6743\u6211\u4eec\u67e5\u9605\u5728\u60a8\u88c5\u7f6e\u7684\u5c4f\u5e55\u4e0a\u6b63\u5728\u663e\u793a\u6211\u4eec\u7684\u624b\u673a\u5e94\u7528\u7a0b\u5f0f\u7684\u9875\u9762\u3002\n" +
                                "\u6211\u4eec\u53ef\u900f\u8fc7\u534f\u540c\u6d4f\u89c8\u670d\u52a1\u534f\u52a9\u60a8\u6d4f\u89c8\u6211\u4eec\u624b\u673a\u5e94\u7528\u7a0b\u5f0f\u7684\u9875\u9762\uff0c\u4f46\u6211\u4eec\u5c06\u65e0\u6cd5\u5728\u60a8\u7684\u5c4f\u5e55\u4e0a\u8f93\u5165\u4efb\u4f55\u8d44\u6599\u6216\u70b9\u6483\u4efb\u4f55\u6309\u952e\uff0c\u624b\u673a\u7684\u753b\u9762\u5c06\u4f1a\u7531\u60a8\u5168\u6743\u63a7\u5236\u3002\n" +
                                "\u6211\u4eec\u4ea6\u65e0\u6cd5\u770b\u89c1\u624b\u673a\u5e94\u7528\u7a0b\u5f0f\u5185\u542b\u6709\u60a8\u7684\u4e2a\u4eba\u8d44\u6599\u7684\u9875\u9762\uff08\u7531\u60a8\u6b63\u5728\u81ea\u884c\u8f93\u5165\u8d44\u6599\u7684\u9875\u9762\u9664\u5916\uff09\u3002\u4efb\u4f55\u5728\u534f\u540c\u6d4f\u89c8\u671f\u95f4\u5411\u6211\u4eec\u663e\u793a\u7684\u8d44\u6599\u5c06\u53ea\u4f1a\u7528\u4ee5\u534f\u52a9\u60a8\u6d4f\u89c8\u6211\u4eec\u624b\u673a\u5e94\u7528\u7a0b\u5f0f\u7684\u9875\u9762\u7684\u76ee\u7684\uff0c\u800c\u4e0d\u4f1a\u88ab\u4fdd\u7559\u3002\n" +
                                "\u6570\u636e\u901a\u8bdd\u4ea6\u4f1a\u540c\u65f6\u542f\u52a8\u5e76\u6d88\u8017\u60a8\u7684\u6570\u636e\u6d41\u91cf\u3002";
                    } else if (AppUtil.isTraditional()) {
                        message.Content = "\u60a8\u662f\u5426\u540c\u610f\u555f\u52d5\u5354\u540c\u700f\u89bd\u53ca\u6578\u64da\u901a\u8a71\uff1f\n" +
                                "\u63d0\u63d0\u60a8\uff1a\n" +
                                "\u4f7f\u7528\u5354\u540c\u700f\u89bd\u670d\u52d9\uff0c\u5373\u4ee3\u8868\u60a8\u6388\u6b0a\u6211\u5011\u67e5\u95b1\u5728\u60a8\u88dd\u7f6e\u7684\u5c4f\u5e55\u4e0a\u6b63\u5728\u986f\u793a\u6211\u5011\u7684\u624b\u6a5f\u61c9\u7528\u7a0b\u5f0f\u7684\u9801\u9762\u3002\n" +
                                "\u6211\u5011\u53ef\u900f\u904e\u5354\u540c\u700f\u89bd\u670d\u52d9\u5354\u52a9\u60a8\u700f\u89bd\u6211\u5011\u624b\u6a5f\u61c9\u7528\u7a0b\u5f0f\u7684\u9801\u9762\uff0c\u4f46\u6211\u5011\u5c07\u7121\u6cd5\u5728\u60a8\u7684\u5c4f\u5e55\u4e0a\u8f38\u5165\u4efb\u4f55\u8cc7\u6599\u6216\u9ede\u6483\u4efb\u4f55\u6309\u9375\uff0c\u624b\u6a5f\u7684\u756b\u9762\u5c07\u6703\u7531\u60a8\u5168\u6b0a\u63a7\u5236\u3002\n" +
                                "\u6211\u5011\u4ea6\u7121\u6cd5\u770b\u898b\u624b\u6a5f\u61c9\u7528\u7a0b\u5f0f\u5167\u542b\u6709\u60a8\u7684\u500b\u4eba\u8cc7\u6599\u7684\u9801\u9762\uff08\u7531\u60a8\u6b63\u5728\u81ea\u884c\u8f38\u5165\u8cc7\u6599\u7684\u9801\u9762\u9664\u5916\uff09\u3002\u4efb\u4f55\u5728\u5354\u540c\u700f\u89bd\u671f\u9593\u5411\u6211\u5011\u986f\u793a\u7684\u8cc7\u6599\u5c07\u53ea\u6703\u7528\u4ee5\u5354\u52a9\u60a8\u700f\u89bd\u6211\u5011\u624b\u6a5f\u61c9\u7528\u7a0b\u5f0f\u7684\u9801\u9762\u7684\u76ee\u7684\uff0c\u800c\u4e0d\u6703\u88ab\u4fdd\u7559\u3002\n" +
                                "\u6578\u64da\u901a\u8a71\u4ea6\u6703\u540c\u6642\u555f\u52d5\u4e26\u6d88\u8017\u60a8\u7684\u6578\u64da\u6d41\u91cf\u3002";
                    }
                }
                // Any stored event raises the unread count, and the count is broadcast only while
                // the session is established. Event types not matched above still reach this
                // point, with Content and type left unassigned here.
                if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")
                        && !AppUtil.isEqual(eventType, "leaveconference")) {
                    Intent intent = new Intent("com.window.action.event");
                    intent.putExtra("type", "unread");
                    unReadCount++;
                    intent.putExtra("count", unReadCount);
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                }

                // leaveconference only updates an existing invite, so it adds no item of its own.
                if (!AppUtil.isEqual(eventType, "leaveconference")) {
                    ChatConstant.Datas.add(message);
                }
            }
        }

        @Override
        public void onVideoCallEnd() {
            super.onVideoCallEnd();
            SendProxy.handleVidyoMessage("客户挂断视频", "hangup");
            if (mListener != null) {
                mListener.onVideoEnd();
            }
            Intent intent = new Intent("com.window.action.event");
            intent.putExtra("type", "hangup");
            intent.putExtra("master", "self");
            LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
        }


        @Override
        public void onVideoForeground() {
            super.onVideoForeground();
            if (TextUtils.equals(ChatConstant.SESSION_STATUS, "established")) {
                if (VideoConfig.cobrower_status == 2) {
                    return;
                }
                try {
                    // Same five-key shape as the pause message below, with a fresh random UUID as
                    // MsgId for each send.
                    JSONObject jsonObject = new JSONObject();
                    if (VideoConfig.cobrower_status == 4) {
                        VideoManager.getInstance().loudspeaker(true);
                        VideoManager.getInstance().agentVideoForeground();
                        VideoManager.getInstance().shareScreen(false);
                        jsonObject.put("MsgType", "Co-browsing_Only_Audio");
                    } else {
                        jsonObject.put("MsgType", "Co-browsing_Start");
                    }
                    jsonObject.put("MsgId", UUID.randomUUID().toString());
                    jsonObject.put("EnableVideo", "");
                    jsonObject.put("Content", "");
                    jsonObject.put("UserData", new JSONObject());
                    sendCobwerMsg(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onVideoBackgroound() {
            super.onVideoBackgroound();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("MsgId", UUID.randomUUID().toString());
                jsonObject.put("MsgType", "Co-browsing_Pause");
                jsonObject.put("EnableVideo", "");
                jsonObject.put("Content", "");
                jsonObject.put("UserData", new JSONObject());
                sendCobwerMsg(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPoorCallQuality() {
            super.onPoorCallQuality();
            // Tells the server about poor call quality with the status "networkbad"; nothing is
            // shown locally.
            SendProxy.handleVidyoMessage("客户网络较差，通话质量不佳", "networkbad");
        }

        @Override
        public void onVideoJoinSuccess() {
            super.onVideoJoinSuccess();
        }

        @Override
        public void onDesktopEnd() {
            Intent intent = new Intent("com.window.action.event");
            intent.putExtra("type", "desktopend");
            LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
        }

        @Override
        public void onDesktopTimer() {
            Intent intent = new Intent("com.window.action.event");
            intent.putExtra("type", "desktoptimer");
            LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
        }

    };
    /**
     * Unread items counted while no listener is set. It is reset to 0 when a listener is added or
     * a message reaches the listener, and it is sent as the "count" extra.
     */
    private int unReadCount = 0;
    /**
     * Repeating queue poll started by getStartQueueByReceiver. It is cancelled by finishChat, by
     * the established event and by the released event.
     */
    private ScheduledFuture<?> timerQueue;
    /**
     * One-shot disconnect scheduled by startConnectTimer for two minutes later.
     */
    private ScheduledFuture<?> connectTimer;

    /**
     * Called once from initApp to load client timeout settings over HTTP.
     */
    private void getGlobalParmas() {
        ChatApi.loadClientTimeouts();
    }

    public static GlobalManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GlobalManager();
        }

        return INSTANCE;
    }

    /**
     * Private constructor, so instances come only from getInstance.
     */
    private GlobalManager() {
    }

    /**
     * Finds the cached list position for MsgId and sets readStatus to 1 on that item. Unknown ids
     * are ignored. A stored position past the end of the list is also ignored: position 5 with
     * only 3 items returns early.
     */
    private void handleSingleReadStatus(ChatMessage message) {
        if (ChatConstant.IDs_Positions.containsKey(message.MsgId)) {
            Integer index = ChatConstant.IDs_Positions.get(message.MsgId);
            if (ChatConstant.Datas.size() <= index) {
                return;
            }
            ChatMessage cacheMsg = ChatConstant.Datas.get(index);
            cacheMsg.readStatus = 1;
            ChatConstant.Datas.set(index, cacheMsg);
        }
    }

    /**
     * Passes the user and activity to the video layer; init calls it right after App.mUser is set.
     */
    private void register(User user, Activity activity, boolean isDebug) {
        VideoManager.getInstance().init(user, activity, isDebug);
    }

    private void scanTransferToApp() {
        SendProxy.handleScanMessage();
    }

    /**
     * Replaces any earlier listener. The unread count is reset and 0 is broadcast, because
     * messages now go straight to the listener rather than piling up as unread.
     */
    public void addMessageListener(OnMessageListener mListener) {
        this.mListener = mListener;

        Intent intent = new Intent("com.window.action.event");
        intent.putExtra("type", "unread");
        unReadCount = 0;
        intent.putExtra("count", unReadCount);
        LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
    }

    public void decryptionToken(String token,
                                NetworkCallback.StringRespBack stringRespBack) {
        ChatApi.decryptText(token, stringRespBack);
    }

    /**
     * In "normal" status the socket stops at once. In any other status it stops 800 ms later on
     * the timer pool, so this call returns before the socket is closed.
     */
    public void disConnect() {
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            SocketManager.stopConnect();
        } else {
            PoolThreads.getTimerSchedues().schedule(new Runnable() {
                @Override
                public void run() {
                    SocketManager.stopConnect();
                }
            }, 800, TimeUnit.MILLISECONDS);
        }
    }

    public void download(ChatMessage message) {
        ChatMessageHandler.downloadMedia(message);
    }

    public void encryptionToken(String token,
                                NetworkCallback.StringRespBack stringRespBack) {
        ChatApi.encryptText(token, stringRespBack);
    }

    /**
     * Sends the finish request with a fresh UUID and the given reason, then stops queue polling.
     * The poll future is cancelled with interrupt and dropped.
     */
    public void finishChat(String reason) {
        SendProxy.handleFinishChat(UUID.randomUUID().toString(), reason);
        if (!AppUtil.checkNull(timerQueue)) {
            timerQueue.cancel(true);
            timerQueue = null;
        }
    }

    /**
     * On the main executor, marks every pending unread message as read in Datas, empties the
     * pending map, then tells the listener. The marking happens whether or not a listener is set.
     */
    public void getAllReadStatusByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, ChatMessage> message : ChatConstant.UnReadDatas.entrySet()) {
                    handleSingleReadStatus(message.getValue());
                }
                ChatConstant.UnReadDatas.clear();
                if (!AppUtil.checkNull(mListener)) {
                    mListener.onAllReadStatus();
                }
            }
        });
    }

    public void getCancelBySocket() {

    }

    public void getCloseBySocket() {

    }

    /**
     * Fetches only when the local store has no entries for this function id and the user's
     * language. On success it stores both parts only when commonQuestion and greeting are both
     * present and non-empty. Otherwise nothing is cached and the next call fetches again. Failures
     * are only logged.
     */
    public void getCommonQuestions(final String functionId) {

        if (SqlManager.isEmptyHots(functionId, App.mUser.language)) {
            ChatApi.getCommonQuestion(new HttpUtils.StringCallBack() {
                          @Override
                          public void onFailure(Call call, IOException e) {
                              Logger.getInstance().error(GlobalManager.class, "getCommonQuestions", e);
                          }

                          @Override
                          public void onSuccess(Call call, String response) {
                              Logger.getInstance().info(GlobalManager.class, "getCommonQuestions:" + response);
                              try {
                                  JSONObject data = new JSONObject(response);
                                  if (data.has("commonQuestion") && data.has("greeting")) {
                                      String commonQuestion = data.optString("commonQuestion");
                                      String greeting = data.optString("greeting");
                                      if (AppUtil.checkNull(commonQuestion) || AppUtil.isEmpty(commonQuestion) || AppUtil.checkNull(greeting) || AppUtil.isEmpty(greeting)) {
                                          return;
                                      }
                                      SqlManager.insertHots(functionId, App.mUser.language, commonQuestion, greeting);
                                  }
                              } catch (JSONException e) {
                                  e.printStackTrace();
                              }
                          }
                      }
                    , functionId);
        }
    }

    /**
     * Unlike the overload above, this one skips the cache check and hands the raw response to the
     * caller.
     */
    public void getCommonQuestions(String funtionId, NetworkCallback.StringRespBack stringRespBack) {
        ChatApi.getCommonQuestion(stringRespBack, funtionId);
    }

    /**
     * Failure and success both reach onDownload, so the listener must read the message itself to
     * tell which one it was.
     */
    public void getDownloadFailByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDownload(message);
                }
            }
        });
    }

    public void getDownloadSuccessByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDownload(message);
                }
            }
        });
    }

    public void getEvaluateStatus(String browserId,
                                  NetworkCallback.StringRespBack stringRespBack) {
        // Looks up rating status for the browser id under the current user's channel, so App.mUser
        // must be set.
        ChatApi.getVocUsage(browserId, App.mUser.channel, stringRespBack);
    }

    /**
     * Stops queue polling once an agent takes the chat, then reports the start with true. The
     * cancelled future is kept, and cancelling it again later does nothing.
     */
    public void getEventEstablishedByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (timerQueue != null && !timerQueue.isCancelled()) {
                    timerQueue.cancel(true);
                }
                if (mListener != null) {
                    mListener.onChatStart(true);
                }
            }
        });
    }

    /**
     * Tears the session down on the main executor: stops queue polling and the conference timer,
     * then tells the listener. With no listener, the first release while
     * IS_FIRST_CONNECT_END_SESSION is true only clears that flag and keeps the socket; later
     * releases disconnect.
     */
    public void getEventReleasedByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!AppUtil.checkNull(timerQueue)) {
                    timerQueue.cancel(true);
                    timerQueue = null;
                }
                TimerManager.stop();
                if (!AppUtil.checkNull(mListener)) {
                    mListener.onChatReleased();
                } else {
                    if (!ChatConstant.IS_FIRST_CONNECT_END_SESSION) {
                        disConnect();
                    } else {
                        ChatConstant.IS_FIRST_CONNECT_END_SESSION = false;
                    }
                }
                // The RTC layer is told about the release only while a call is on the line.
                if (VideoManager.getInstance().isOnTheLine()) {
                    Intent en = new Intent("com.lc.rtc.event");
                    en.putExtra("event", "release");
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(en);
                }
                // Reset to true here; getVideoStartByReceiver sets it to false when a video start
                // arrives.
                ChatConstant.isSendVideoStart = true;
                if (timerQueue != null) {
                    timerQueue.cancel(true);
                }
                // Clears the per-user flag stored under fromuser; the hangup and refuse handlers
                // clear the same flag.
                SPUtils.putBoolean(App.mUser.fromuser, false);
                VideoManager.getInstance().disConnectRtc();
                Intent intent = new Intent("com.window.action.event");
                intent.putExtra("type", "unread");
                intent.putExtra("count", 0);
                LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
            }
        });
    }

    public void getFailBySocket() {

    }

    /**
     * Clears the per-user flag and stops ringing via broadcast. It then lets the listener handle
     * the hangup, or ends the call directly when no listener is set.
     */
    public void getHangupByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SPUtils.putBoolean(App.mUser.fromuser, false);
                Intent ring = new Intent();
                ring.setAction("com.action.ring.stop");
                LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(ring);
                if (mListener != null) {
                    mListener.onVideoEvent(message, "hangup");
                } else {
                    VideoManager.getInstance().stopVideoCall();
                }
            }
        });
    }

    /**
     * A null callback is ignored silently. With no user set, the callback gets onFailure at once;
     * otherwise loading is left to ChatHistoryLoader.
     */
    public void getHistoryMessageFromNet(NetworkCallback.MessageCallback messageCallback) {
                if (AppUtil.checkNull(messageCallback)) return;
                if (AppUtil.checkNull(App.mUser)) {
                    messageCallback.onFailure();
                    return;
                }
                ChatHistoryLoader.loadHistory(messageCallback);
    }

    /**
     * Reads the cached common questions for this function id and the user's language; it is filled
     * by getCommonQuestions.
     */
    public Map<String, String> getHotIssuesByPage(String funtionId) {
        return SqlManager.queryHots(funtionId, App.mUser.language);
    }

    /**
     * Returns null on IOException after logging, so callers must check for null before reading.
     */
    public InputStream getImageInputStream(String url) {
        try {
            return ChatApi.fetchStream(url);
        } catch (IOException e) {
            Logger.getInstance().error(this.getClass(),
                    "download execption", e);
            e.printStackTrace();
            return null;
        }
    }

    public void getLeisureAgentByReceiver(String message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * In "normal" status only the identity fields are cleared and loginStatus is set to "logout",
     * with no UI. Otherwise work moves to the main executor, which checks the status again because
     * it may have changed before the runnable runs. It then finishes the chat and alerts through
     * the listener, or through a dialog activity when none is set.
     */
    public void getLoginAtOtherEquipment() {
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            App.mUser.segment = "";
            App.mUser.its = "";
            App.mUser.real_username = "";
            App.mUser.cinNumber = "";
            App.mUser.loginStatus = "logout";
        } else {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
                        finishChat("login_other_equipment");
                        if (!AppUtil.checkNull(mListener)) {
                            mListener.onLoginAtOtherEquipment();
                        } else {
                            ChangeUserDialogActivity.startDialogActivity(App.getAppCtx(), "login_other_equipment");
                        }
                    }
                }
            });
        }
    }

    public void getLoginElseWhereBySocket() {

    }

    public void getOpenBySocket() {

    }

    /**
     * When the device is offline no request is made and the callback is never called.
     */
    public void getQueueInfo(NetworkCallback.StringRespBack stringRespBack) {
        if (NetWorkUtils.isNetworkConnected(App.getAppCtx())) {
            ChatApi.getAgentCustomerLine(ChatConstant.ROOM_ID,
                    ChatConstant.QUEUE_NAME,
                    stringRespBack);
        }
    }

    //获取排队信息
    public void getQueueUpInfo() {
        SendProxy.handleQueueUpInfo();
    }

    /**
     * Runs on the caller's thread. Updates are dropped unless a listener is set and the session is
     * still "queued", so late poll results after an agent joins are ignored.
     */
    public void getQueueUpInfoBYReceiver(final int totalWaiting, final int queuePosition, final long predictTime) {
        if (!AppUtil.checkNull(mListener)) {
            if (!ChatConstant.SESSION_STATUS.equals("queued")) {
                return;
            }
            mListener.onQueueUpInfo(totalWaiting, queuePosition, predictTime);
        }
    }

    /**
     * With a listener, the message is removed from the pending unread map and forwarded. Without
     * one, only the cached copy in Datas is marked read and the pending entry stays.
     */
    public void getReadStatusByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    ChatConstant.UnReadDatas.remove(message.MsgId);
                    mListener.onReadStats(message);
                } else {
                    handleSingleReadStatus(message);
                }

            }
        });
    }

    /**
     * With a listener, the message is delivered and the count resets to 0. Without one, it is
     * added to Datas and the count rises, so three messages give counts 1, 2 and 3. The count is
     * broadcast only while the session is established.
     */
    public void getReceiverMessageByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.window.action.event");
                intent.putExtra("type", "unread");
                if (mListener != null) {
                    mListener.onMessage(message);
                    unReadCount = 0;
                } else {
                    unReadCount++;
                    ChatConstant.Datas.add(message);
                }
                intent.putExtra("count", unReadCount);
                if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                }
            }
        });
    }

    public void getReconectTimeoutBySocket() {

    }

    public void getReconnectBySocket() {

    }

    /**
     * Clears the per-user flag, then forwards the refusal as a video event with the type "refuse".
     */
    public void getRefuseByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SPUtils.putBoolean(App.mUser.fromuser, false);
                if (mListener != null) {
                    mListener.onVideoEvent(message, "refuse");
                }
            }
        });
    }

    public void getReqestAgentListFailByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void getReqestAgentlistSuccessByReceiver() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void getRobotUsage(String info, NetworkCallback.StringRespBack stringRespBack) {
        ChatApi.getRobotUsage(info, stringRespBack);
    }

    public void getRtcData(String mRoom, NetworkCallback.StringRespBack stringRespBack) {
        ChatApi.getMgwInfo(mRoom, stringRespBack);
    }

    public void getScanEventByReceiver() {
        PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Runs on the main executor and is also called directly by sendMessage for the locally
     * confirmed case.
     */
    public void getSendSuccessByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onSend(message);
                }
            }
        });
    }

    /**
     * Numeric code of the socket state; isSocketConnect and startConnectIfNotOpen compare it with
     * OPEN's code.
     */
    public int getSocketState() {
        return SocketManager.getState().getCode();
    }

    /**
     * Cancels any earlier poll so only one runs, then asks for queue info every 3 seconds after a
     * 2-second delay until it is cancelled.
     */
    public void getStartQueueByReceiver() {
        if (!AppUtil.checkNull(timerQueue)) {
            timerQueue.cancel(true);
            timerQueue = null;
        }
        timerQueue = PoolThreads.getTimerSchedues().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                getQueueInfo(new NetworkCallback.StringRespBack() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.getInstance().error(GlobalManager.class, "Get Queue Info Error", e);
                    }

                    @Override
                    public void onSuccess(Call call, String response) {
                        Logger.getInstance().info(GlobalManager.class, "Get Queue Info Success:" + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // Only a retCode of 1 with a data object is used; any other reply is
                            // skipped and the next tick tries again.
                            if (object.optInt("retCode") != 1) {
                                return;
                            }
                            JSONObject data = object.optJSONObject("data");
                            if (AppUtil.checkNull(data)) {
                                return;
                            }

                            // The waiting total is never below 1: queueCount 0 or missing gives 1,
                            // and 7 stays 7.
                            int totalWaiting = data.optInt("queueCount");
                            if (totalWaiting < 1) {
                                totalWaiting = 1;
                            } else {
                                totalWaiting = Math.max(totalWaiting, 1);
                            }
                            // queueLength is reported as the position, and this path always passes
                            // 0 as the predicted time.
                            int queuePos = data.optInt("queueLength");
                            if (ChatConstant.SESSION_STATUS.equals("queued")) {
                                getQueueUpInfoBYReceiver(totalWaiting, queuePos, 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 2, 3, TimeUnit.SECONDS);
    }

    /**
     * An upload send failure is reported through onUpload on the main executor.
     */
    public void getUpSendFailBySender(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onUpload(message);
                }
            }
        });
    }

    public void getUseProtocol(String channel,
                               NetworkCallback.StringRespBack stringRespBack) {
        ChatApi.getAgreementUsage(channel, stringRespBack);
    }

    public void getUserInfo(String phoneNumber,
                            NetworkCallback.StringRespBack userResp) {
        ChatApi.getIbsData(phoneNumber, userResp);
    }

    /**
     * Marks that a video start has arrived, then tells the listener with the type "videocall"; the
     * release handler sets the flag back to true.
     */
    public void getVideoStartByReceiver(final ChatMessage message) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ChatConstant.isSendVideoStart = false;
                if (mListener != null) {
                    mListener.onVideoEvent(message, "videocall");
                }
            }
        });
    }

    /**
     * Loads the page list for the two channels handled here, and only when its cached constant is
     * still empty; other channels load nothing.
     */
    public void getWhitePageList() {
        if (AppUtil.isEqual(App.mUser.channel, "BRILALIX")) {
            if (TextUtils.isEmpty(Constant.WHITE_PAGE_LIST_FOR_MBK)) {
                ChatApi.loadMbkWhitePages();
            }
        } else if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE")) {
            if (TextUtils.isEmpty(Constant.WHITE_PAGE_LIST_FOR_MORTGAGE)) {
                ChatApi.loadMortgageWhitePages();
            }
        }
    }

    public void handleClientInputStatus(String status) {
        SendProxy.handleClientInputStatus(status);
    }

    public void handleForm(String formType, String formContent) {
        SendProxy.sendHold(formType, formContent);
    }

    public void handleVidyoMessage(String message, String statu) {
        SendProxy.handleVidyoMessage(message, statu);
    }

    public void hangupVideo() {
        SendProxy.handleVidyoMessage("挂断视频", "hangup");
    }

    /**
     * Sets App.mUser first, because register passes the user on and getWhitePageList reads its
     * channel.
     */
    public void init(User user, boolean isDebug, Activity activity) {
        App.mUser = user;
        register(user, activity, isDebug);
        getWhitePageList();
    }

    /**
     * Sets up app, config, preferences, the local store, the video layer and the bootstrap in this
     * order. It then adds mVideoListener, so video events reach this manager only after this call,
     * and finally starts loading timeouts.
     */
    public void initApp(Application app) {
        App.initApp(app);
        ConfigUtils.loadConfig();
        SPUtils.initSP();
        SqlManager.init();
        VideoManager.getInstance().initApp(app);
        SdkBootstrap.getInstance().init();
        VideoManager.getInstance().addVideoListener(mVideoListener);
        getGlobalParmas();
        Logger.getInstance().info(GlobalManager.class, "InitApp vsersion name:2020-2-14-16:25");
        Logger.getInstance().info(GlobalManager.class, "InitApp vsersion code:1.2.8");
    }

    /**
     * True only when the socket state code equals OPEN's code.
     */
    public boolean isSocketConnect() {
        return getSocketState() == SocketManager.ConnectionState.OPEN.getCode();
    }

    public void judgeServiceTime(final NetworkCallback.StringRespBack callback, String channel) {
        ChatApi.getWorkTime(callback, channel);
    }

    public void noticeUserLoginStatus() {
        SendProxy.sendLoginStatus();
    }

    public void postEvalForAgent(String type, HttpUtils.StringCallBack callback) {
        ChatApi.postEvaluation(App.mUser.tenantId, type, callback);
    }

    /**
     * Passes all rating fields unchanged to one HTTP submit call, and the response goes to
     * userResp.
     */
    public void postEvaluateStars(String action, String starId,
                                  String sessionId, float star, int totalStars,
                                  String callback, NetworkCallback.StringRespBack userResp) {
        ChatApi.submitEvaluationRating(action, starId, sessionId, star, totalStars,
                callback, userResp);
    }

    public void postRebootEvaluate(String scripts, String tenantId,
                                   String browserId, String dataId, String level, String leaveMessages,
                                   String ticketContent, HttpUtils.StringCallBack callback) {
        ChatApi.submitFaqFeedback(scripts, tenantId, browserId, dataId, level, leaveMessages, ticketContent, callback);
    }

    public void postRobotUsage(String info, int action) {
        ChatApi.postRobotUsage(info, action);
    }

    public void postUpdateProtocol(String browserId, String channel, int protocolVersion) {
        ChatApi.postUpdateProtocol(browserId, channel, protocolVersion);
    }

    /**
     * Sends a fixed busy reply with the status "refuse"; hangupVideo uses the same path with the
     * status "hangup".
     */
    public void refuseVideo() {
        SendProxy.handleVidyoMessage("繁忙，无法接听",
                "refuse");
    }

    /**
     * From now on incoming events are stored and counted as unread again.
     */
    public void removeMessageListener() {
        mListener = null;
    }

    public void requestAgent(String agentType) {
        SendProxy.handleRequestAgent(agentType);
    }

    public void requestAgentsFail() {
        SendProxy.requestAgentListFail();
    }

    public void requestAgentsList() {
        SendProxy.requestAgentList();
    }

    /**
     * Cancels the pending disconnect but keeps the reference; a null timer is skipped.
     */
    public void resetConnectTimer() {
        if (!AppUtil.checkNull(connectTimer))
            connectTimer.cancel(true);
    }

    public void sendAssistMessage(String message) {
        SendProxy.handleAssistMessage(message);
    }

    public void sendCobwerMsg(String jsonString) {
        SendProxy.sendCobwerMsg(jsonString);
    }

    /**
     * Sends an empty control message of type "languagechange" whose id is the current millisecond
     * time.
     */
    public void sendLanguage() {
        SendProxy.createTextMessage("", "languagechange",
                String.valueOf(System.currentTimeMillis()), "");
    }

    /**
     * The content is parsed into a ChatMessage only for local bookkeeping; the raw string is what
     * gets sent.
     */
    public void sendMessage(String content) {
        ChatMessage message = JSON
                .parseObject(content, ChatMessage.class);
        message.conversationId = ChatConstant.ROOM_ID;

        // While established, a message with readStatus 0 is tracked by MsgId until a read receipt
        // or a bulk read clears it.
        if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {
            if (message.readStatus == 0) {
                ChatConstant.UnReadDatas.put(message.MsgId, message);
            }
        }

        // For the MORTGAGE channel with no session yet, an agent is requested instead, and the
        // message is marked sent and confirmed locally. The content itself is not passed to
        // SendProxy on this branch.
        if (AppUtil.isEqual(App.mUser.channel, "MORTGAGE")
                && AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
            SendProxy.handleRequestAgent("");
            message.msgState = MsgState.SEND_SUCCESS;
            getSendSuccessByReceiver(message);
        } else {
            SendProxy.handleSendMessage(content);
        }
    }

    /**
     * The timer stops at once on the caller's thread, while the listener is told later on the main
     * executor.
     */
    public void setTextConferenceEnd() {

        TimerManager.stop();

        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!AppUtil.checkNull(mListener)) {
                    mListener.onTextConferenceEnd();
                }
            }
        });
    }

    /**
     * The listener is told on the main executor, while the timer starts at once. Each tick reads
     * mListener when it fires, so a listener added later still gets status updates.
     */
    public void setTextConferenceStart() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!AppUtil.checkNull(mListener)) {
                    mListener.onTextConferenceStart();
                }
            }
        });
        TimerManager.start(new TimerListener() {
            @Override
            public void onTimer(String statusText) {
                if (!AppUtil.checkNull(mListener)) {
                    mListener.onTextConference(statusText);
                }
            }
        });
    }

    public void sign(String token, String signMsg, long time,
                     NetworkCallback.StringRespBack stringRespBack) {
        ChatApi.getDesSign(token, signMsg, time, stringRespBack);
    }

    /**
     * Only a "queued" session starts queue polling; any other session value does nothing.
     */
    public void socketOpen(final String session) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (session.equals("queued")) {
                    getStartQueueByReceiver();
                }
            }
        });
    }

    public void startConnect() {
        Logger.getInstance().info(GlobalManager.class, "startConnect");
        SocketManager.startConnect();
    }

    /**
     * Reconnects only when the socket is not open, so calling it again on an open socket does
     * nothing.
     */
    public void startConnectIfNotOpen() {
        if (getSocketState() != SocketManager.ConnectionState.OPEN.getCode()) {
            startConnect();
        }
    }

    /**
     * Cancels any earlier timer first, so only the newest one can fire; disConnect runs two
     * minutes later unless resetConnectTimer is called first.
     */
    public void startConnectTimer() {
        resetConnectTimer();
        connectTimer = PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                disConnect();
            }
        }, 2, TimeUnit.MINUTES);
    }

    public void startQueue() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!AppUtil.checkNull(mListener)) {
                    mListener.onQueueStart();
                }
            }
        });
    }

    /**
     * Opens the ringing screen from the given context.
     */
    public void startRing(Context context) {
        RingActivity.startRingActivity(context);
    }

    /**
     * Starts a call in the current chat room, ChatConstant.ROOM_ID, with the given agent.
     */
    public void startVideo(Activity activity, String agentId) {
        VideoManager.getInstance().startVideoCallWithUI(activity, ChatConstant.ROOM_ID, agentId);
    }

    /**
     * Sends the named co-browsing history file through ChatApi.
     */
    public void uploadCobwerHistory(String fileName) {
        ChatApi.uploadCobrowHistory(fileName);
    }

    // 监听消息回调
    public interface OnMessageListener {

        /**
         * Called after the bulk read pass, once every pending message has been marked read.
         */
        void onAllReadStatus();

        void onChatReleased();

        /**
         * getEventEstablishedByReceiver always passes true.
         */
        void onChatStart(boolean isNormal);

        /**
         * Receives both download successes and failures.
         */
        void onDownload(ChatMessage message);

        void onLoginAtOtherEquipment();

        void onMessage(ChatMessage message);

        void onQueueStart();

        /**
         * The polling path passes totalWaiting of at least 1 and a predictedTime of 0.
         */
        void onQueueUpInfo(int totalWaiting, int queuePosition, long predictTime);

        void onReadStats(ChatMessage message);

        void onSend(ChatMessage message);

        /**
         * Called on every TimerManager tick with the status text it builds.
         */
        void onTextConference(String statueText);

        void onTextConferenceEnd();

        void onTextConferenceStart();

        void onUpload(ChatMessage message);

        void onVideoEnd();

        /**
         * The second argument carries the event type, such as "hangup", "refuse", "videocall" or
         * the server's event type.
         */
        void onVideoEvent(ChatMessage message, String uid);

    }

}
