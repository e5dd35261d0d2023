/*
 * Static helpers that build REST and file-server URLs from Constant.RESTFULLAPI or
 * Constant.FILESERVER, add the user's fields from App.mUser, and pass each request to HttpUtils
 * along with a callback. Every method that sends a request does this except fetchStream, which
 * executes its call synchronously and returns the body stream itself. Some loaders deliver nothing
 * to callers. Instead they write the parsed result into static Constant fields, such as the two
 * timeout values and the comma-joined white-page lists, which other code reads later. Methods that
 * read App.mUser need it populated before they are called.
 */
package com.belnoro.sdk.http;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.entiy.WhitePageIdBean;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.belnoro.sdk.task.HttpUtils;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.Logger;
import com.lc.webrtcsdk.VideoConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatApi {

    /**
     * 获取聊天超时时间
     */
    public static void loadClientTimeouts() {
        // Reads tenant authority parameters; the reply is expected as info.data, an array of rows
        // that each carry codeKey and codeValue.
        HttpUrl.Builder builder = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/tenant/authorityparam/dataextrat/")
                .newBuilder();
        String url = builder
                .build()
                .toString();
        // Callers get no notification; the only effects are the log lines and the two Constant
        // timeout fields.
        HttpUtils.getString(url, ChatConstant.PARAMS, null, new HttpUtils.StringCallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(ChatApi.class, "Get Client Parmas", e);
            }

            @Override
            public void onSuccess(Call call, String response) {
                Logger.getInstance().info(ChatApi.class, "Parmas:" + response);
                try {
                    JSONObject root = new JSONObject(response);
                    // A missing info or data key, or a data array flagged by AppUtil.checkNull,
                    // leaves both timeouts unchanged.
                    if (root.has("info")) {
                        JSONObject object = root.optJSONObject("info");
                        if (object.has("data")) {
                            JSONArray jsonArray = object.optJSONArray("data");
                            if (AppUtil.checkNull(jsonArray)) {
                                return;
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                int id = jsonObject.optInt("id");
                                String codeKey = jsonObject.optString("codeKey");
                                String codeValue = jsonObject.optString("codeValue");
                                String category = jsonObject.optString("category");
                                // An empty codeValue makes each timeout fall back to the other's
                                // current value, so the result depends on row order: a notify row
                                // of 180 followed by an empty close row sets the close time to 180
                                // as well.
                                if (AppUtil.isEqual("CLIENT_ROBOT_DEFAULT_TIMEOUT_CLOSE_TIME", codeKey)) {
                                    Constant.TIPS_TIME_FOURE_MINUTES = AppUtil.isEmpty(codeValue) ? Constant.TIPS_TIME_THREE_MINUTES : Integer.parseInt(codeValue);
                                }
                                if (AppUtil.isEqual("CLIENT_ROBOT_DEFAULT_TIMEOUT_NOTIFY_TIME", codeKey)) {
                                    Constant.TIPS_TIME_THREE_MINUTES = AppUtil.isEmpty(codeValue) ? Constant.TIPS_TIME_FOURE_MINUTES : Integer.parseInt(codeValue);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Rows applied before a parse error keep their new values; later rows are not
                    // read.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 获取聊天附件
     *
     * @param chatMessage
     * @param streamCallBack
     */
    public static void fetchChatFile(ChatMessage chatMessage, HttpUtils.StreamCallBack streamCallBack) {
        String url = "";
        // Content already starting with http is fetched as a full URL; anything else is treated as
        // a file name on the file server.
        if (chatMessage.Content.startsWith("http") || chatMessage.Content.startsWith("https")) {
            url = chatMessage.Content;
        } else {
            // File-server downloads authenticate with stamp, token and fromuser from App.mUser,
            // each percent-encoded by addQueryParameter.
            HttpUrl.Builder builder = HttpUrl.parse(Constant.FILESERVER + "get").newBuilder();
            builder.addQueryParameter("filename", chatMessage.getContent());
            builder.addQueryParameter("filechannel", "appchat");
            builder.addQueryParameter("timestamp", App.mUser.stamp);
            builder.addQueryParameter("token", App.mUser.token);
            builder.addQueryParameter("fromuser", App.mUser.fromuser);
            builder.addQueryParameter("channelKey", "appchat");
            url = builder
                    .build()
                    .toString();
        }
        // Both extra argument slots are null, so only the URL goes out; the stream or the error is
        // delivered to streamCallBack.
        HttpUtils.getStream(url, null, null, streamCallBack);
    }

    /**
     * 上传聊天附件
     *
     * @param fileType
     * @param filePath
     * @param stringCallBack
     */
    public static void uploadFile(HttpFacade.FileType2 fileType, String filePath, HttpUtils.StringCallBack stringCallBack) {
        // The FileType2 extension becomes the filetype parameter, so PDF sends filetype=pdf;
        // HttpUtils.uploadFile sends the file found at filePath.
        HttpUrl.Builder builder = HttpUrl.parse(Constant.FILESERVER + "put").newBuilder();
        builder.addQueryParameter("filetype", fileType.getType());
        builder.addQueryParameter("filechannel", "appchat");
        builder.addQueryParameter("fromuser", App.mUser.fromuser);
        builder.addQueryParameter("channelkey", "appchat");
        builder.addQueryParameter("token", App.mUser.token);
        builder.addQueryParameter("timestamp", App.mUser.stamp);
        HttpUtils.uploadFile(builder.build().toString(), filePath, null, stringCallBack);
    }

    /**
     * 获取机器人常见问题
     *
     * @param callBack
     * @param question
     */
    public static void getCommonQuestion(final HttpUtils.StringCallBack callBack, String question) {
        // Returns without ever calling callBack when AppUtil.checkNull flags the question, so the
        // caller gets no reply in that case.
        if (AppUtil.checkNull(question)) {
            return;
        }
        HttpUrl.Builder httpUrl = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/robot/web/commonQuestion").newBuilder();
        httpUrl.addQueryParameter("tenantid", "boc");
        httpUrl.addQueryParameter("sessionid", "");
        // Logged-in users are identified by fromuser; everyone else is sent as NA.
        httpUrl.addQueryParameter("userid", AppUtil.isEqual(App.mUser.loginStatus, "login") ? App.mUser.fromuser : "NA");
        httpUrl.addQueryParameter("platform", "web");
        httpUrl.addQueryParameter("channelType", "appchat");
        httpUrl.addQueryParameter("question", question);
        httpUrl.addQueryParameter("language", App.mUser.language);
        httpUrl.addQueryParameter("channel", App.mUser.channel);
        // (Map) null picks the Map form of HttpUtils.getString. A bare null would match both it and
        // the String-body overload, which does not compile.
        HttpUtils.getString(httpUrl.build().toString(), (Map) null, (Map) null, callBack);
    }

    /**
     * 上传共同浏览记录
     */
    public static void uploadCobrowHistory(final String pageId) {
        try {
            // Any failure while building or sending, including a null channel or pageId, is caught
            // below and only logged.
            JSONObject paramParent = new JSONObject();
            paramParent.put("sessionId", ChatConstant.ROOM_ID);
            paramParent.put("channel", App.mUser.channel);
            // GMB channels carry the page as functionId. Other channels carry it as pageId, except
            // the ocsappchat marker, which fills both fields. For example, channel X with pageId
            // home sends an empty functionId and pageId home.
            if (App.mUser.channel.equals("GMB")) {
                paramParent.put("functionId", pageId);
                paramParent.put("pageId", "");
            } else {
                if (!pageId.equals("ocsappchat")) {
                    paramParent.put("functionId", "");
                    paramParent.put("pageId", pageId);
                } else {
                    paramParent.put("functionId", "ocsappchat");
                    paramParent.put("pageId", "ocsappchat");
                }
            }
            // desc carries the 暂停 text only while VideoConfig.cobrower_status equals 4; otherwise
            // it is empty.
            paramParent.put("desc", VideoConfig.cobrower_status == 4 ? "暂停" : "");
            paramParent.put("key1", "");
            paramParent.put("key2", "");
            HttpUrl.Builder builder = HttpUrl.parse(Constant.RESTFULLAPI + "edp/edp/cobrowsinghistory/insert").newBuilder();
            Logger.getInstance().error(ChatApi.class, "uploadCobrowHistory:" + builder.toString());
            Logger.getInstance().error(ChatApi.class, "uploadCobrowHistory:" + paramParent.toString());
            // The outcome is only logged, and at error level even on success.
            HttpUtils.postJson(builder.toString(), paramParent.toString(), null, new HttpUtils.StringCallBack() {
                @Override
                public void onFailure(Call call, IOException e) {

                    Logger.getInstance().error(ChatApi.class, "uploadCobrowHistory:" + e.getMessage());
                }

                @Override
                public void onSuccess(Call call, String response) {

                    Logger.getInstance().error(ChatApi.class, "uploadCobrowHistory:" + response);
                }
            });
        } catch (Exception e) {
            Logger.getInstance().error(ChatApi.class, "uploadCobrowHistory:" + e.getMessage());
        }
    }


    /**
     * 机器人接待结束上报
     *
     * @param itsNumber
     */
    public static void postRobotUsage(String itsNumber, int robotFlag) {
        HttpUrl.Builder builder = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/customer/robotUsage").newBuilder();
        // A JSONException while filling the body is printed, and the request is still posted with
        // whatever fields were set.
        JSONObject paramParent = new JSONObject();
        try {
            paramParent.put("itsNumber", itsNumber);
            paramParent.put("robotFlag", robotFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The server reply is only logged; the caller is told nothing.
        HttpUtils.postJson(builder.build().toString(), paramParent.toString(), null, new HttpUtils.StringCallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(ChatApi.class, "postRobotUsage", e);
            }

            @Override
            public void onSuccess(Call call, String response) {
                Logger.getInstance().info(ChatApi.class, "postRobotUsage:" + response);
            }
        });
    }

    /**
     * 获取协议是否需要更新
     *
     * @param itsNumber
     */
    public static void getAgreementUsage(String itsNumber, final HttpUtils.StringCallBack stringCallBack) {
        // Same path as postUpdateProtocol, but read with GET and itsNumber in the query string;
        // the reply goes to stringCallBack.
        HttpUrl.Builder builder = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/customer/agreementUsage").newBuilder();
        builder.addQueryParameter("itsNumber", itsNumber);
        HttpUrl httpUrl = builder.build();
        Log.e("HttpClient", "build:" +
                httpUrl.toString());
        HttpUtils.getString(httpUrl.toString(), (Map) null, (Map) null, stringCallBack);
    }

    /**
     * 更新协议
     *
     * @param itsNumber
     * @param agreementVersion
     * @param agreementFlag
     */
    public static void postUpdateProtocol(String itsNumber, String agreementVersion, int agreementFlag) {
        HttpUrl.Builder builder = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/customer/agreementUsage").newBuilder();
        // Version, number and flag go in a JSON body. As in postRobotUsage, put errors do not stop
        // the post, and the reply is only logged.
        JSONObject paramParent = new JSONObject();
        try {
            paramParent.put("agreementVersion", agreementVersion);
            paramParent.put("itsNumber", itsNumber);
            paramParent.put("agreementFlag", agreementFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(builder.build().toString(), paramParent.toString(), null, new HttpUtils.StringCallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(ChatApi.class, "postUpdateProtocol", e);
            }

            @Override
            public void onSuccess(Call call, String response) {
                Logger.getInstance().info(ChatApi.class, "postUpdateProtocol:" + response);
            }
        });
    }

    /**
     * 获取历史摘要
     *
     * @param itsNumber
     * @param channelKey
     * @param page
     * @param stringCallBack
     */
    public static void getVisitSummary(String itsNumber, String channelKey, int page, HttpUtils.StringCallBack stringCallBack) {
        // The base ends in a slash, so okhttp's addPathSegment fills that empty last segment:
        // itsNumber A1 and channelKey app give .../visit/A1/app, each segment percent-encoded.
        HttpUrl.Builder builder = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/history/summary/visit/").newBuilder();
        builder.addPathSegment(itsNumber);
        builder.addPathSegment(channelKey);
        builder.addQueryParameter("channelType", "appchat");
        builder.addQueryParameter("page", String.valueOf(page));
        // Page size is fixed at 10; for example, page 3 sends page=3&pageSize=10.
        builder.addQueryParameter("pageSize", String.valueOf(10));
        HttpUtils.getString(builder.build().toString(), (Map) null, (Map) null, stringCallBack);
    }

    /**
     * 请求des签名
     *
     * @param accessToken    mbk token
     * @param channel        channel
     * @param ts             时间戳
     * @param stringCallBack
     */
    public static void getDesSign(String accessToken, String channel, long ts, HttpUtils.StringCallBack stringCallBack) {
        HttpUrl.Builder builder = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/thd/des/sign").newBuilder();
        // accessToken, channel and the caller's timestamp ts travel in a JSON body; the reply
        // arrives through stringCallBack.
        JSONObject paramParent = new JSONObject();
        try {
            paramParent.put("accessToken", accessToken);
            paramParent.put("ts", ts);
            paramParent.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(builder.build().toString(), paramParent.toString(), null, stringCallBack);
    }


    /**
     * 提交人工或机器人满意度评价
     */
    public static void postEvaluation(final String agentId, String paramters, HttpUtils.StringCallBack stringCallBack) {
        // paramters must already be a JSON string; agentId is joined onto the path by plain
        // concatenation.
        String url = Constant.RESTFULLAPI + "v1/evaluation/" + agentId;
        HttpUtils.postJson(url, paramters, null, stringCallBack);
    }

    /**
     * 提交人工满意度上次评分
     */
    public static void submitEvaluationRating(String satisfiedvalue, String answer, String answerId, float evaScore, int isSolved, String sessionId,
                                              HttpUtils.StringCallBack stringCallBack) {
        // Returns without invoking stringCallBack if AppUtil.checkNull flags any of the three path
        // values.
        if (AppUtil.checkNull(satisfiedvalue) || AppUtil.checkNull(answer) || AppUtil.checkNull(answerId)) {
            return;
        }
        String url = Constant.RESTFULLAPI;
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        // The addEncoded methods treat their values as already percent-encoded, so callers pass
        // them in that form; the path becomes v1/evaluation/{satisfiedvalue}/{answer}/{answerId}.
        urlBuilder.addEncodedPathSegment("v1");
        urlBuilder.addEncodedPathSegment("evaluation");
        urlBuilder.addEncodedPathSegment(satisfiedvalue);
        urlBuilder.addEncodedPathSegment(answer);
        urlBuilder.addEncodedPathSegment(answerId);
        // The float score is written with String.valueOf, so 4f becomes star=4.0; isSolved is sent
        // as its integer text.
        urlBuilder.addEncodedQueryParameter("star", String.valueOf(evaScore));
        urlBuilder.addEncodedQueryParameter("resolveStatus", String.valueOf(isSolved));
        urlBuilder.addEncodedQueryParameter("sessionId", sessionId);
        HttpUtils.getString(urlBuilder.build().toString(), (Map) null, (Map) null, stringCallBack);
    }

    /**
     * 获取人工客服列表
     *
     * @param room
     * @param groupKey
     * @param tenantId
     * @param stringCallBack
     */
    public static void getAgentList(String room, String groupKey, String tenantId, HttpUtils.StringCallBack stringCallBack) {
        // File.separator is / on Android, so room R, group G and tenant T give
        // v1/agent/list/R/G/T; the parts are joined without encoding.
        String url = Constant.RESTFULLAPI + "v1/agent/list/" + room + File.separator + groupKey + File.separator + tenantId;
        HttpUtils.getString(url, (Map) null, (Map) null, stringCallBack);
    }

    /**
     * faq满意度提交反馈
     *
     * @param question
     * @param answer
     * @param categoryId
     * @param objectId
     * @param sug_answer
     * @param nodeId
     * @param similarity
     * @param callBack
     */
    public static void submitFaqFeedback(String question, String answer, String categoryId,
                                         String objectId, String sug_answer, String nodeId, String similarity, final HttpUtils.StringCallBack callBack) {
        String url = Constant.RESTFULLAPI + "v1/robot/web/faqFeedBack";
        HttpUrl.Builder httpUrl = HttpUrl.parse(url).newBuilder();
        // The first seven values go through addQueryParameter and are percent-encoded. The last
        // four use addEncodedQueryParameter and are inserted as already encoded.
        httpUrl.addQueryParameter("question", question);
        httpUrl.addQueryParameter("answer", answer);
        httpUrl.addQueryParameter("categoryid", categoryId);
        httpUrl.addQueryParameter("objectid", objectId);
        httpUrl.addQueryParameter("sug_answer", sug_answer);
        httpUrl.addQueryParameter("nodeid", nodeId);
        httpUrl.addQueryParameter("similarity", similarity);
        httpUrl.addEncodedQueryParameter("language", App.mUser.language);
        httpUrl.addEncodedQueryParameter("brand", "appchat");
        httpUrl.addEncodedQueryParameter("platform", "web");
        // Logged-in users report their its value as agentid; all others report fromuser.
        httpUrl.addEncodedQueryParameter("agentid", AppUtil.isEqual(App.mUser.loginStatus, "login") ? App.mUser.its : App.mUser.fromuser);
        // All data travels in the query string; the POST body is an empty string.
        HttpUtils.postJson(httpUrl.build().toString(), "", null, callBack);
    }

    /**
     * 获取客户排队数
     *
     * @param channelKey
     * @param cinNo
     * @param callBack
     */
    public static Call getAgentCustomerLine(String channelKey, String cinNo, final HttpUtils.StringCallBack callBack) {
        // Returns the Call from HttpUtils, so the caller can keep or cancel this request.
        HttpUrl.Builder rebuilder = HttpUrl.parse(Constant.RESTFULLAPI + "v1/agent/customerline/").newBuilder();
        rebuilder.addPathSegment(channelKey);
        rebuilder.addQueryParameter("target", cinNo);
        return HttpUtils.getString(rebuilder.build().toString(), (Map) null, (Map) null, callBack);
    }


    /**
     * 直接获取文件流
     *
     * @param url
     */
    public static InputStream fetchStream(String url) throws IOException {
        Response response;
        InputStream inputStream = null;
        // The call blocks on execute(), so on Android it must run off the main thread; the client
        // comes from HttpUtils.createClient.
        final OkHttpClient client = HttpUtils.createClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Call call = client.newCall(builder.build());
        // On success the caller owns the returned stream and must close it to release the
        // response. A non-2xx response is closed here and null is returned. I/O failures surface
        // as IOException.
        if ((response = call.execute()).isSuccessful()) {
            inputStream = response.body().byteStream();
        } else {
            response.close();
        }
        return inputStream;
    }


    /**
     * Fills Constant.WHITE_PAGE_LIST_FOR_MBK from the server; callers are not notified when it
     * changes, and failures are only logged.
     */
    public static void loadMbkWhitePages(){
        String url = Constant.RESTFULLAPI + "edp/edp/cobrowsing/brilalix";
        HttpUtils.getString(url, (Map) null, (Map) null, new HttpUtils.StringCallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(ChatApi.class,e.getMessage());
            }

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // fastjson maps each array element to a WhitePageIdBean; a body that is not a
                    // JSON array throws and is only logged.
                    List<WhitePageIdBean> pageIdBeanList = JSON.parseArray(response, WhitePageIdBean.class);
                    if (pageIdBeanList!=null&&pageIdBeanList.size()>0){
                        // The list is reset before joining, so a reload replaces it rather than
                        // appending. An empty or null result keeps the previous value. PageIds
                        // 101, A2 and 7 give 101,A2,7, and a null pageId is appended as the text
                        // null.
                        Constant.WHITE_PAGE_LIST_FOR_MBK = "";
                        for (int i=0;i<pageIdBeanList.size();i++){
                            if(i==0){
                                Constant.WHITE_PAGE_LIST_FOR_MBK += pageIdBeanList.get(i).getPageId();
                            }else{
                                Constant.WHITE_PAGE_LIST_FOR_MBK += ","+pageIdBeanList.get(i).getPageId();
                            }
                        }
                    }
                    Logger.getInstance().info(ChatApi.class,"MBK:"+Constant.WHITE_PAGE_LIST_FOR_MBK);
                }catch (Exception e){
                    Logger.getInstance().error(ChatApi.class,e.getMessage());
                }
            }
        });
    }

    /**
     * 获取工作时间
     *
     * @param channel
     */
    public static void getWorkTime(final HttpUtils.StringCallBack callBack, String channel) {
        HttpUrl.Builder httpUrl = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/customer/workTime").newBuilder();
        httpUrl.addQueryParameter("channel", channel);
        HttpUtils.getString(httpUrl.build().toString(), (Map) null, (Map) null, callBack);

    }

    /**
     * 获取机器人用量
     *
     * @param itsNumber
     * @param callBack
     */
    public static void getRobotUsage(String itsNumber, final HttpUtils.StringCallBack callBack) {
        HttpUrl.Builder httpUrl = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/customer/robotUsage").newBuilder();
        httpUrl.addQueryParameter("itsNumber", itsNumber);
        HttpUtils.getString(httpUrl.build().toString(), (Map) null, (Map) null, callBack);
    }

    /**
     * Mortgage counterpart of loadMbkWhitePages, writing Constant.WHITE_PAGE_LIST_FOR_MORTGAGE
     * instead.
     */
    public static void loadMortgageWhitePages(){
        String url = Constant.RESTFULLAPI + "edp/edp/cobrowsing/mortgage";
        HttpUtils.getString(url, (Map) null, (Map) null, new HttpUtils.StringCallBack() {
            // Failures are dropped without logging, so the mortgage list keeps its previous value.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // Same parsing and joining as loadMbkWhitePages, including the reset before
                    // joining and keeping the old value on an empty result.
                    List<WhitePageIdBean> pageIdBeanList = JSON.parseArray(response, WhitePageIdBean.class);
                    if (pageIdBeanList!=null&&pageIdBeanList.size()>0){
                        Constant.WHITE_PAGE_LIST_FOR_MORTGAGE = "";
                        for (int i=0;i<pageIdBeanList.size();i++){
                            if(i==0){
                                Constant.WHITE_PAGE_LIST_FOR_MORTGAGE += pageIdBeanList.get(i).getPageId();
                            }else{
                                Constant.WHITE_PAGE_LIST_FOR_MORTGAGE += ","+pageIdBeanList.get(i).getPageId();
                            }
                        }
                    }
                    Logger.getInstance().info(ChatApi.class,"MBA:"+Constant.WHITE_PAGE_LIST_FOR_MORTGAGE);
                }catch (Exception e){
                    Logger.getInstance().error(ChatApi.class,e.getMessage());
                }

            }
        });
    }
    /**
     * 解密
     * @param encryptText
     */
    public static void decryptText(String encryptText, final HttpUtils.StringCallBack callBack){
        // The cipher text travels in the query string, percent-encoded by addQueryParameter, with
        // an empty POST body; the reply goes to callBack.
        HttpUrl.Builder httpUrl = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/thd/des/decryption").newBuilder();
        httpUrl.addQueryParameter("encryptText", encryptText);
        HttpUtils.postJson(httpUrl.build().toString(), "", null, callBack);
    }

    /**
     * 获取vocusage
     * @param cinNo
     * @param channel
     * @param callBack
     */
    public static void getVocUsage(String cinNo, String channel, final HttpUtils.StringCallBack callBack){
        HttpUrl.Builder httpUrl = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/customer/vocUsage").newBuilder();
        httpUrl.addQueryParameter("cinNo", cinNo);
        httpUrl.addQueryParameter("channel", channel);
        HttpUtils.getString(httpUrl.build().toString(), (Map) null, (Map) null, callBack);
    }
    /**
     * 加密
     *
     * @param plaintext
     */
    public static void encryptText(String plaintext, final HttpUtils.StringCallBack callBack) {
        HttpUrl.Builder httpUrl = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/thd/des/encryption").newBuilder();
        // As in decryptText, the plaintext goes in the query string rather than the empty POST
        // body.
        httpUrl.addQueryParameter("plaintext", plaintext);
        HttpUtils.postJson(httpUrl.build().toString(), "", null, callBack);
    }

    /**
     * 向客户端请求其业务系统保存的客户信息
     * @param accessToken
     */
    public static void getIbsData(String accessToken,final HttpUtils.StringCallBack callBack) {
        HttpUrl.Builder httpUrl = HttpUrl.parse(Constant.RESTFULLAPI + "/v1/thd/getIBSData").newBuilder();
        // accessToken is sent in the query string of a GET; the reply reaches callBack unparsed.
        httpUrl.addQueryParameter("accessToken", accessToken);
        HttpUtils.getString(httpUrl.build().toString(), (Map) null, (Map) null, callBack);
    }

    /**
     * 获取mgw信息
     * @param caseId
     * @param callBack
     */
    public static void getMgwInfo(String caseId, final HttpUtils.StringCallBack callBack){
        String url = Constant.RESTFULLAPI;
        // dev环境使用固定地址
        if(AppUtil.isEqual("uat", "dev")){
            url = "http://203.0.113.10:8291/dbsrv";
        }
        HttpUrl.Builder url2 = HttpUrl.parse( url + "/v1/tenant/mgwInfo").newBuilder();
        // caseId is sent under the query name room.
        url2.addQueryParameter("room", caseId);
        HttpUtils.getString(url2.build().toString(), (Map) null, (Map) null, callBack);
    }
}
