/*
 * Base class for the web bridge classes. It packs a call's outcome into a map with state, token,
 * error message, language, action name and data, and hands it to JsBridge as a call of the page's
 * returnCommonResult function. sendResult and sendResultFromJson derive token and language from
 * the request JSON and then delegate to sendCommonResult. sendCommonResultWithData works the same
 * way but passes a Map as data. Bridge failures go to defaultCallback, which logs exceptions and
 * ignores unknown actions.
 */
package com.brilalix.com.webbridge;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.constants.JsonKeys;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.hybrid.HybridCallback;
import com.brilalix.com.utils.hybrid.JsBridge;

import java.util.HashMap;
import java.util.Map;

/**
 * 公共父类
 *
 */
public class BridgeBase {


    /**
     * 默认回调
     */
    protected static HybridCallback defaultCallback = new HybridCallback() {
        @Override
        public void errorMsg(Exception e) {
            // Logs the stack trace; nothing else is done with the error.
            Logger.debug("errorMsg:---", Log.getStackTraceString(e));
        }

        @Override
        public void actionNotFound(String clsName, String method) {
        }

    };

    /**
     * 通用的返回值
     */
    public static void sendResult(WebView webView, String actionName, String params, String errorMsg, String data) {
        // Reports state "00" unless params is not valid JSON, in which case the state is "99".
        sendResultFromJson(webView, actionName, params, false, errorMsg, data);
    }

    /**
     * 通用的返回值
     *
     * @param webView     webView
     * @param errorCode   errorCode
     * @param actionName  actionName
     * @param token       token
     * @param language    language
     * @param errorMsg    errorMsg
     * @param data        data
     */
    public static void sendCommonResult(WebView webView,
                                        String errorCode,
                                        String actionName,
                                        String token,
                                        String language,
                                        String errorMsg,
                                        String data) {
        // An empty or null code, token, language or data becomes ""; the error message and action
        // name are put unchanged, so they may be null.
        Map callBackMap = new HashMap();

        callBackMap.put(JsonKeys.STATE_KEY, TextUtils.isEmpty(errorCode) ? "" : errorCode);
        callBackMap.put(JsonKeys.TOKEN_KEY, TextUtils.isEmpty(token) ? "" : token);
        callBackMap.put(JsonKeys.ERROR_MESSAGE_KEY, errorMsg);
        callBackMap.put(JsonKeys.LANGUAGE_KEY, TextUtils.isEmpty(language) ? "" : language);
        callBackMap.put(JsonKeys.ACTION_NAME_KEY, actionName);
        callBackMap.put(JsonKeys.DATA_KEY, TextUtils.isEmpty(data) ? "" : data);
        JsBridge.getInstance().callWithMapParams(webView, "returnCommonResult", callBackMap, defaultCallback);
    }

    public static void sendCommonResultWithData(WebView webView,
                                                String errorCode,
                                                String actionName,
                                                String token,
                                                String language,
                                                String errorMsg,
                                                Map data) {
        Map callBackMap = new HashMap();

        callBackMap.put(JsonKeys.STATE_KEY, TextUtils.isEmpty(errorCode) ? "" : errorCode);
        callBackMap.put(JsonKeys.TOKEN_KEY, TextUtils.isEmpty(token) ? "" : token);
        callBackMap.put(JsonKeys.ERROR_MESSAGE_KEY, errorMsg);
        callBackMap.put(JsonKeys.LANGUAGE_KEY, TextUtils.isEmpty(language) ? "" : language);
        callBackMap.put(JsonKeys.ACTION_NAME_KEY, actionName);
        // The map is put as is, without the empty-to-"" substitution that sendCommonResult applies
        // to string data.
        callBackMap.put(JsonKeys.DATA_KEY, data);
        JsBridge.getInstance().callWithMapParams(webView, "returnCommonResult", callBackMap, defaultCallback);
    }

    /**
     * 从 params 中解析 token 和 language 后返回通用结果。解析失败时状态码为 "99"。
     *
     * @param webView      webView
     * @param actionName   actionName
     * @param params       params
     * @param isJsonObject 为 true 时状态码固定为 "98"
     * @param errorMsg     错误消息
     * @param data         直接在 data 里面传数据
     */
    public static void sendResultFromJson(WebView webView,
                                          String actionName,
                                          String params,
                                          boolean isJsonObject,
                                          String errorMsg,
                                          String data) {
        String token = null;
        String language = null;
        // Stays "99" only if parsing throws. It becomes "00" once parsing finishes, including when
        // params is empty and nothing is parsed.
        String state = "99";

        try {

            if (!TextUtils.isEmpty(params)) {
                // Parses params twice, once per field; a non-object or malformed payload throws
                // and skips the line that sets "00".
                language = JSON.parseObject(params).getString(JsonKeys.LANGUAGE_KEY);
                token = JSON.parseObject(params).getString(JsonKeys.TOKEN_KEY);
            }
            state = "00";
        } catch (Exception e) {
        } finally {
            // Runs in finally, so the page always gets a reply, and isJsonObject overrides the
            // parsed state with "98". Example: params "{bad" gives "99", with token and language
            // sent as "".
            sendCommonResult(webView, isJsonObject ? "98" : state, actionName, token, language, errorMsg, data);
        }
    }


}
