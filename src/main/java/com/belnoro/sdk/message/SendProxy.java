/*
 * Builds the JSON messages that the chat client sends over its socket, and routes outgoing chat
 * items to the right builder. Each builder fills in the fields for one kind of message and passes
 * the string to sendMessage. When the network is available and the socket is OPEN, sendMessage
 * adds the current user's profile, a server-adjusted CreateTime and a UserData object, then hands
 * the message to SocketManager. Otherwise the body is parsed into a ChatMessage and reported to
 * GlobalManager as failed. Image, video, voice and file items are uploaded through HttpFacade
 * first; UploadCallback sends their message only after the server returns a file id. The shared
 * App.mUser supplies the sender fields.
 */
package com.belnoro.sdk.message;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.R;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.HttpFacade;
import com.belnoro.sdk.http.SocketManager;
import okhttp3.Call;
import com.belnoro.sdk.task.HttpUtils;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SendProxy {

    /**
     * Called by UploadCallback after a successful upload, when Content already holds the file id
     * URI. FileName comes from the Source that handleFileMessage set to the local file name.
     * MsgType is taken as it arrived, because handleSendMessage does not set it for files.
     */
    private static void createFileMessage(ChatMessage message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("EnableVideo", "");
            jsonObject.put("Source", "");
            jsonObject.put("FileName", message.getSource());
            jsonObject.put("MsgType", message.getMsgType());
            jsonObject.put("MsgId", message.getMsgId());
            jsonObject.put("Content", message.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(jsonObject.toString());
    }

    /**
     * Called after an image upload succeeds. Content is the file id URI built in UploadCallback,
     * not the local path.
     */
    private static void createImageMessage(ChatMessage message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgId", message.MsgId);
            jsonObject.put("Content", message.Content);
            jsonObject.put("MsgType", "image");
            jsonObject.put("EnableVideo", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(jsonObject.toString());
    }

    /**
     * Public entry used for plain text and for several control messages. An empty msgId is
     * replaced with a random UUID; any other value, including a timestamp string, is used as is. A
     * null msgId is not replaced, and org.json's put with null removes the key.
     */
    public static void createTextMessage(String content, String msgType, String msgId, String EnableVideo) {
        JSONObject object = new JSONObject();
        try {
            object.put("MsgId", "".equals(msgId) ? UUID.randomUUID().toString() : msgId);
            object.put("MsgType", msgType);
            object.put("EnableVideo", EnableVideo);
            object.put("Content", content);
            // For these exact session-end texts, a UserData object is attached here. sendMessage
            // then extends that object instead of creating a new one.
            if (AppUtil.isEqual(content, "Co-browsing function has been terminated.")
                    || AppUtil.isEqual(content, "協同瀏覽功能已終止。")
                    || AppUtil.isEqual(content, "协同浏览功能已终止。")
                    || AppUtil.isEqual(content, "視頻通話已結束")
                    || AppUtil.isEqual(content, "视频通话已结束")
                    || AppUtil.isEqual(content, "Video call session end")
            ) {
                JSONObject obj = new JSONObject();
                obj.put("", "");
                object.put("UserData", obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Sent only from UploadCallback once the video upload returns a file id, so Content is the URI
     * rather than the file path.
     */
    private static void createVideoMessage(ChatMessage message) {
        JSONObject object = new JSONObject();
        try {
            object.put("MsgType", "video");
            object.put("EnableVideo", "");
            object.put("Content", message.Content);
            object.put("Format", "");
            object.put("MsgId", message.MsgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Voice counterpart of createVideoMessage, reached after the delayed upload in
     * handleVoiceMessage succeeds.
     */
    private static void createVoiceMessage(ChatMessage message) {
        JSONObject object = new JSONObject();
        try {
            object.put("Content", message.Content);
            object.put("Format", "");
            object.put("EnableVideo", "");
            object.put("MsgType", "voice");
            object.put("MsgId", message.MsgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Shifts local time by the stored client/server offset. For example, with an offset of 2000
     * and a clock of 1,000,000 ms, the result is 998,000.
     */
    private static long getCreateTimeFromSystem() {
        return System.currentTimeMillis() - ChatConstant.SERVICE_AND_CLIENT_TIME_DUR;
    }

    /**
     * Sends nothing here. UploadCallback builds and sends the image message once the upload
     * answers.
     */
    private static void handeImageMessage(final ChatMessage message) {
        HttpFacade.uploadFile(HttpFacade.FileType2.IMAGE, message.getContent(),
                new UploadCallback(message));
    }

    /**
     * The TenantId and FromUserName set here are later replaced in sendMessage with the current
     * user's values; ToUserName and MsgId are kept.
     */
    public static void handleAckMsg(String msgId, String accountId, String accountName, String tenantId) {
        JSONObject object = new JSONObject();
        try {
            object.put("", "text");
            object.put("Content", "");
            object.put("ToUserName", accountId);
            object.put("TenantId", tenantId);
            object.put("FromUserName", accountName);
            object.put("ChannelType", "appchat");
            object.put("MsgId", msgId);
            object.put("Createtime", getCreateTimeFromSystem());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Sends the content as a text message of type cobrowsesessionid, with a fresh UUID because the
     * id passed in is empty.
     */
    public static void handleAssistMessage(String content) {

        createTextMessage(content, "cobrowsesessionid", "", "");
    }

    /**
     * Does nothing unless ChatConstant.SESSION_STATUS is exactly "established", so no input status
     * goes out before a session exists. The status string itself becomes the MsgType.
     */
    public static void handleClientInputStatus(String status) {
        if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established"))
            return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("MsgType", status);
            jsonObject.put("Content", "");
            jsonObject.put("EnableVideo", "");
            jsonObject.put("CreateTime", getCreateTimeFromSystem());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(jsonObject.toString());

    }

    /**
     * Picks the upload type from the lowercased text after the last dot. For example, "Report.PDF"
     * gives "pdf" and PDF. A name without a dot has lastIndexOf -1, so the whole name is used;
     * "README" becomes "readme", matches nothing and keeps the DOC default.
     */
    private static void handleFileMessage(final ChatMessage message) {
        String filePath = message.getContent();
        File file = new File(filePath);
        String fileName = file.getName();
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        // Each later check can overwrite this default. The last matching test decides the type,
        // and unmatched extensions are uploaded as DOC.
        HttpFacade.FileType2 fileType = HttpFacade.FileType2.DOC;
        if (ext.equals("") || ext.equals(""))
            if ("".equals(ext))
                fileType = HttpFacade.FileType2.XLSX;
        if ("".equals(ext))
            fileType = HttpFacade.FileType2.XLS;
        if (ext.equals("doc") || ext.equals(""))
            if ("doc".equals(ext))
                fileType = HttpFacade.FileType2.DOC;
        if ("".equals(ext))
            fileType = HttpFacade.FileType2.DOCX;
        if (ext.equals("pdf") && "pdf".equals(ext))
            fileType = HttpFacade.FileType2.PDF;
        if (ext.equals("") || ext.equals(""))
            if ("".equals(ext))
                fileType = HttpFacade.FileType2.PPTX;
        if ("".equals(ext))
            fileType = HttpFacade.FileType2.PPT;
        if (ext.equals("txt"))
            fileType = HttpFacade.FileType2.TXT;
        if (ext.equals(""))
            fileType = HttpFacade.FileType2.RTF;
        if (ext.equals(""))
            fileType = HttpFacade.FileType2.XPS;
        if (ext.equals("key"))
            fileType = HttpFacade.FileType2.KEY;
        if (ext.equals("pages"))
            fileType = HttpFacade.FileType2.PAGE;
        if (ext.equals("csv"))
            fileType = HttpFacade.FileType2.CSV;
        if (ext.equals("numbers"))
            fileType = HttpFacade.FileType2.NUMBER;
        // Source is set to the bare file name before the upload so that createFileMessage can send
        // it as FileName. Content stays the local path until UploadCallback replaces it.
        message.setSource(fileName);
        HttpFacade.uploadFile(fileType, message.getContent(), new UploadCallback(message));
    }

    /**
     * UserStatus is set to 2 here, but sendMessage later overwrites it with App.mUser.userStatus.
     * A reason is attached as UserData only when it is neither null nor empty.
     */
    public static void handleFinishChat(String msgId, String reason) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgId", msgId);
            jsonObject.put("MsgType", "completechat");
            jsonObject.put("UserStatus", 2);
            jsonObject.put("EnableVideo", "");
            if (!AppUtil.checkNull(reason) && !AppUtil.isEmpty(reason)) {
                JSONObject json = new JSONObject();
                json.put("reason", reason);
                jsonObject.put("UserData", json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(jsonObject.toString());
    }

    /**
     * Links are sent directly without an upload. Content is forwarded exactly as the caller gave
     * it.
     */
    private static void handleLinkMessage(ChatMessage message) {
        JSONObject object = new JSONObject();
        try {
            object.put("EnableVideo", "");
            object.put("Source", "");
            object.put("FileName", message.getSource());
            object.put("MsgType", message.getMsgType());
            object.put("MsgId", message.getMsgId());
            object.put("Content", message.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendMessage(object.toString());
    }

    private static void handleLocationMessage(ChatMessage message) {

        // Returns without sending or reporting a failure when no user is loaded.
        if (App.mUser == null) return;
        JSONObject object = new JSONObject();
        try {
            object.put("MsgType", "location");
            object.put("EnableVideo", "");
            object.put("Content", message.Content);
            object.put("Format", "");
            // Latitude goes into Location_X and longitude into Location_Y. Scale is fixed at 18.
            object.put("Location_X", message.latitude);
            object.put("Location_Y", message.longitude);
            object.put("Scale", 18);
            object.put("Lable", message.label);
            object.put("MsgId", message.MsgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    public static void handleQueueUpInfo() {
        JSONObject object = new JSONObject();
        try {
            // Asks for the queue position in the queue named by ChatConstant.QUEUE_NAME, using a
            // fresh UUID as the id.
            object.put("TargetVQ", ChatConstant.QUEUE_NAME);
            object.put("Content", "");
            object.put("MsgType", "getposition");
            object.put("ClientLevel", "1");
            object.put("MsgId", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Returns the generated request id whether or not the message actually reaches the socket, so
     * callers can match a later reply against it.
     */
    public static String handleRegister() {
        UUID uuid = UUID.randomUUID();
        JSONObject object = new JSONObject();
        try {
            object.put("MsgType", "requestchat");
            object.put("MsgId", uuid.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return uuid.toString();
        }
        sendMessage(object.toString());
        return uuid.toString();
    }

    public static void handleRequestAgent(String customerCode) {
        JSONObject object = new JSONObject();
        try {
            object.put("MsgId", UUID.randomUUID().toString());
            object.put("MsgType", "text");
            object.put("EnableVideo", "");
            object.put("Content", "");
            object.put("EnableVideo", "");
            // Adds UserData as a plain string. In sendMessage, optJSONObject returns null for a
            // non-object value, so a new UserData object takes its place.
            if (customerCode != null && !TextUtils.isEmpty(customerCode))
                object.put("UserData", customerCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    public static void handleScanMessage() {
        JSONObject object = new JSONObject();
        try {
            object.put("MsgId", UUID.randomUUID().toString());
            object.put("MsgType", "scan");
            object.put("Content", "scan");
            object.put("EnableVideo", "");
            object.put("CreateTime", getCreateTimeFromSystem());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Content is always the localized sdk_zrg_content string; only the room code and MsgType vary.
     */
    public static void handleScreenRecord(String code, String type) {
        JSONObject object = new JSONObject();
        try {
            object.put("VidyoRoomId", code);
            object.put("MsgType", type);
            object.put("Content", App.getAppCtx().getString(R.string.sdk_zrg_content));
            object.put("MsgId", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Entry point for chat items serialized as JSON. The integer type selects the handler. Text
     * and link items are sent at once, while image, voice, video and file items are uploaded
     * first. Types not listed fall through and send nothing.
     */
    public static void handleSendMessage(String message) {
        ChatMessage msgBean = JSON.parseObject(message, ChatMessage.class);
        int msgType = msgBean.getType();
        switch (msgType) {
            case MsgType.CHAT_ITEM_SEND_TEXT:
                msgBean.setMsgType("text");
                handleTextMessage(msgBean);
                break;
            case MsgType.CHAT_ITEM_SEND_IMAGE:
                msgBean.setMsgType("image");
                handeImageMessage(msgBean);
                break;
            case MsgType.CHAT_ITEM_SEND_VOICE:
                msgBean.setMsgType("voice");
                handleVoiceMessage(msgBean);
                break;
            case MsgType.CHAT_ITEM_SEND_VIDEO:
                msgBean.setMsgType("video");
                handleVideoMessage(msgBean);
                break;
            case MsgType.CHAT_ITEM_SEND_LOCATION:
                msgBean.setMsgType("location");
                handleLocationMessage(msgBean);
                break;
            // No MsgType is set for files, so createFileMessage sends whatever value came in the
            // parsed JSON.
            case MsgType.CHAT_ITEM_SEND_FILE:
                handleFileMessage(msgBean);
                break;
            case MsgType.CHAT_ITEM_SEND_LINK:
                msgBean.setMsgType("link");
                handleLinkMessage(msgBean);
                break;
        }
    }

    private static void handleTextMessage(ChatMessage message) {
        // Passes the item's own MsgId through, so an empty id is replaced by a UUID in
        // createTextMessage.
        createTextMessage(message.getContent(),"text",message.getMsgId(),message.EnableVideo);
    }

    /**
     * Sends nothing directly; UploadCallback sends the video message after the upload succeeds.
     */
    private static void handleVideoMessage(final ChatMessage message) {
        HttpFacade.uploadFile(HttpFacade.FileType2.VIDEO, message.getContent(), new UploadCallback(message));
    }
    /**
     * EnableVideo is put twice, and the second put wins, so the field carries vId. ToUserName is
     * read from App.mUser.touser.
     */
    public static void handleVidyoMessage(String content, String vId) {
        JSONObject object = new JSONObject();
        try {
            object.put("MsgId", UUID.randomUUID().toString());
            object.put("MsgType", "text");
            object.put("EnableVideo", "");
            object.put("Content", content);
            object.put("EnableVideo", vId);
            object.put("ToUserName", App.mUser.touser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }
    private static void handleVoiceMessage(final ChatMessage message) {
        // The upload starts 300 ms after this call, on the shared timer executor rather than on
        // the caller's thread.
        PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                HttpFacade.uploadFile(HttpFacade.FileType2.VOICE,
                        message.getContent(), new UploadCallback(message));
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * Asks for a specific agent by id, tagging the text message with the EventKey
     * EGOONET_FIND_AGENT.
     */
    public static void requestAgentByAgentId(String aId) {
        JSONObject object = new JSONObject();
        try {
            object.put("MsgId", UUID.randomUUID().toString());
            object.put("MsgType", "text");
            object.put("EnableVideo", "");
            object.put("Content", App.getAppCtx().getString(R.string.sdk_zrg_content));
            object.put("AgentId", aId);
            object.put("EventKey", "EGOONET_FIND_AGENT");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * The CreateTime set here is recomputed and overwritten in sendMessage just before sending.
     */
    public static void requestAgentList() {
        JSONObject object = new JSONObject();
        try {
            object.put("CreateTime", getCreateTimeFromSystem());
            object.put("MsgId", UUID.randomUUID().toString());
            object.put("MsgType", "idleagents");
            object.put("EnableVideo", "");
            object.put("Content", App.getAppCtx().getString(R.string.sdk_zrg_content));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Follows requestAgentList, with MsgType endidleagents.
     */
    public static void requestAgentListFail() {
        JSONObject json = new JSONObject();
        try {
            json.put("Content", "");
            json.put("EnableVideo", "");
            json.put("CreateTime", getCreateTimeFromSystem());
            json.put("MsgType", "endidleagents");
            json.put("MsgId", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(json.toString());
    }

    public static void sendAnswerCall() {
        // Returns silently when no user is loaded, before any field is read.
        if (AppUtil.checkNull(App.mUser)) return;
        JSONObject object = new JSONObject();
        try {
            object.put("SkillGroup", App.mUser.skillGroup);
            object.put("FromUserName", App.mUser.fromuser);
            object.put("TenantId", App.mUser.tenantId);
            object.put("", App.mUser.webrtcId);
            object.put("ChannelType", App.mUser.channelType);
            object.put("MsgType", "");
            object.put("Content", "");
            object.put("ToUserName", ChatConstant.AGENT_ID);
            object.put("MsgId", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Forwards an already built JSON string unchanged. It must parse as a JSON object, because
     * sendMessage rebuilds it with org.json before enriching it.
     */
    public static void sendCobwerMsg(String code) {
        sendMessage(code);
    }

    /**
     * MsgId is the current time in milliseconds as a number, not a UUID, so two holds sent in the
     * same millisecond share an id.
     */
    public static void sendHold(String content, String holdType) {
        JSONObject object = new JSONObject();
        try {
            object.put("MsgId", System.currentTimeMillis());
            object.put("Content", content);
            object.put("MsgType", holdType);
            object.put("EnableVideo", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(object.toString());
    }

    /**
     * Carries the work-time bounds as WorkTimeBgn and WorkTimeEnd on a text message with empty
     * content.
     */
    public static void sendJudgeServiceTime(String start, String end) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("MsgType", "text");
            jsonObject.put("EnableVideo", "");
            jsonObject.put("Content", "");
            jsonObject.put("EnableVideo", "");
            jsonObject.put("WorkTimeBgn", start);
            jsonObject.put("WorkTimeEnd", end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(jsonObject.toString());
    }

    /**
     * Reads App.mUser without a null check. If loginStatus is neither "login" nor "logout",
     * content and msgType stay empty. The timestamp id is non-empty, so createTextMessage keeps
     * it.
     */
    public static void sendLoginStatus() {
        String content = "";
        String msgType = "";
        if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
            msgType = "userLogin";
            if (AppUtil.isEqual(App.mUser.language, ""))
                content = "客户已经登入";
            if (AppUtil.isEqual(App.mUser.language, ""))
                content = "The customer has logged in.";
            if (AppUtil.isEqual(App.mUser.language, ""))
                content = "客戶已經登入";
        } else if (AppUtil.isEqual(App.mUser.loginStatus, "logout")) {
            msgType = "userLogout";
            if (AppUtil.isEqual(App.mUser.language, ""))
                content = "客户已经登出";
            if (AppUtil.isEqual(App.mUser.language, ""))
                content = "The customer has logged out.";
            if (AppUtil.isEqual(App.mUser.language, ""))
                content = "客戶已經登出";
        }
        createTextMessage(content, msgType, System.currentTimeMillis() + "", "");
    }

    private static void sendMessage(String messageBody) {

        // Logs every outgoing body at error level before checking the connection.
        Logger.getInstance().error(SendProxy.class, "sendMessage:" + messageBody);
        SocketManager.ConnectionState state = SocketManager.getState();
        // Both conditions must hold. Otherwise control goes to the else branch, which reports the
        // message as failed instead of queuing it.
        if (SocketManager.isNetworkAvailable() && state == SocketManager.ConnectionState.OPEN) {
            try {
                // Inside the send branch, a missing user ends the call without sending and without
                // marking the message failed.
                if (AppUtil.checkNull(App.mUser)) return;
                JSONObject object = new JSONObject(messageBody);
                object.put("Language", App.mUser.language);
                object.put("", App.mUser.bizType);
                object.put("TenantId", App.mUser.tenantId);
                object.put("FromUserName", App.mUser.fromuser);
                object.put("ChannelType", App.mUser.channelType);
                object.put("UserStatus", App.mUser.userStatus);
                // Side effect on shared state: userName is reset on every send, to real_username
                // when logged in and to an empty string otherwise.
                App.mUser.userName = AppUtil.isEqual(App.mUser.loginStatus,
                        "login") ? App.mUser.real_username : "";
                object.put("UserName", App.mUser.userName);
                object.put("SkillGroup", App.mUser.skillGroup);
                object.put("SilentGroup", App.mUser.silentGroup);
                object.put("ClientLevel", App.mUser.clientLevel);
                object.put("CreateTime", getCreateTimeFromSystem());
                object.put("Platform", "web");
                // Keeps a UserData object already put by a builder and adds to it. A missing or
                // non-object UserData is replaced by a new object.
                JSONObject userData = object.has("UserData") ? object.optJSONObject("UserData") : null;
                if (AppUtil.checkNull(userData)) userData = new JSONObject();
                userData.put("language", App.mUser.language);
                userData.put("status", App.mUser.loginStatus);
                userData.put("functionid", App.mUser.functionId);
                userData.put("channel", App.mUser.channel);
                // A null or blank segment is stored back into App.mUser as "0", so customerLevel
                // is never blank and later sends see "0" too.
                if (AppUtil.checkNull(App.mUser.segment) ||
                        AppUtil.isEmpty(App.mUser.segment.trim())) {
                    App.mUser.segment = "0";
                }
                userData.put("customerLevel", App.mUser.segment);
                userData.put("itsnumber", App.mUser.cinNumber);
                userData.put("vbsid", AppUtil.checkNull(App.mUser.its) ? "" : App.mUser.its);
                userData.put("username", App.mUser.real_username);
                userData.put("", App.mUser.cinNumber);
                // readid repeats the message's own MsgId; an absent MsgId gives an empty string.
                userData.put("readid", object.optString("MsgId"));
                userData.put("msgreaded", false);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    userData.put("version", "");
                }
                object.put("UserData", userData);
                SocketManager.sendMessage(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The body is turned into a ChatMessage with the fastjson mapping so GlobalManager can
            // mark the matching item as failed.
            ChatMessage msgBean = JSON.parseObject(messageBody, ChatMessage.class);
            msgBean.setMsgState(MsgState.SEND_FAIL);
            GlobalManager.getInstance().getUpSendFailBySender(msgBean);
        }
    }

    /**
     * Runs the failure handling on the main executor, so this may be called from a socket or
     * worker thread. Input that parses to null is ignored.
     */
    public static void sendMessageFail(final String messageJson) {

        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ChatMessage msg = JSON.parseObject(messageJson, ChatMessage.class);
                if (msg != null) {
                    msg.setMsgState(MsgState.SEND_FAIL);
                    GlobalManager.getInstance().getUpSendFailBySender(msg);
                }
            }
        });
    }

    /**
     * Holds one ChatMessage per upload. On success it swaps the local path in Content for the
     * server URI and sends the typed message; on any failure it marks the message SEND_FAIL.
     */
    static class UploadCallback implements HttpUtils.StringCallBack {

        private ChatMessage message;

        public UploadCallback(ChatMessage message) {
            this.message = message;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            // Network-level failure: the message is marked failed, but virus is left unset, unlike
            // the server-reply failures in onSuccess.
            Logger.getInstance().error(UploadCallback.class, "", e);
            message.setMsgState(MsgState.SEND_FAIL);
            GlobalManager.getInstance().getUpSendFailBySender(message);
        }

        @Override
        public void onSuccess(Call call, String result) {

            Logger.getInstance().info(UploadCallback.class, "result:" + result);
            JSONObject json = null;
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A reply that is not valid JSON leaves json null, and the message is failed with
            // virus set to "virus", the same as a non-zero error code.
            if (AppUtil.checkNull(json)) {
                message.setMsgState(MsgState.SEND_FAIL);
                message.virus = "virus";
                GlobalManager.getInstance().getUpSendFailBySender(message);
                return;
            }
            int errCode = json.optInt("");
            if (errCode == 0) {
                String fileId = json.optString("fileId");
                String timestamp = App.mUser.stamp;
                String fromuser = App.mUser.fromuser;
                String token = App.mUser.token;
                // Builds the Content URI from fileId plus query parameters. For example, fileId
                // "f1", stamp "9", fromuser "u" and token "t" give
                // "f1&timestamp=9&fromuser=u&token=t&channelkey=appchat".
                String uri = fileId + "&timestamp="
                        + timestamp + "&fromuser=" + fromuser + "&token=" + token + "&channelkey=appchat";

                message.setContent(uri);
                // Dispatches on the original item type. A type outside these four gets its Content
                // replaced, but nothing is sent.
                int type = message.getType();
                if (type == MsgType.CHAT_ITEM_SEND_IMAGE) {
                    createImageMessage(message);
                }
                if (type == MsgType.CHAT_ITEM_SEND_VIDEO) {
                    createVideoMessage(message);
                }
                if (type == MsgType.CHAT_ITEM_SEND_VOICE) {
                    createVoiceMessage(message);
                }
                if (type == MsgType.CHAT_ITEM_SEND_FILE) {
                    createFileMessage(message);
                }
            } else {
                message.setMsgState(MsgState.SEND_FAIL);
                message.virus = "virus";
                GlobalManager.getInstance().getUpSendFailBySender(message);
            }
        }
    }
}
