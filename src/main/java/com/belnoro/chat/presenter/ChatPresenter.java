/*
 * Drives the chat screen. It builds local robot-side messages (welcome text, greeting) and passes
 * them to the view, and it stamps outgoing messages and sends them through the GlobalManager
 * singleton. It also makes network requests for common questions, history, agent requests, robot
 * ratings and rating status, and each reply callback reports to the view. Shared state comes from
 * App.mUser (language, login status, segment, channel, function id) and from ChatConstant static
 * fields; SESSION_STATUS gates several of these calls. loadCommonQuestions feeds
 * sendDefaultGreeting and then showReplaceText, in that order.
 */
package com.belnoro.chat.presenter;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.belnoro.chat.common.ConstConfig;
import com.belnoro.chat.ui.activity.EvaluateActivity;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgType;
import com.belnoro.sdk.message.MsgState;
import com.belnoro.sdk.listener.NetworkCallback;
import okhttp3.Call;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已解决问题
 */
public class ChatPresenter extends ResolvedChatPresenter {

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void onMessageSent(ChatMessage message) {

    }


    // 默认问候语
    private void sendDefaultGreeting(Map<String, String> data) {
        // Builds a message that looks incoming: type CHAT_ITEM_RECEIVER_TEXT makes the view render
        // it as received, and the nickname copies the recipient name set here.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.ToUserName = "Aria";
        chatMessage.genderMap = 3;

        // The first text is the fallback. Language 'cn' or 'en' replaces it, and any other
        // language value keeps it.
        String defaultGreeting = "您好，歡迎使用北風金融在線客服，很高興為你服務.";
        if (AppUtil.isEqual(App.mUser.language, "cn")) {
            defaultGreeting = "您好，欢迎使用北风金融在线客服，很高兴为你服务.";
        } else if (AppUtil.isEqual(App.mUser.language, "en")) {
            defaultGreeting = "Hello, welcome to Northwind Financial online customer service. Glad to serve you.";
        }
        // A 'greeting' key in data wins over the language default; loadCommonQuestions only calls
        // this with a non-empty greeting under that key.
        chatMessage.Content = data.containsKey("greeting")
                ? data.get("greeting") : defaultGreeting;
        // The id is the current millisecond time, so two messages built in the same millisecond
        // get the same id.
        chatMessage.MsgId = String.valueOf(System.currentTimeMillis());
        chatMessage.MsgType = "text";
        chatMessage.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;
        chatMessage.CreateTime = System.currentTimeMillis();
        chatMessage.nickName = chatMessage.ToUserName;
        getView().appendMessage(chatMessage);
        Logger.getInstance().info(ChatPresenter.class, "content:" + chatMessage.Content);
    }

    /**
     * Gives the view the question-to-submit-value JSON built in loadCommonQuestions as a robot
     * tip, and logs it.
     */
    private void showReplaceText(String linksMap) {
        getView().appendRobotTip(linksMap);
        Logger.getInstance().info(ChatPresenter.class, "replace:" + linksMap);
    }

    // 开启评价
    public void openEvaluate(Context context) {
        // Returns with no action when AppUtil.checkNull reports the context missing, so
        // EvaluateActivity is only started with a context.
        if (AppUtil.checkNull(context)) {
            return;
        }
        EvaluateActivity.start(context);
    }

    // 发送和接收信息
    public void sendMessage(ChatMessage chatMessage) {
        // Creation time is local time minus the constant ChatConstant.SERVICE_AND_CLIENT_TIME_DUR.
        chatMessage.setCreateTime(System.currentTimeMillis()
                - ChatConstant.SERVICE_AND_CLIENT_TIME_DUR);
        // For file messages the content holds the local path. It is read here, before any field
        // changes, and is later used for the file name and extension.
        String filePath = chatMessage.getContent();
        chatMessage.setFromUserName(App.mUser.fromuser);
        chatMessage.setMsgState(MsgState.SEND_ING);
        // Each call sets SEND_ING and a fresh random UUID, so sending the same object again
        // replaces its id.
        chatMessage.setMsgId(UUID.randomUUID().toString());
        if (chatMessage.getType() == MsgType.CHAT_ITEM_SEND_FILE) {
            chatMessage.setSource(FileUtils.getFileName(filePath));
            // The extension is lowercased: 'Report.PDF' gives 'pdf' and MsgType 'pdf'. An unlisted
            // extension such as 'zip' leaves fileStyle empty, so the message type becomes ''.
            String ext = FileUtils.getFileExtension(filePath).toLowerCase();
            String fileStyle = "";
            // These are separate ifs rather than else-ifs. Each extension matches at most one
            // test, so the outcome is the same either way.
            if (ext.equals("xlsx") || ext.equals("xls")) {
                fileStyle = "excel";
            }
            if (ext.equals("doc") || ext.equals("docx")) {
                fileStyle = "word";
            }
            if (ext.equals("pdf")) {
                fileStyle = "pdf";
            }
            if (ext.equals("pptx") || ext.equals("ppt")) {
                fileStyle = "ppt";
            }
            if (ext.equals("txt")) {
                fileStyle = "txt";
            }
            if (ext.equals("rtf")) {
                fileStyle = "rtf";
            }
            if (ext.equals("xps")) {
                fileStyle = "xps";
            }
            if (ext.equals("key")) {
                fileStyle = "key";
            }
            if (ext.equals("pages")) {
                fileStyle = "pages";
            }
            if (ext.equals("csv")) {
                fileStyle = "csv";
            }
            if (ext.equals("numbers")) {
                fileStyle = "numbers";
            }
            chatMessage.setMsgType(fileStyle);
        }
        // 连接中断
        if (!ChatConstant.SESSION_STATUS.equals("established")
                && GlobalManager.getInstance().getSocketState() == 0) {
            // Sets readStatus 1 only when the session is not 'established' and the socket state is
            // 0 at the same time. The message is still shown and sent afterwards.
            chatMessage.readStatus = 1;
        }
        // The view shows the message before the send call, so it appears in SEND_ING state
        // whatever the send does. fastjson serializes the whole object.
        getView().onChatMessage(chatMessage);
        GlobalManager.getInstance().sendMessage(JSON.toJSONString(chatMessage));
    }

    // 问候语
    public void loadCommonQuestions(String functionId) {
        // Runs only when SESSION_STATUS is 'normal'; in any other state it returns without a
        // request.
        if (!ChatConstant.SESSION_STATUS.equals("normal")) {
            return;
        }
        // The argument only gates the call; the request below sends App.mUser.functionId.
        if (AppUtil.checkNull(functionId)) {
            return;
        }
        // Logged-in users in segments '1' or '2' need Constant.WM_HAS_ROBOT, and segment '4' needs
        // Constant.ENRICH_HAS_ROBOT. Logged-out users and other segments always go on.
        if (AppUtil.isEqual("login", App.mUser.loginStatus)) {
            if ((AppUtil.isEqual(App.mUser.segment, "1") || AppUtil.isEqual(App.mUser.segment, "2")) && !Constant.WM_HAS_ROBOT) {
                return;
            } else if (AppUtil.isEqual(App.mUser.segment, "4") && !Constant.ENRICH_HAS_ROBOT) {
                return;
            }
        }
        GlobalManager.getInstance().getCommonQuestions(App.mUser.functionId
                , new NetworkCallback.StringRespBack() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.getInstance().error(ChatPresenter.class,
                                "getCommonQuestions", e);
                    }

                    @Override
                    public void onSuccess(Call call, String response) {
                        // The reply can arrive after the view is detached; in that case it is
                        // dropped.
                        if (getView() == null) return;
                        Logger.getInstance().info(ChatPresenter.class,
                                "getCommonQuestions:" + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Both keys must be present and both values non-empty, otherwise
                            // nothing is shown.
                            if (jsonObject.has("commonQuestion")
                                    && jsonObject.has("greeting")) {
                                String commonQuestions = jsonObject
                                        .optString("commonQuestion");
                                String greeting = jsonObject.optString("greeting");

                                if (AppUtil.checkNull(commonQuestions)
                                        || AppUtil.isEmpty(commonQuestions)) {
                                    return;
                                }
                                if (AppUtil.checkNull(greeting)
                                        || AppUtil.isEmpty(greeting)) {
                                    return;
                                }

                                // Example: 'x submit="q1"]Open account[/link]' gives the piece 'x
                                // submit="q1"]Open account'. Splitting on ']' gives 'x
                                // submit="q1"' and 'Open account'. Splitting the first part on
                                // 'submit="' leaves 'q1"', and dropping its last character gives
                                // 'q1', so the map gets Open account -> q1.
                                String[] hotQuestions = commonQuestions.split("\\[/link]");
                                // LinkedHashMap keeps the questions in server order in the JSON. A
                                // repeated question text keeps its first position but takes the
                                // last value.
                                Map<String, String> linksMap = new LinkedHashMap<>();
                                for (String hotQuestion : hotQuestions) {
                                    if (!hotQuestion.contains("]")) {
                                        continue;
                                    }
                                    String[] links = hotQuestion.split("]");
                                    // Pieces with two or more ']' are skipped. A piece ending in
                                    // ']' is skipped too, because split drops trailing empty
                                    // strings and leaves length 1.
                                    if (links.length != 2) {
                                        continue;
                                    }
                                    for (String link : links) {
                                        if (!link.contains("submit=")) {
                                            continue;
                                        }
                                        String[] elements = link.split("submit=\"");
                                        if (elements.length < 2) {
                                            continue;
                                        }
                                        linksMap.put(links[1],
                                                elements[1].substring(0, elements[1].length() - 1));
                                    }
                                }

                                String linkJson = JSON.toJSONString(linksMap);

                                // 'hot' is stored next to the greeting, but sendDefaultGreeting
                                // reads only 'greeting'.
                                Map<String, String> info = new HashMap<>();
                                info.put("hot", commonQuestions); // 常见问题
                                info.put("greeting", greeting); // 问候语
                                // The greeting is appended before the question tips, so it sits
                                // above them in the view.
                                sendDefaultGreeting(info);
                                showReplaceText(linkJson);
                            }
                        } catch (JSONException e) {
                            // A malformed body is only printed; the view gets nothing.
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Passes the robot rating fields unchanged to postRebootEvaluate. Success and failure are only
     * logged, and the view is not touched.
     */
    public void submitRebootEvaluate(String cinNumber, String tenant_id,
                                     String agent_id, String sessionNumber,
                                     String reboot_real_name,
                                     String reboot_req_serialnumber, String scoreCount) {
        GlobalManager.getInstance().postRebootEvaluate(cinNumber, tenant_id, agent_id, sessionNumber,
                reboot_real_name, reboot_req_serialnumber, scoreCount,
                new NetworkCallback.StringRespBack() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.getInstance().error(ChatPresenter.class,
                                "postRebootEvaluate Failure", e);
                    }

                    @Override
                    public void onSuccess(Call call, String response) {
                        Logger.getInstance().info(ChatPresenter.class,
                                "postRebootEvaluate Success:" + response);
                    }
                });
    }

    /**
     * Sends the message unchanged. Unlike sendMessage, it sets no time, id or state and shows
     * nothing in the view.
     */
    public void transmitMessage(ChatMessage chatMessage) {
        GlobalManager.getInstance().sendMessage(JSON.toJSONString(chatMessage));
    }

    // 人工连接
    public void requestAgent(String cause) {
        // Asks for an agent only in the 'normal' session state; otherwise the cause is dropped
        // with no feedback.
        if (AppUtil.isEqual("normal", ChatConstant.SESSION_STATUS)) {
            GlobalManager.getInstance().requestAgent(cause);
        }
    }

    // 历史数据
    public void loadHistoryMessages() {
        GlobalManager.getInstance().getHistoryMessageFromNet(new NetworkCallback.MessageCallback() {

            @Override
            public void onFailure() {
                if (getView() == null) return;
                getView().showLoadError(ConstConfig.CODE_REQUEST_FAIL);
            }

            @Override
            public void onSuccess(List<ChatMessage> messages) {
                if (getView() == null) return;
                // The static REFRESH_CURRENT_LOAD_PAGE goes up only when a page has data. An empty
                // list reports CODE_REQUEST_NO_MORE_DATA, a failure reports CODE_REQUEST_FAIL, and
                // both leave the counter unchanged.
                if (messages.size() == 0) {
                    getView().showLoadError(ConstConfig.CODE_REQUEST_NO_MORE_DATA);
                } else {
                    getView().showHistoryMessages(messages, 0);
                    ChatConstant.REFRESH_CURRENT_LOAD_PAGE++;
                }
            }
        });
    }

    public void sendWelcomeMessage() {
        // Logged-out users get the plain greeting. For logged-in users, the login greeting is used
        // as a format string filled with real_username.
        String greeting = DateFormatUtils.getGreetingByLogout();

        if (AppUtil.isEqual(App.mUser.loginStatus, "login")) {
            greeting = String.format(DateFormatUtils.getGreetingByLogin(),
                    App.mUser.real_username);
        }

        // Built like the message in sendDefaultGreeting, but it goes to onChatMessage instead of
        // appendMessage, and its creation time has no clock offset.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.ToUserName = "Aria";
        chatMessage.genderMap = 3;
        chatMessage.CreateTime = System.currentTimeMillis();
        chatMessage.Content = greeting;
        chatMessage.MsgId = String.valueOf(System.currentTimeMillis());
        chatMessage.MsgType = "text";
        chatMessage.type = MsgType.CHAT_ITEM_RECEIVER_TEXT;
        chatMessage.nickName = chatMessage.ToUserName;
        getView().onChatMessage(chatMessage);
    }

    public void autoRequestAgent() {
        // Only in the 'normal' session state; after that, the user's channel picks the path.
        if (!ChatConstant.SESSION_STATUS.equals("normal")) {
            return;
        }
        if ("BOCPAY".equals(App.mUser.channel)
                || "MORTGAGE".equals(App.mUser.channel)
                || AppUtil.isEqual("BOCPAY", App.mUser.channel)) {
            // socket not connected yet or function id in the list: request after a short delay
            if (!GlobalManager.getInstance().isSocketConnect()
                    || ChatConstant.sFunctionId124Client
                    .contains(App.mUser.functionId)) {
                // The delayed request runs on the timer pool thread after 500 ms. It is not
                // cancelled if the screen closes in the meantime.
                PoolThreads.getTimerSchedues().schedule(new Runnable() {
                    @Override
                    public void run() {
                        GlobalManager.getInstance().requestAgent("");
                    }
                }, 500, TimeUnit.MILLISECONDS);

            } else {
                GlobalManager.getInstance().requestAgent("");
            }
        } else if ("BRILALIX".equals(App.mUser.channel)
                && "login".equals(App.mUser.loginStatus)
                && (AppUtil.isEqual(App.mUser.segment, "1") || AppUtil
                .isEqual(App.mUser.segment, "2"))) {
            // 'BRILALIX' requests an agent only for logged-in users in segment '1' or '2'. 'GMB'
            // requests one for any user. Other channels do nothing.
            GlobalManager.getInstance().requestAgent("");

        } else if (AppUtil.isEqual(App.mUser.channel, "GMB")) {

            GlobalManager.getInstance().requestAgent("");
        }
    }


    public void checkEvaluateStatus() {
        // Decides how to leave the chat from the rating status fetched for App.mUser.cinNumber; a
        // failure is logged and no view method runs.
        GlobalManager.getInstance().getEvaluateStatus(App.mUser.cinNumber, new NetworkCallback.StringRespBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(ChatPresenter.class, "getClientVoiceStatus:", e);
                if (AppUtil.checkNull(getView())) {
                    return;
                }
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onSuccess(Call call, String response) {
                if (AppUtil.checkNull(getView())) {
                    return;
                }
                Logger.getInstance().error(ChatPresenter.class, "getClientVoiceStatus\nonSuccess:" + response);
                // A null or empty body, or one not wrapped in braces, ends the callback with no
                // view call.
                if (AppUtil.checkNull(response) || AppUtil.isEmpty(response)) {
                    return;
                }
                if (response.startsWith("{") && response.endsWith("}")) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int retCode = obj.optInt("retCode");
                        // With retCode 1 and data.vocStatus 'true' the view calls exitChat, and
                        // with retCode 1 and any other vocStatus it calls closeActivity. Missing
                        // data, any other retCode (a missing one reads as 0) and bad JSON all call
                        // exitChat. Example: {"retCode":1,"data":{"vocStatus":"false"}} closes the
                        // activity.
                        if (1 == retCode) {
                            JSONObject data = obj.optJSONObject("data");
                            if (AppUtil.checkNull(data)) {
                                getView().exitChat();
                                return;
                            }
                            String vocStatus = data.optString("vocStatus");// 是否开启评价(true开启 false关闭)
                            if (!AppUtil.isEqual(vocStatus, "true")) {// 是否开启评价
                                getView().closeActivity();
                                return;
                            }

                            getView().exitChat();
                            return;
                        }

                        getView().exitChat();

                    } catch (JSONException e) {
                        Logger.getInstance().error(ChatPresenter.class, "解析json失败", e);
                        getView().exitChat();
                    }
                }
            }
        });
    }


}
