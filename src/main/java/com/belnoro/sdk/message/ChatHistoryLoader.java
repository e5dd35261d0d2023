/*
 * Fetches the current user's chat history from the server, turns each history entry into a
 * ChatMessage, and hands the list to a MessageCallback on the main thread. The HTTP callback
 * parses the response with parseHistory, and parseMessage builds each message. isSkippable filters
 * entries out. Entries are then split by sender: asOwnMessage handles the user's own messages, and
 * applyEventText rewrites other parties' event messages into localized hint text. Every response
 * path ends in exactly one deliver call, and an empty list is delivered when the response has
 * nothing usable; a network failure calls onFailure instead.
 */
package com.belnoro.sdk.message;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.R;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.ChatApi;
import com.belnoro.sdk.listener.NetworkCallback;
import okhttp3.Call;
import com.belnoro.sdk.task.HttpUtils;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.PoolThreads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChatHistoryLoader {

    /**
     * Uses the tenant and user ids from App.mUser, so the user must be set before calling. Results
     * arrive asynchronously through callback, always posted to the main thread.
     */
    public static void loadHistory(NetworkCallback.MessageCallback callback) {
        ChatApi.getVisitSummary(App.mUser.tenantId, App.mUser.fromuser, ChatConstant.REFRESH_CURRENT_LOAD_PAGE, new HttpUtils.StringCallBack() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Runs onFailure directly when already on the main thread, and otherwise posts it
                // through the main executor, matching how deliver treats success.
                if (AppUtil.isMainThread()) {
                    callback.onFailure();
                } else {
                    PoolThreads.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Call call, String json) {

                // A new list is built for each response, so nothing carries over between loads.
                List<ChatMessage> historyMsgList = new ArrayList<>();
                JSONObject jsonObject = JSON.parseObject(json);

                // A null return means parseHistory has already delivered the empty list, so
                // returning here avoids a second onSuccess.
                JSONArray jsonArray = parseHistory(callback, historyMsgList, jsonObject);
                if (jsonArray == null) return;

                // 取出单条数据
                for (int i = 0; i < jsonArray.size(); i++) {

                    JSONObject item = jsonArray.getJSONObject(i);

                    final String fromUser = item.getString("fromuser");
                    final String toUser = item.getString("touser");

                    final ChatMessage message = parseMessage(item);

                    if (isSkippable(message)) continue;

                    // An entry sent by the current user is treated as its own message; any other
                    // sender is treated as the remote party.
                    if (TextUtils.equals(fromUser, App.mUser.fromuser)) {

                        message.FromUserName = fromUser;
                        historyMsgList.add(asOwnMessage(message));

                    } else {

                        // The remote sender goes into ToUserName because applyEventText uses that
                        // field as the name shown in hint text.
                        message.ToUserName = fromUser;
                        historyMsgList.add(applyEventText(message));

                    }
                }
                deliver(callback, historyMsgList);
            }
        });
    }

    /**
     * Checks the response in three stages: the status code must be 1, data must be present, and
     * chatHistories must be non-empty. On the first failed stage it delivers the still-empty list
     * and returns null, and otherwise it returns the array.
     */
    private static JSONArray parseHistory(NetworkCallback.MessageCallback callback, List<ChatMessage> historyMsgList, JSONObject jsonObject) {
        int code = jsonObject.getInteger("");
        if (code != 1) {
            deliver(callback, historyMsgList);
            return null;
        }
        JSONObject data = jsonObject.getJSONObject("data");

        if (AppUtil.checkNull(data)) {
            deliver(callback, historyMsgList);
            return null;
        }

        JSONArray jsonArray = data.getJSONArray("chatHistories");

        if (AppUtil.checkNull(jsonArray)
                || jsonArray.size() == 0) {
            deliver(callback, historyMsgList);
            return null;
        }
        return jsonArray;
    }

    /**
     * Copies the entry's fields into a new message. MsgId is a fresh random UUID, so the same
     * history entry gets a different id on each load.
     */
    private static ChatMessage parseMessage(JSONObject item) {
        ChatMessage message = new ChatMessage();

        message.Content = item.getString("content");
        message.CreateTime = DateFormatUtils.getTimeFromStr(item.getString("createtime"));
        message.MsgType = item.getString("");
        message.SessionId = item.getString("sessionid");
        message.ChannelType = item.getString("channeltype");
        message.MsgId = UUID.randomUUID().toString();

        return message;
    }

    /**
     * Invokes onSuccess on the main thread, either directly or through the main executor when
     * called from a background thread.
     */
    private static void deliver(final NetworkCallback.MessageCallback callback, final List<ChatMessage> historyMsgList) {

        if (!AppUtil.isMainThread()) {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(historyMsgList);
                }
            });
        } else {
            callback.onSuccess(historyMsgList);
        }
    }

    /**
     * Returns true for entries that must not appear in the history list, such as acknowledgement
     * events.
     */
    private static boolean isSkippable(ChatMessage message) {
        if (message.Content.contains("EventACK")) return true;
        if (message.Content.contains("")) return true;
        if (message.Content.equals("")) return true;
        if (message.Content.equals("")) return true;
        if (message.Content.equals("")) return true;
        if (message.Content.equals("")) return true;
        if (message.Content.equals("")) return true;

        return false;
    }

    /**
     * Sets the message type, then replaces event text with a localized hint. The checks are
     * independent ifs using substring matches, so when several match, the last one run decides the
     * content. For example, content containing "EventPartyLeft" from sender "alice" becomes the
     * leave hint formatted with "alice".
     */
    private static ChatMessage applyEventText(ChatMessage message) {

        assignType(message);

        // Falls back to the system display name so the formatted hints below never get an empty
        // name.
        if (AppUtil.isEmpty(message.ToUserName)) {
            message.ToUserName = App.getAppCtx().getString(R.string.sdk_system_name_msg);
        }

        if (message.Content.contains("Established")) {
            message.setContent(String.format(App.getAppCtx().getString(R.string.sdk_event_establish_hint), message.ToUserName));
        }
        if (message.Content.contains("EventReleased")) {
            message.setContent(App.getAppCtx().getString(R.string.sdk_session_end_hint));
        }
        if (message.Content.contains("EventPartyLeft")) {
            message.setContent(String.format(App.getAppCtx().getString(R.string.sdk_agent_leave_session_hint), message.ToUserName));
        }
        if (message.Content.contains("EventPartyAdded")) {
            message.setContent(String.format(App.getAppCtx().getString(R.string.sdk_agent_add_session_hint), message.ToUserName));
        }
        if (message.Content.contains("EventPartyRemoved")) {
            message.setContent(String.format(App.getAppCtx().getString(R.string.sdk_agent_leave_session_hint), message.ToUserName));
        }
        if (message.Content.contains("EventAlreadyHasSession")) {
            message.setContent(App.getAppCtx().getString(R.string.sdk_switch_phone_from_web));
        }

        return message;
    }

    /**
     * Own messages get only the type assignment; their content is left as sent.
     */
    private static ChatMessage asOwnMessage(ChatMessage message) {
        assignType(message);

        return message;
    }

    /**
     * Maps MsgType to a display type: "text" gives CHAT_ITEM_SEND_TEXT, and each other listed type
     * gives CHAT_ITEM_SEND_FILE. A type that matches none of these leaves message.type unchanged.
     */
    private static void assignType(ChatMessage message) {

        String msgType = message.MsgType;

        if(msgType.equals("text")) {
            message.type = MsgType.CHAT_ITEM_SEND_TEXT;
        }

        if (msgType.equals("excel")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("pdf")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("txt")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("word")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("key")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("pages")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("csv")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("numbers")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("video")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("voice")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("image")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (msgType.equals("link")) {
            message.type = MsgType.CHAT_ITEM_SEND_FILE;
        }
    }
}
