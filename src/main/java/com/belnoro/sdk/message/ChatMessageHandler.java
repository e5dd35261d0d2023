/*
 * Turns chat payloads from the socket or from stored history into ChatMessage objects and hands
 * them to GlobalManager callbacks or local broadcasts, updating shared session state in
 * ChatConstant, Constant and App.mUser along the way. loadHistoryMessages fetches the history,
 * cuts it into single JSON items and feeds each one to handleMessage. handleMessage sends any
 * payload with an "event" key to handleEvent; other payloads are split by publisher (robot, agent,
 * system), then mapped to a view type and content URL before delivery. downloadMedia fetches a
 * received file through MediaDownloadCallback, which writes it to storage and reports success or
 * failure. The static offlineNotified, conferenceCount, nickNames and genderMaps carry state
 * between calls, so the order in which payloads arrive changes the result.
 */
package com.belnoro.sdk.message;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.ChatApi;
import com.belnoro.sdk.http.HttpFacade;
import com.belnoro.sdk.http.SocketManager;
import okhttp3.Call;
import com.belnoro.sdk.task.HttpUtils;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.Logger;
import com.lc.commonlib.RandomUtils;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageHandler {

    /**
     * Lookbehind and lookahead keep the braces out of the match, and the lazy quantifier stops at
     * the first closing brace. For example, "{a:1},{b:2}" gives the groups "a:1" and "b:2". An
     * item that contains nested braces is therefore split at its first inner "}".
     */
    private static final Pattern historyPattern = Pattern.compile("(?<=\\{)(.+?)(?=\\})");

    /**
     * Returns the current time minus the given milliseconds. handleMessage passes a server
     * createtime to get the server-to-client clock offset; handleEvent passes that stored offset
     * back in, which gives "now minus offset" as a timestamp for locally built messages.
     */
    private static long getResponseTime(long createtime){
        return System.currentTimeMillis() - createtime;
    }

    /**
     * Does nothing without a logged-in App.mUser. The request is asynchronous, and every history
     * item is replayed through handleMessage on the callback, so history goes through the same
     * shared-state updates as live messages.
     */
    public static void loadHistoryMessages(){
        User user = App.mUser;
        if(user == null){
            return;
        }
        // The owner key is tenantId and fromuser joined by an underscore. For example, tenant "t1"
        // and user "u9" give "t1_u9".
        ChatApi.getAgentList(user.tenantId, "agentid", user.tenantId + "_" + user.fromuser,
                new HttpUtils.StringCallBack() {
            @Override
            public void onFailure(Call call, IOException error) {
                // A failed request is only logged; there is no retry and no callback to the UI.
                Logger.getInstance().error(SocketManager.class,"get history message error:" + error);
            }

            @Override
            public void onSuccess(Call call, String response) {
                Logger.getInstance().info(SocketManager.class, "responseBody.contentType():" + response);

                try {

                    // The outer response holds "data" as a JSON string, so it is parsed a second
                    // time below to reach the list text.
                    JSONObject jsonObject = new JSONObject(response);
                    String data = jsonObject.optString("data");

                    if(data == null)return;

                    // A missing or empty "data" ends the load silently; optString yields an empty
                    // string for absent keys.
                    if(TextUtils.isEmpty(data))return;

                    data = new JSONObject(data).optString("");

                    if(TextUtils.isEmpty(data))return;

                    // Drops the first and last character of the list text so that only the
                    // brace-wrapped items are left for the regex. For example, "[{x},{y}]" becomes
                    // "{x},{y}". A value shorter than two characters makes substring throw
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    data = data.substring(1,data.length()-1);
                    Matcher matcher = historyPattern.matcher(data);
                    // Items are handled one by one in the order they appear. Each is re-wrapped in
                    // braces, logged, and passed on before the next match is looked for.
                    while (matcher.find()){
                        String item = "{" + matcher.group() + "}";
                        // The regex "\\\\" matches one literal backslash, so every backslash is
                        // removed, including those that escaped quotes inside the serialized item.
                        item = item.replaceAll("\\\\","");
                        Logger.getInstance().info(SocketManager.class, "item history:" + item);
                        ChatMessageHandler.handleMessage(item+"}");
                    }

                } catch (JSONException e) {
                    // A parse failure only prints the stack trace. Items already passed to
                    // handleMessage before the failure stay applied.
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Asynchronous. The outcome reaches the UI only through the MediaDownloadCallback, which
     * changes the given message in place.
     */
    public static void downloadMedia(ChatMessage message) {
        HttpFacade.fetchChatFile(message, new MediaDownloadCallback(message));
    }

    /**
     * Each download gets its own instance bound to one ChatMessage. That message's state and
     * content are overwritten when the request finishes.
     */
    static class MediaDownloadCallback implements HttpUtils.StreamCallBack {

        private ChatMessage message;

        public MediaDownloadCallback(ChatMessage message) {

            this.message = message;
        }

        @Override
        public void onFailure(Call call, IOException error) {

            // Also called from onSuccess with a null error when writing the file fails, so this
            // path must not use the error argument.
            message.setMsgState(MsgState.RECEIVER_FAIL);

            GlobalManager.getInstance().getDownloadFailByReceiver(message);
        }

        @RequiresApi(api = 19)
        @Override
        public void onSuccess(Call call, InputStream response) {

            // At this point content is still the remote file name or URL. The local file name is
            // built from it together with MsgType.
            String content = message.getContent();
            Logger.getInstance().info(ChatMessageHandler.class,"1 content:" + content);
            String fileName;
            if (AppUtil.isEqual(message.MsgType, "video")) {

                // The extension test uses a lower-cased copy, but the suffix is taken from the
                // original content, so its case is kept in the saved file name.
                String property = content.toLowerCase();

                if (property.endsWith("") || property.endsWith(".avi") || property.endsWith("")) {

                    // Matching names keep their own suffix behind a timestamp and four random
                    // letters, giving a shape like "<time>_abcd.avi". The random letters keep two
                    // downloads made in the same formatted time apart.
                    String suffix = FileUtils.filesuffix(content);

                    fileName = DateFormatUtils.getFormat() + "_" + RandomUtils.getRandomLetters(4) + suffix;

                } else {

                    // The fallback name has no random part. Two fallback videos whose formatted
                    // time is the same therefore get the same file name.
                    fileName = DateFormatUtils.getFormat() + "_robot_video.mp4";
                }

            } else if (AppUtil.isEqual(message.MsgType, "voice")) {

                if (content.endsWith("")) {

                    String suffix = FileUtils.filesuffix(content);

                    fileName = DateFormatUtils.getFormat() + "_" + RandomUtils.getRandomLetters(4) + suffix;

                } else {

                    // Same rule as video: voice files either keep their suffix or get a fixed mp3
                    // name.
                    fileName = DateFormatUtils.getFormat() + "_robot_voice.mp3";
                }

            } else {

                // Every type other than video and voice always keeps the suffix taken from
                // content.
                String suffix = FileUtils.filesuffix(content);

                fileName = DateFormatUtils.getFormat() + "_" + RandomUtils.getRandomLetters(4) + suffix;
            }

            Logger.getInstance().info(ChatMessageHandler.class,"2 content:" + fileName);

            // The response stream is consumed here. A null result means the write failed and is
            // handled exactly like a network failure.
            File file = FileUtils.write2SDFromInput(fileName, response);

            if (file == null) {
                onFailure(call, null);
                return;
            }

            Logger.getInstance().info(ChatMessageHandler.class,"3 content:" + file.getAbsolutePath());

            // From here on, content holds the local absolute path instead of the remote name, and
            // UI code reading the message after the success callback sees the local file.
            message.setContent(file.getAbsolutePath());

            message.setMsgState(MsgState.RECEIVER_SUCCESS);

            GlobalManager.getInstance().getDownloadSuccessByReceiver(message);

            // Asks the media scanner to index the new file so that other apps can see it; the
            // completion callback only logs the path.
            MediaScannerConnection.scanFile(App.getAppCtx(), new String[]{file.getAbsolutePath()}, null, (path, uri) -> {
                Logger.getInstance().info(RecyclerView.class, "" + path);
            });
        }
    }


    /**
     * Parses one payload, sorts it, and delivers at most one ChatMessage. Many branches return
     * early after only changing state or sending a broadcast. A message reaches the UI only if it
     * survives the final content and nickname checks. Malformed JSON is caught and printed, and
     * nothing is delivered.
     */
    public static void handleMessage(String strData) {
        try {
            JSONObject jsonObject = new JSONObject(strData);

            String publisher = jsonObject.optString("publisher");

            String content = jsonObject.optString("content");

            String msgType = jsonObject.optString("");

            String fromUser = jsonObject.optString("fromuser");

            String toUser = jsonObject.optString("touser");

            String msgid = jsonObject.optString("msgid");

            // optLong yields 0 when createtime is absent, which then feeds the clock-offset
            // calculation below.
            long createTime = jsonObject.optLong("createtime");

            String scantype = jsonObject.optString("scantype");

            String interactionid = jsonObject.optString("interactionid");

            String enablevideo = jsonObject.optString("enablevideo");

            String tenantId = jsonObject.optString("tenantid");

            String event = jsonObject.optString("event");

            // Any non-empty interactionid replaces the room id, even on event payloads. The room
            // id is later sent with the media gateway request.
            if(!AppUtil.isEmpty(interactionid)) {
                ChatConstant.ROOM_ID = interactionid;
            }

            // Having the "event" key, even with an empty value, sends the payload to handleEvent
            // and skips everything else, including the clock-offset measurement.
            if(jsonObject.has("event")){
                handleEvent(jsonObject,event);
                return;
            }

            // The offset is measured only while it is still 0, so normally only the first ordinary
            // message sets it. For example, createtime 1,000,000 received at local 1,000,250 gives
            // 250. A payload without createtime gives the whole current time as the offset.
            if (ChatConstant.SERVICE_AND_CLIENT_TIME_DUR == 0L) {
                ChatConstant.SERVICE_AND_CLIENT_TIME_DUR = getResponseTime(createTime);
            }

            // MsgId, CreateTime and TenantId are copied for every publisher; the branches below
            // fill in sender, type and content.
            ChatMessage message = new ChatMessage();
            message.MsgId = msgid;
            message.CreateTime = createTime;
            message.TenantId = tenantId;

            if ("".equals(publisher)) {

                if ("".equals(content)) {

                    message.MsgId = msgid;

                    message.msgState = MsgState.RECEIVER_SUCCESS;

                    // An acknowledged message that arrives outside an established session is
                    // marked read (1); inside one, its read state stays as created.
                    if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {

                        message.readStatus = 1;
                    }

                    // Send acknowledgements go to the send-success callback and return, so they
                    // never pass the shared delivery checks below.
                    GlobalManager.getInstance().getSendSuccessByReceiver(message);
                    return;


                } else if (AppUtil.isEqual(content, "")) {

                    ChatConstant.QUEUE_NAME = jsonObject.optString("");

                    GlobalManager.getInstance().getStartQueueByReceiver();
                    return;
                }
            } else if ("robot".equals(publisher)) {

                // A missing robotrestype reads as 0. Codes 204, 203 and 202 set the media type
                // only when msgType agrees; otherwise MsgType stays unset and later defaults to
                // "text". Code 0 only changes the role.
                int resType = jsonObject.optInt("robotrestype");
                //文本类型robot消息
                if (resType == 1) {

                    ChatConstant.CHAT_ROLE = "robot";

                    message.type = MsgType.CHAT_ITEM_RECEIVER_REBOOT;
                    message.MsgType = "text";
                } else if (resType == 0) {

                    ChatConstant.CHAT_ROLE = "system";

                } else if (resType == 204) {//视频类型robot消息

                    if (AppUtil.isEqual(msgType, "video")) {

                        message.MsgType = "video";
                        message.type = MsgType.CHAT_ITEM_RECEIVER_VIDEO;
                    }
                } else if (resType == 203) {//语音类型robot消息

                    if (AppUtil.isEqual(msgType, "voice")) {

                        message.MsgType = "voice";
                        message.type = MsgType.CHAT_ITEM_RECEIVER_VOICE;
                    }
                } else if (resType == 202) {//图片类型robot消息

                    if (AppUtil.isEqual(msgType, "image")) {
                        message.MsgType = "image";
                        message.type = MsgType.CHAT_ITEM_RECEIVER_IMAGE;
                    }
                }

                // The robot branch always carries the answer metadata: each field is copied with
                // optString, so missing keys become empty strings in userdata.
                message.isShowSystemMessage = false;

                message.Content = content;
                message.ToUserName = "Bonnie";
                message.nickName = message.ToUserName;
                JSONObject json = new JSONObject();

                try {
                    json.put("question", jsonObject.optString("question"));
                    json.put("categoryId", jsonObject.optString("categoryId"));
                    json.put("objectId", jsonObject.optString("objectId"));
                    json.put("nodeId", jsonObject.optString("nodeId"));
                    json.put("confidence", jsonObject.optString("confidence"));
                    json.put("answer", content);
                    json.put("moduleId", jsonObject.optString("moduleId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Robot messages use genderMap 3 when the payload has none, without touching the
                // shared ChatConstant.genderMap.
                message.genderMap = jsonObject.has("genderMap") ? jsonObject.optInt("genderMap") : 3;
                message.userdata = json.toString();
            } else if ("agent".equals(publisher)) {

                // The agent branch updates the global current-agent identity before anything else.
                // genderMap falls back to the previous global value, and the per-agent map keeps
                // it for the later ChatReleased and ChatOffLine notices.
                ChatConstant.CHAT_ROLE = "agent";
                ChatConstant.genderMap = jsonObject.has("genderMap") ? jsonObject.optInt("genderMap") : ChatConstant.genderMap;
                message.genderMap = ChatConstant.genderMap;
                genderMaps.put(fromUser, message.genderMap);

                message.ToUserName = fromUser;
                message.nickName = jsonObject.optString("nickName");
                ChatConstant.AGENT_NICKNAME = message.nickName;
                ChatConstant.AGENT_ID = message.ToUserName;
                AppUtil.addAgent(ChatConstant.AGENT_ID,ChatConstant.AGENT_NICKNAME);
                if (jsonObject.has("relateQues")) {

                    message.relateQues = jsonObject.optString("relateQues");
                }

                message.Content = content;
                message.FromUserName = toUser;
                message.MsgType = msgType;

                // The nickname falls back in order: the payload nickName, then the stored name for
                // this agent id, then the agent id itself.
                if (AppUtil.checkNull(message.nickName) || AppUtil.isEmpty(message.nickName)) {
                    message.nickName = AppUtil.checkNull(nickNames.get(fromUser)) || AppUtil.isEmpty(nickNames.get(fromUser)) ? message.ToUserName : nickNames.get(fromUser);
                }

                // A conference-join payload becomes a plain text notice. The joiner's nickname is
                // stored first, so the notice uses that name, or the agent id when none is stored.
                if(AppUtil.isEqual("joinconference", msgType)){
                    nickNames.put(fromUser, jsonObject.optString("nickName"));
                    message.Content = AppUtil.isEqual(App.mUser.language,"")? String.format("%s joins the conversation.",AppUtil.checkNull(nickNames.get(fromUser)) ? fromUser : nickNames.get(fromUser)):
                            (AppUtil.isEqual(App.mUser.language,"")? String.format("",AppUtil.checkNull(nickNames.get(fromUser)) ? fromUser : nickNames.get(fromUser)):
                                    String.format("",AppUtil.checkNull(nickNames.get(fromUser)) ? fromUser : nickNames.get(fromUser)));
                    message.MsgType = "text";
                    message.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;
                }

                String curAgentName;
                // The assignment inside the condition captures the nickname. With a non-empty name
                // it is remembered for this agent; otherwise the current agent name becomes the
                // agent id.
                if(jsonObject.has("nickName") && !AppUtil.isEmpty(curAgentName = jsonObject.optString("nickName"))){
                    nickNames.put(fromUser, curAgentName);
                    ChatConstant.CURR_AGENT_NAME = curAgentName;
                }else{
                    ChatConstant.CURR_AGENT_NAME = fromUser;
                }

                if(jsonObject.has("genderMap")){
                    int curAgentGender = jsonObject.optInt("genderMap");
                    genderMaps.put(fromUser,curAgentGender);
                    ChatConstant.CURR_AGENT_GENDER = curAgentGender;
                }else{
                    // -3 marks "no gender in this payload". The value is read back when the system
                    // branch builds a leave notice.
                    ChatConstant.CURR_AGENT_GENDER = -3;
                }

                // Typing start and end go out as a local broadcast with the MsgType as "status"
                // and are never shown as chat messages.
                if (AppUtil.isEqual(message.MsgType, "EventInputStart")) {
                    Intent intent = new Intent("com.action.agent.input.status");
                    intent.putExtra("status", message.MsgType);
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                } else if(AppUtil.isEqual(message.MsgType,"EventInputEnd")){
                    Intent intent = new Intent("com.action.agent.input.status");
                    intent.putExtra("status", message.MsgType);
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                }else if (enablevideo.equals("videostart")) {
                    Intent intent = new Intent("");
                    intent.putExtra("event", "videostart");
                    intent.putExtra("tousername", message.ToUserName);
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                } else if (enablevideo.equals("voicestart")) {
                    Intent intent = new Intent("");
                    intent.putExtra("tousername", message.ToUserName);
                    intent.putExtra("event", "voicestart");
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                } else if (enablevideo.equals("refuse")) {
                    Intent intent = new Intent("");
                    intent.putExtra("touser", message.ToUserName);
                    intent.putExtra("event", "refuse");
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                } else if (enablevideo.equals("start_cobrower")) {
                    Intent intent = new Intent("");
                    intent.putExtra("tousername", message.ToUserName);
                    intent.putExtra("event", "start_cobrower");
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                } else if (enablevideo.equals("stop_cobrower")) {
                    Intent intent = new Intent("");
                    intent.putExtra("touser", message.ToUserName);
                    intent.putExtra("event", "stop_cobrower");
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                } else if (enablevideo.equals("pause_cobrower")) {
                    Intent intent = new Intent("");
                    intent.putExtra("touser", message.ToUserName);
                    intent.putExtra("event", "pause_cobrower");
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                }else if (enablevideo.equals("leaveconference")) {
                    Intent intent = new Intent("");
                    intent.putExtra("tousername", message.ToUserName);
                    intent.putExtra("event", "leaveconference");
                    intent.putExtra("master","agent");
                    LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                    return;
                }

                // The silent role is taken from global state at receive time, not from the
                // payload.
                message.silentRole = ChatConstant.SILENT_ROLE;
                message.conversationId = interactionid;

                // A "back" scan type only fires the scan callback; no chat message is made.
                if ("back".equals(scantype)) {
                    GlobalManager.getInstance().getScanEventByReceiver();
                    return;
                }

                // A text payload that carries userdata is a read receipt. readid replaces MsgId
                // and msgreaded sets readStatus. getBoolean throws when msgreaded is missing, and
                // the outer catch then drops the payload. The branch returns even when userdata is
                // not an object.
                if (AppUtil.isEqual(message.MsgType, "text") && jsonObject.has("userdata")) {

                    JSONObject userdata = jsonObject.optJSONObject("userdata");

                    if (!AppUtil.checkNull(userdata)) {

                        message.MsgId = userdata.optString("readid");

                        message.readStatus = userdata.getBoolean("msgreaded") ? 1 : 0;

                        message.Content = "";

                        GlobalManager.getInstance().getReadStatusByReceiver(message);
                    }

                    return;
                } else if (AppUtil.isEqual(message.MsgType, "EventTotalRead")) {

                    GlobalManager.getInstance().getAllReadStatusByReceiver();

                    return;
                }
            } else if ("system".equals(publisher)) {

                // System payloads are sorted by content. Defaults give genderMap 3, and these
                // messages are forced to "text" at the end of the branch.
                ChatConstant.CHAT_ROLE = "system";

                message.genderMap = 3;
                message.ToUserName = "Bonnie";

                if ("".equals(content)) {
                    // Queue start clears known agents, starts queueing and sets the status to
                    // "queued". It returns before the common delivery step.
                    AppUtil.resetAgents();
                    GlobalManager.getInstance().startQueue();

                    ChatConstant.HAD_SESSION_PREVIOUS = true;

                    message.Content = AppUtil.isEqual(App.mUser.language, "") ? "We are transfering this conversation to our specialist. Please wait for a moment. Thank you." :
                            (AppUtil.isEqual(App.mUser.language, "") ? "\u7cfb\u7edf\u6b63\u5728\u4e3a\u60a8\u8f6c\u63a5\u4e1a\u52a1\u4e13\u5bb6\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85,\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002" : "\u7cfb\u7d71\u6b63\u5728\u7232 \u60a8\u8f49\u63a5\u696d\u52d9\u5c08\u5bb6\uff0c\u8acb\u8010\u5fc3\u7b49\u5f85,\u611f\u8b1d\u60a8\u7684\u652f\u6301\u3002");

                    if (AppUtil.isEqual("", "dev")) {
                        GlobalManager.getInstance().getStartQueueByReceiver();
                    }

                    ChatConstant.SESSION_STATUS = "queued";

                    return;

                } else if ("".equals(content)) {

                    // The queue position is passed as both of the first two arguments, together
                    // with the payload's timestamp.
                    int pos = jsonObject.optInt("pos");
                    long createtime = jsonObject.optLong("");

                    GlobalManager.getInstance().getQueueUpInfoBYReceiver(pos, pos, createtime);

                    return;
                } else if (TextUtils.equals("", content)) {

                    // Connection handshake. The new timestamp and token are stored on App.mUser. A
                    // "status" key means an existing session, so cached outgoing messages are
                    // resent; without one the cache is cleared and the status stays "normal".
                    String status = "normal";
                    App.mUser.stamp = jsonObject.optString("timestamp");
                    App.mUser.token = jsonObject.optString("token");

                    if (jsonObject.has("status")) {

                        status = jsonObject.optString("status");

                        SocketManager.resendCachedMessages();
                    } else {
                        SocketManager.clearCache();
                    }

                    ChatConstant.SESSION_STATUS = status;

                    GlobalManager.getInstance().socketOpen(status);


                    // Runs once per app start while the flag is set. A session found open is ended
                    // through handleFinishChat and the status forced back to "normal". Both flags
                    // are then cleared, so later handshakes skip this block.
                    if (Constant.APP_START_IF_HAS_SESSION_END_SESSION) {
                        if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {

                            ChatConstant.SESSION_STATUS = "normal";

                            ChatConstant.IS_FIRST_CONNECT_END_SESSION = true;
                            SendProxy.handleFinishChat(String.valueOf(System.currentTimeMillis()), null);
                        }

                        VideoConfig.RTC_STATUS_VALUE = false;
                        Constant.APP_START_IF_HAS_SESSION_END_SESSION = false;
                    }

                    return;
                } else if (content.contains("")) {

                    // Session end. The caller's gender is captured before the global gender resets
                    // to 3. The closing text and reason depend on whether the session was queued
                    // or established, and "clientend" fills in for a missing reason. Unlike most
                    // cases, this one does not return and falls through to delivery.
                    offlineNotified = false;

                    ChatConstant.CHAT_ROLE = "robot";

                    message.genderMap = ChatConstant.genderMap;
                    ChatConstant.genderMap = 3;

                    // The name falls back from the stored agent nickname, to the agent id, and
                    // finally to the last known agent nickname.
                    message.nickName = !AppUtil.checkNull(nickNames.get(fromUser)) && !AppUtil.isEmpty(nickNames.get(fromUser)) ? nickNames.get(fromUser) : fromUser;

                    String reason = jsonObject.optString("reason");

                    if(AppUtil.isEmpty(message.nickName)){
                        message.nickName = ChatConstant.AGENT_NICKNAME;
                    }

                    if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "queued")) {//排队中

                        message.nickName = "Bonnie";
                        message.genderMap = 3;

                        if (AppUtil.isEqual("timeout", reason)) {

                            message.Content = AppUtil.isEqual(App.mUser.language, "")?"Queuing has exceeded the time limit. Conversation has been ended." :
                                    (AppUtil.isEqual(App.mUser.language, "")?"\u6392\u961f\u8d85\u65f6,\u4f1a\u8bdd\u5df2\u7ed3\u675f\u3002":"\u6392\u968a\u8d85\u6642,\u6703\u8a71\u5df2\u7d50\u675f\u3002");

                            reason = "timeout";
                            message.reason = reason;

                        } else if(AppUtil.isEqual("MaxQueueSize",reason)){

                            message.nickName = "Bonnie";
                            message.genderMap = 3;
                            message.Content = AppUtil.isEqual(App.mUser.language, "")?"Thanks for your waiting. Since our line is busy, please log in to our website\u00a0<a href=\"https://www.bank.example\">www.bank.example</a>\u00a0to enquire the required information.":
                                    (AppUtil.isEqual(App.mUser.language, "")?"\u591a\u8c22\u60a8\u7684\u8010\u5fc3\u7b49\u5019\u3002\u7531\u4e8e\u7ebf\u8def\u7e41\u5fd9\uff0c\u60a8\u53ef\u767b\u5165\u672c\u884c\u7f51\u9875<a href=\"https://www.bank.example\">www.bank.example</a>\u67e5\u8be2\u6240\u9700\u8cc7\u6599\u3002":
                                            "\u591a\u8b1d\u60a8\u7684\u8010\u5fc3\u7b49\u5019\u3002\u7531\u65bc\u7dda\u8def\u7e41\u5fd9\uff0c\u60a8\u53ef\u767b\u5165\u672c\u884c\u7db2\u9801<a href=\"https://www.bank.example\">www.bank.example</a>\u67e5\u8a62\u6240\u9700\u8cc7\u6599\u3002");

                        } else {

                            message.Content = AppUtil.isEqual(App.mUser.language, "")?"Thank you for your support, Have a nice day, Goodbye! Click here to start another conversation.":
                                    (AppUtil.isEqual(App.mUser.language, "")?"\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u795d\u60a8\u751f\u6d3b\u6109\u5feb,\u518d\u89c1!\u70b9\u6211\u518d\u6b21\u804a\u5929\u3002":"\u611f\u8b1d\u60a8\u7684\u652f\u6301,\u795d\u60a8\u751f\u6d3b\u6109\u5feb,\u518d\u898b!\u9ede\u6211\u518d\u6b21\u804a\u5929\u3002");

                            if (AppUtil.isEmpty(reason)) {
                                reason = "clientend";
                            }
                            message.reason = reason;
                        }

                    } else if (AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established")) {//会话成功中

                        message.Content = AppUtil.isEqual(App.mUser.language, "")?"Thank you for your support, Have a nice day, Goodbye! Click here to start another conversation.":
                                (AppUtil.isEqual(App.mUser.language, "")?"\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u795d\u60a8\u751f\u6d3b\u6109\u5feb,\u518d\u89c1!\u70b9\u6211\u518d\u6b21\u804a\u5929\u3002":"\u611f\u8b1d\u60a8\u7684\u652f\u6301,\u795d\u60a8\u751f\u6d3b\u6109\u5feb,\u518d\u898b!\u9ede\u6211\u518d\u6b21\u804a\u5929\u3002");

                        if (AppUtil.isEmpty(reason)) {
                            reason = "clientend";
                        }
                        message.reason = reason;
                    }

                    // An out-of-hours end sends only a broadcast and returns. Every other end
                    // fires the released callback and resets the status to "normal" before
                    // delivery.
                    if (content.contains("EventNotWorkTime")) {
                        Intent intent = new Intent("com.service.event.action");
                        LocalBroadcastManager.getInstance(App.getAppCtx()).sendBroadcast(intent);
                        return;
                    } else {

                        GlobalManager.getInstance().getEventReleasedByReceiver();
                        ChatConstant.SESSION_STATUS = "normal";
                    }

                }

                // Agent connected. The conference count is set to its single-agent baseline of 2,
                // the agent becomes the user's touser, and the status becomes "established". The
                // media gateway lookup then runs asynchronously. The branch returns before the
                // common delivery step.
                if (content.contains("")) {
                    //获取可访问链接列表
                    GlobalManager.getInstance().getWhitePageList();

                    ChatConstant.HAD_SESSION_PREVIOUS = true;
                    conferenceCount = 2;
                    offlineNotified = false;
                    App.mUser.touser = fromUser;//转接的坐席id赋值touser

                    message.Content = AppUtil.isEqual(App.mUser.language,"")? String.format("Hello, thank you for your patience. The system has provided manual service for you,%s At your service." , fromUser) :
                            (AppUtil.isEqual(App.mUser.language,"")?String.format("\u60a8\u597d\uff0c\u611f\u8c22\u60a8\u7684\u8010\u5fc3\u7b49\u5f85\uff0c\u7cfb\u7edf\u5df2\u4e3a\u60a8\u63a5\u5165\u4eba\u5de5\u670d\u52a1,%s\u4e3a\u60a8\u670d\u52a1." , fromUser):
                                    String.format("\u60a8\u597d\uff0c\u611f\u8b1d\u60a8\u7684\u8010\u5fc3\u7b49\u5f85\uff0c\u7cfb\u7d71\u5df2\u7232\u60a8\u63a5\u5165\u4eba\u5de5\u670d\u52d9,%s\u7232\u60a8\u670d\u52d9." , fromUser));

                    ChatConstant.SESSION_STATUS = "established";

                    GlobalManager.getInstance().getEventEstablishedByReceiver();

                    // Either callback path ends with RTC registration, so registration always
                    // follows a gateway lookup except when the response fails to parse.
                    ChatApi.getMgwInfo(ChatConstant.ROOM_ID, new HttpUtils.StringCallBack() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.getInstance().error(ChatMessageHandler.class, "", e);

                            resetWsUrl();
                            //注册RTC账号
                            VideoManager.getInstance().registerUser();
                        }

                        @Override
                        public void onSuccess(Call call, String response) {

                            Logger.getInstance().info(ChatMessageHandler.class, "" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The gateway address is taken only when the required fields are
                                // present and the status field equals EventMgwReady; otherwise the
                                // default WebSocket address is restored.
                                if (!jsonObject.has("") ||
                                        !jsonObject.has("") ||
                                        !AppUtil.isEqual(jsonObject.optString(""), "EventMgwReady")) {
                                    resetWsUrl();
                                } else {
                                    Constant.WS = jsonObject.optString("");
                                }

                                //注册RTC账号
                                VideoManager.getInstance().registerUser();
                            } catch (JSONException e) {
                                // A malformed gateway response is only logged; on this path
                                // registerUser is not called.
                                Logger.getInstance().error(ChatMessageHandler.class,"Request RTC url:",e);
                            }
                        }
                    });

                    return;
                } else if (content.equals("")) {

                    // A departure decrements the count only above 2, so it never drops below the
                    // single-agent baseline here. For example, 3 becomes 2, which also ends the
                    // text conference.
                    if (conferenceCount > 2) {
                        conferenceCount--;
                    }

                    // The departure notice uses the current agent's name and gender, which the
                    // latest agent payload set, possibly to -3.
                    message.genderMap = ChatConstant.CURR_AGENT_GENDER;
                    message.nickName = ChatConstant.CURR_AGENT_NAME;
                    message.Content = AppUtil.isEqual(App.mUser.language,"")? String.format("%s has left the conversation.", AppUtil.checkNull(nickNames.get(fromUser)) ?  fromUser :  nickNames.get(fromUser)):
                            (AppUtil.isEqual(App.mUser.language,"")?String.format("%s\u5df2\u7ecf\u79bb\u5f00\u4e86\u4f1a\u8bdd\u3002", AppUtil.checkNull(nickNames.get(fromUser)) ?  fromUser :  nickNames.get(fromUser)) :
                                    String.format("%s\u5df2\u7d93\u96e2\u958b\u4e86\u6703\u8a71\u3002", AppUtil.checkNull(nickNames.get(fromUser)) ?  fromUser :  nickNames.get(fromUser)));

                    if (conferenceCount == 2) {
                        GlobalManager.getInstance().setTextConferenceEnd();
                    }
                }

                if (content.equals("")) {

                    // A join increments the count. Only the step from 2 to 3 starts the text
                    // conference; further joins just count up.
                    conferenceCount ++;
                    if(conferenceCount == 3){
                        GlobalManager.getInstance().setTextConferenceStart();
                    }
                    return;
                }else if(content.equals("")){

                    message.Content = AppUtil.isEqual(App.mUser.language,"")?"You are currently in a conversation with our Customer Service Representative. Please click Return to the end the conversation and then switch to the phone operation.":
                            (AppUtil.isEqual(App.mUser.language,"")?"\u60a8\u5f53\u524d\u6b63\u5728\u4e0e\u5ba2\u670d\u4f1a\u8bdd\uff0c\u8bf7\u70b9\u51fb\u300c\u8fd4\u56de\u300d\u7ed3\u675f\u4f1a\u8bdd\uff0c\u518d\u5207\u6362\u81f3\u624b\u673a\u64cd\u4f5c\u3002":"\u60a8\u7576\u524d\u6b63\u5728\u8207\u5ba2\u670d\u6703\u8a71\uff0c\u8acb\u9ede\u64ca\u300c\u8fd4\u56de\u300d\u7d50\u675f\u6703\u8a71\uff0c\u518d\u9032\u884c\u5207\u63db\u81f3\u624b\u6a5f\u64cd\u4f5c\u3002");
                }

                if (content.equals("")) {

                    ChatConstant.QUEUE_NAME = jsonObject.optString("");

                    GlobalManager.getInstance().getStartQueueByReceiver();

                    return;
                } else if(content.equals("")){

                    // The language checks run in order, and a later match overwrites an earlier
                    // one. With none matching, the server content is kept.
                    if(AppUtil.isTraditional()){
                        content = "\u5f88\u62b1\u6b49\uff0c\u5e73\u53f0\u5347\u7d1a\u7dad\u8b77\u4e2d\uff0c\u66ab\u4e0d\u80fd\u70ba\u60a8\u63d0\u4f9b\u670d\u52d9\uff01";
                    }
                    if(AppUtil.isSimple()){
                        content = "\u5f88\u62b1\u6b49\uff0c\u5e73\u53f0\u5347\u7ea7\u7ef4\u62a4\u4e2d\uff0c\u6682\u4e0d\u80fd\u4e3a\u60a8\u63d0\u4f9b\u670d\u52a1\uff01";
                    }
                    if(AppUtil.isEnglish()){
                        content = "Sorry,\u00a0the\u00a0platform\u00a0upgrade\u00a0maintenance,\u00a0can't\u00a0provide\u00a0you\u00a0with\u00a0services!";
                    }
                    message.Content = content;
                }

                message.MsgType = "text";
            }

            // Every message that reaches this point without a type is treated as text.
            if (AppUtil.isEmpty(message.MsgType)) {
                message.MsgType = "text";
            }

            message.setMsgState(MsgState.RECEIVER_SUCCESS);

            if ("satisfaction".equals(message.MsgType)) {
                message.setType(MsgType.CHAT_ITEM_RECEIVER_TEXT);
            }
            // Robot text keeps its robot view type; any other text gets the plain receiver view.
            if ("text".equals(message.MsgType) && message.type != MsgType.CHAT_ITEM_RECEIVER_REBOOT) {
                message.setType(MsgType.CHAT_ITEM_RECEIVER_TEXT);
            }
            if ("text_answer".equals(message.MsgType)) {
                message.setType(MsgType.CHAT_ITEM_RECEIVER_TEXT_ANSWER);
            }
            // Images start in RECEIVER_NORMAL, not yet fetched. A content without http or https is
            // treated as a file-server name and turned into a download URL.
            if ("image".equals(message.MsgType)) {
                message.setType(MsgType.CHAT_ITEM_RECEIVER_IMAGE);
                message.setMsgState(MsgState.RECEIVER_NORMAL);
                if (content.contains("https://") || content.contains("http://")) {
                    message.setContent(content);
                } else {
                    message.setContent(Constant.FILESERVER + "get?filename=" + content);
                }
            }
            if ("voice".equals(message.MsgType)) {
                message.setType(MsgType.CHAT_ITEM_RECEIVER_VOICE);
                message.setMsgState(MsgState.RECEIVER_NORMAL);
                message.voicePlayState = 356;

                if (content.contains("https://") || content.contains("http://")) {
                    message.setContent(content);
                } else {
                    message.setContent(Constant.FILESERVER + "/get?filename=" + content);
                }
            }
            // Video follows the same pattern as voice: receiver-normal state, and a relative name
            // is turned into a file-server URL.
            if ("video".equals(message.MsgType)) {
                message.setType(MsgType.CHAT_ITEM_RECEIVER_VIDEO);
                message.setMsgState(MsgState.RECEIVER_NORMAL);

                if (content.contains("https://") || content.contains("http://")) {
                    message.setContent(content);
                } else {
                    message.setContent(Constant.FILESERVER + "/get?filename=" + content);
                }
            }
            if ("transaction".equals(message.MsgType)) {
                message.setType(MsgType.CHAT_ITEM_RECEIER_TRANSACTION);
                message.setMsgState(MsgState.RECEIVER_SUCCESS);
            }
            if("link".equals(message.MsgType)){
                message.setType(MsgType.CHAT_ITEM_RECEIVER_LINK);
            }
            // Document types keep the payload "filename" as the display source, while content
            // becomes the download URL.
            if ("word".equals(message.MsgType) || "excel".equals(message.MsgType) || "pdf".equals(message.MsgType) ||
                    "".equals(message.MsgType) || "txt".equals(message.MsgType) || "".equals(message.MsgType) ||
                    "".equals(message.MsgType) || "key".equals(message.MsgType) || "pages".equals(message.MsgType)
                    || "csv".equals(message.MsgType) || "numbers".equals(message.MsgType)) {
                String filename = jsonObject.optString("filename");
                message.setType(MsgType.CHAT_ITEM_RECEIVER_FILE);
                message.setMsgState(MsgState.RECEIVER_NORMAL);
                message.setSource(filename);

                if (content.contains("https://") || content.contains("http://")) {
                    message.setContent(content);
                } else {
                    message.setContent(Constant.FILESERVER + "/get?filename=" + content);
                }
            }

            // Delivery is skipped when content is null, the literal "null", or blank after
            // trimming, or when the nickname is null. Earlier state changes still apply.
            if (AppUtil.checkNull(message.Content)) {
                return;
            }
            if (AppUtil.isEqual(message.Content, "null")) {
                return;
            }
            if (TextUtils.isEmpty(message.Content.trim()) || AppUtil.checkNull(message.nickName)) {
                return;
            }

            // The one common delivery point; early returns above skip it.
            GlobalManager.getInstance().getReceiverMessageByReceiver(message);

        } catch (JSONException e) {
            // A JSON error is only printed. Global fields already changed, such as the room id,
            // are not rolled back.
            e.printStackTrace();
        }
    }

    /**
     * Sorts events first by event name, then by content. A chat release, an agent going offline,
     * or an agent-list result is the only case that changes state or the UI; the other matches do
     * nothing.
     */
    private static void handleEvent(JSONObject jsonObject,String event){

        if(AppUtil.checkNull(jsonObject)){
            return;
        }

        String content = jsonObject.optString("content");
        String partnername = jsonObject.optString("partyname");

        // Release builds a local closing message for the partner, using the stored nickname and
        // gender with fallbacks to the global values. The message is delivered first, then the
        // released callback fires, then the status resets to "normal".
        if("ChatReleased".equals(event)){

            offlineNotified = false;

            ChatMessage message = new ChatMessage();
            message.ToUserName = partnername;
            message.nickName = AppUtil.checkNull(nickNames.get(partnername)) || AppUtil.isEmpty(nickNames.get(partnername)) ? message.ToUserName : nickNames.get(partnername);

            if(AppUtil.checkNull(message.nickName) || AppUtil.isEmpty(message.nickName)){
                message.nickName = ChatConstant.AGENT_NICKNAME;
            }
            message.FromUserName = App.mUser.fromuser;
            message.MsgType = "text";
            message.genderMap = genderMaps.containsKey(partnername) ? genderMaps.get(partnername) : ChatConstant.genderMap;
            message.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;

            message.msgState = MsgState.RECEIVER_SUCCESS;
            message.CreateTime = jsonObject.optLong("createtime");
            message.reason = jsonObject.optString("reason");

            message.Content = AppUtil.isEqual(App.mUser.language, "") ? "Thank you for your support, Have a nice day, Goodbye! Click here to start another conversation." :
                    (AppUtil.isEqual(App.mUser.language,"") ? "\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u795d\u60a8\u751f\u6d3b\u6109\u5feb,\u518d\u89c1!\u70b9\u6211\u518d\u6b21\u804a\u5929\u3002" : "\u611f\u8b1d\u60a8\u7684\u652f\u6301,\u795d\u60a8\u751f\u6d3b\u6109\u5feb,\u518d\u898b!\u9ede\u6211\u518d\u6b21\u804a\u5929\u3002");

            // No server id exists for this locally built message, so the local time in
            // milliseconds serves as its MsgId.
            message.MsgId = String.valueOf(System.currentTimeMillis());

            GlobalManager.getInstance().getReceiverMessageByReceiver(message);

            GlobalManager.getInstance().getEventReleasedByReceiver();

            ChatConstant.SESSION_STATUS = "normal";

        }else if(AppUtil.isEqual(event, "ChatOffLine")){

            // With more than the baseline 2 in the conference, one agent left: the count drops, a
            // leave notice is delivered, and reaching 2 ends the text conference. This case
            // returns without ending the chat.
            if(ChatMessageHandler.conferenceCount > 2){

                ChatMessageHandler.conferenceCount --;

                ChatMessage message = new ChatMessage();
                message.ToUserName = partnername;
                message.ToUserName = AppUtil.checkNull(nickNames.get(partnername)) || AppUtil.isEmpty(nickNames.get(partnername)) ? message.ToUserName : nickNames.get(partnername);

                if(AppUtil.checkNull(message.nickName) || AppUtil.isEmpty(message.nickName)){
                    message.nickName = ChatConstant.AGENT_NICKNAME;
                }
                message.FromUserName = App.mUser.fromuser;
                message.MsgType = "text";
                message.genderMap = genderMaps.containsKey(partnername) ? genderMaps.get(partnername) : ChatConstant.genderMap;
                message.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;
                message.msgState = MsgState.RECEIVER_SUCCESS;
                // The timestamp is local time corrected by the measured server offset. For
                // example, offset 250 at local 1,000,500 gives 1,000,250.
                message.CreateTime = getResponseTime(ChatConstant.SERVICE_AND_CLIENT_TIME_DUR);

                message.Content = AppUtil.isEqual(App.mUser.language, "") ? String.format("%s has left the conversation.", AppUtil.checkNull(nickNames.get(partnername)) ?  partnername :  nickNames.get(partnername)) :
                        (AppUtil.isEqual(App.mUser.language,"") ? String.format("%s\u5df2\u7ecf\u79bb\u5f00\u4e86\u4f1a\u8bdd\u3002", AppUtil.checkNull(nickNames.get(partnername)) ?  partnername :  nickNames.get(partnername)) :
                                String.format("%s\u5df2\u7d93\u96e2\u958b\u4e86\u6703\u8a71\u3002", AppUtil.checkNull(nickNames.get(partnername)) ?  partnername :  nickNames.get(partnername)));

                message.MsgId = String.valueOf(System.currentTimeMillis());

                GlobalManager.getInstance().getReceiverMessageByReceiver(message);

                if(ChatMessageHandler.conferenceCount == 2){
                    GlobalManager.getInstance().setTextConferenceEnd();
                }
                return;
            }

            // Outside a conference only the first offline event is announced. Later ones are
            // ignored until a release, a session end or an agent connection resets the flag.
            if(offlineNotified){
                return;
            }
            offlineNotified = true;

            ChatMessage message = new ChatMessage();
            message.ToUserName = partnername;
            message.ToUserName = AppUtil.checkNull(nickNames.get(partnername)) || AppUtil.isEmpty(nickNames.get(partnername)) ? message.ToUserName : nickNames.get(partnername);

            if(AppUtil.checkNull(message.nickName) || AppUtil.isEmpty(message.nickName)){
                message.nickName = ChatConstant.AGENT_NICKNAME;
            }
            message.FromUserName = App.mUser.fromuser;
            message.MsgType = "text";
            message.genderMap = genderMaps.containsKey(partnername) ? genderMaps.get(partnername) : ChatConstant.genderMap;
            message.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;
            message.msgState = MsgState.RECEIVER_SUCCESS;
            message.CreateTime = getResponseTime(ChatConstant.SERVICE_AND_CLIENT_TIME_DUR);

            message.Content = AppUtil.isEqual(App.mUser.language, "") ? "Sorry, your online chat session is being terminated due to network or service issue. Please click \"Online Chat\" if you need any further assistance." :
                    (AppUtil.isEqual(App.mUser.language,"") ? "\u5f88\u62b1\u6b49\uff0c\u56e0\u7f51\u7edc\u6216\u670d\u52a1\u5f02\u5e38\uff0c\u5bf9\u8bdd\u5df2\u7ecf\u4e2d\u65ad\u3002\u5982\u9700\u534f\u52a9, \u60a8\u53ef\u4ee5\u518d\u6309\u300c\u5728\u7ebf\u5ba2\u670d\u300d\u5c55\u5f00\u5bf9\u8bdd\u3002" : "\u5514\u597d\u610f\u601d\uff0c\u56e0\u7db2\u7d61\u6216\u670d\u52d9\u7570\u5e38\uff0c\u5c0d\u8a71\u5df2\u7d93\u4e2d\u65b7\u3002\u5982\u9700\u5354\u52a9, \u8acb\u60a8\u518d\u6309\u300c\u5728\u7dda\u5ba2\u670d\u300d\u5c55\u958b\u5c0d\u8a71\u3002");

            message.MsgId = String.valueOf(System.currentTimeMillis());

            GlobalManager.getInstance().getReceiverMessageByReceiver(message);

            // After the notice, the whole chat ends with the reason "agent_chat_offline".
            GlobalManager.getInstance().finishChat("agent_chat_offline");

        }else if("ChatEstablished".equals(event)){

        }
        else if("".equals(content)){

        }
        else if(content.equals("")){

        }
        else if(content.equals("")){

        }
        else if(content.equals("")){

        }
        else if(content.equals("")){
            // Agent-list success and failure only forward to GlobalManager.
            GlobalManager.getInstance().getReqestAgentlistSuccessByReceiver();
        }
        else if(content.equals("")){
            GlobalManager.getInstance().getReqestAgentListFailByReceiver();
        }
    }

    /**
     * Guards against repeated offline notices; set by handleEvent and cleared by releases, session
     * ends and agent connections.
     */
    private static boolean offlineNotified = false;

    /**
     * Counts conference participants: set to 2 when an agent connects, raised by joins and lowered
     * by departures. Crossing between 2 and 3 starts or ends the text conference.
     */
    public static int conferenceCount = 0;

    /**
     * Agent id to display name, filled from agent payloads and read when building join, leave and
     * release notices. It is never cleared here, so names persist across sessions.
     */
    public static Map<String, String> nickNames = new HashMap<>();

    /**
     * Agent id to gender code, written by agent payloads and read by release and offline notices,
     * with ChatConstant.genderMap as the fallback.
     */
    public static Map<String, Integer> genderMaps = new HashMap<>();

    /**
     * Resets Constant.WS to a default chosen by environment comparisons. Both gateway lookup paths
     * call it when no usable gateway address came back.
     */
    private static void resetWsUrl(){
        if (AppUtil.isEqual("", "dev")) {
            Constant.WS = "";
        } else if (AppUtil.isEqual("", "")) {
            Constant.WS = "";
        } else if (AppUtil.isEqual("", "")) {
            Constant.WS = "";
        } else if (AppUtil.isEqual("", "product")) {
            Constant.WS = "";
        }
    }
}
