/*
 * Bridges a WebView and native code in both directions. callJs and the call* helpers build a
 * "javascript:name(args)" string and post it to the main looper, where WebView.evaluateJavascript
 * runs it. dispatchUrl reads the actionName query parameter from a URL and stores the target and
 * its declared methods in shared fields on the main thread. parseAndInvoke then turns the URL's
 * parameters into a string and calls the matching method by reflection. mainHandler is assigned
 * only inside getInstance, so that must run once before any call that posts.
 */
package com.brilalix.com.utils.hybrid;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Written by dispatchUrl's posted task and read by the invoke helpers, all on the main thread.
     * Matching is by name, and getDeclaredMethods has no fixed order, so among overloads with one
     * name the first one found wins.
     */
    private Method[] methods; // 获取本地方法
    /**
     * Receiver for the reflected calls. Each dispatch overwrites it, so it always holds the most
     * recently dispatched target.
     */
    private Object target;
    private static final String TAG = "b";
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a half-built instance.
     */
    private static volatile JsBridge instance;

    public static JsBridge getInstance() {
        if (instance == null) {
            synchronized (JsBridge.class) {
                if (instance == null) {
                    // The handler is assigned before the volatile write of instance. Any thread
                    // that sees a non-null instance therefore also sees the handler.
                    mainHandler = new Handler(Looper.getMainLooper());
                    instance = new JsBridge();
                }
            }
        }
        return instance;
    }

    /**
     * Posts rather than evaluating at once because WebView methods must run on the UI thread. The
     * script runs after this method returns, never before.
     */
    private void runJavascript(final WebView webView, final String script) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(webView, script, null);
            }
        });
    }

    private void runJavascript(final WebView webView, final String script, final ValueCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(webView, script, callback);
            }
        });
    }

    private static Handler mainHandler;

    /**
     * param is placed raw between the parentheses, so it must already be a valid JS expression.
     * For example, actionName "show" with param "'hi'" gives "javascript:show('hi')". A null or
     * empty param gives "show()".
     */
    public void callWithStringParam(WebView webView, String actionName, String param, HybridCallback callback) {
        if (webView == null || TextUtils.isEmpty(actionName) || callback == null) {
            throw new NullPointerException("The webview or actionName or callback is empty");
        }

        String jsString;
        if (TextUtils.isEmpty(param)) {
            jsString = "javascript:" + actionName + "()";
        } else {
            jsString = "javascript:" + actionName + "(" + param + ")";
        }
        runJavascript(webView,jsString);

    }

    /**
     * With several items each one is single-quoted and joined, so ["a","b"] gives "f('a','b')". A
     * single item is inserted unquoted, so ["a"] gives "f(a)". No item is escaped.
     */
    private void callWithListParams(WebView webView, @NonNull String actionName, ArrayList<String> params, HybridCallback callback) {
        if (webView == null || TextUtils.isEmpty(actionName) || callback == null) {
            throw new NullPointerException("The webview or actionName or callback is empty");
        }
        String jsString = null;

        if (params == null || params.size() == 0) {
            jsString = "javascript:" + actionName + "()";
        } else if (params.size() == 1) {
            jsString = "javascript:" + actionName + "(" + params.get(0) + ")";
        } else if (params.size() > 1) {

            String list_params = "";
            for (int i = 0; i < params.size(); i++) {
                if (i != params.size() - 1) {
                    list_params = list_params + params.get(i) + "','";
                } else {
                    list_params = list_params + params.get(i);
                }
            }
            jsString = "javascript:" + actionName + "('" + list_params + "')";
        }
        runJavascript(webView,jsString);

    }

    /**
     * Unlike the other builders, this reports a missing WebView or name through callback.errorMsg
     * instead of throwing. The map becomes a JSON literal argument, so {id=5} gives "f({"id":5})".
     */
    public void callWithMapParams(WebView webView, String actionName, Map<String, ?> params, HybridCallback callback) {
        if (webView == null || TextUtils.isEmpty(actionName)) {
            callback.errorMsg(new NullPointerException("The webview or actionName is empty"));
            return;
        }

        String jsString;
        if (params == null || params.size() == 0) {
            jsString = "javascript:" + actionName + "()";

        } else {
            JSONObject jsonObject = new JSONObject(params);
            String jsonStr = jsonObject.toString();
            jsString = "javascript:" + actionName + "(" + jsonStr + ")";
        }

        runJavascript(webView,jsString);

    }


    /**
     * 反射方式调用本地无参方法
     *
     * @param callback
     * @param url
     */
    private void invokeNoArgAction(HybridCallback callback, String url) {
        // Takes the first method whose name matches, whatever its parameter count, and calls it
        // with no arguments. A count mismatch throws inside invoke and reaches errorMsg. When
        // methods is null, nothing is reported.
        Uri uri = Uri.parse(url);
        String actionName = uri.getQueryParameter("actionName");

        if (methods != null) {
            for (Method method : methods) {
                if (method.getName().equals(actionName)) {
                    try {
                        method.invoke(target);
                        return;
                    } catch (Exception e) {
                        callback.errorMsg(e);
                        return;
                    }
                }
            }
            // Reached only after every stored method was checked and none had the name.
            callback.actionNotFound(actionName,"");
        }
    }

    /**
     * 反射方式调用本地带参方法
     *
     * @param callback
     * @param url
     * @param param
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void invokeWithArg(String param, HybridCallback callback, String url) throws IllegalAccessException, InvocationTargetException {
        Uri uri = Uri.parse(url);
        String actionName = uri.getQueryParameter("actionName");
        // Only a one-parameter method named actionName matches, and it receives the JSON text as
        // its single argument. Exceptions from invoke propagate to dispatchUrl's catch.
        for (Method method : methods) {
            String methodName = method.getName();
            Class[] types = method.getParameterTypes();
            if (methodName.equals(actionName) && types.length == 1) {
                method.invoke(target, param);
                return;
            }
        }
        callback.errorMsg(new NullPointerException("The method name was not found"));
    }

    /**
     * Runs the supplied JavaScript in the context of the current document.
     *
     * @param view
     * @param jsString
     * @param callback
     */
    private void evaluateJavascript(WebView view, String jsString, ValueCallback callback) {
        Logger.info(TAG, ">> Load jsString -> " + jsString);

        // Must run on the UI thread, which is why both runJavascript overloads post here through
        // mainHandler.
        view.evaluateJavascript(jsString, callback);
    }

    private void parseAndInvoke(HybridCallback callback, String url) throws
            IllegalAccessException, InvocationTargetException, JSONException {
        // Tries a JSON "param=" value first. Otherwise it falls back to a no-argument call, or to
        // a JSON object built from the key=value pairs after the first "&".
        Uri uri = Uri.parse(url);
        String actionName = uri.getQueryParameter("actionName");
        // The JSON branch below passes the same decoded text to both getOldParams and
        // getNewParams.
        String param = extractParam(uri.toString());
        /**
         * 判断获取到的方法名，参数不为null,并且参数为json格式
         * 如果方法存在则反射调用，否则弹出错误消息
         */
        if (!TextUtils.isEmpty(param) && isJson(param)) {
            callback.getOldParams(param);
            callback.getNewParams(param);

            for (Method method : methods) {
                String methodName = method.getName();
                Class[] types = method.getParameterTypes();
                if (methodName.equals(actionName) && types.length == 1) {
                    method.invoke(target, param);
                    return;
                }
            }
            callback.actionNotFound(actionName, param);
            return;
        }
        /**
         * 如果传入的参数不带&符号，
         * 说明没有参数，直接反射无参方法
         */
        if (!url.contains("&")) {
            callback.getOldParams("");
            callback.getNewParams("");
            invokeNoArgAction(callback, url);
            return;
        }
        int length_url = url.length();
        // One past the first "&". For "a?actionName=x&" this equals the length, and the
        // trailing-"&" case below applies.
        int firstIndex = url.indexOf("&") + 1;

        /**
         * 如果是类似这样的url则也许根本就没有参数，
         * 因为&后面没有内容，
         * 直接反射
         *
         * login.login&
         */
        if (length_url == firstIndex) {
            callback.getOldParams("");
            callback.getNewParams("");
            // Reflex no param method
            invokeNoArgAction(callback, url);
            return;
        }
        /**
         * &后面的下标超出url长度时，
         * 直接反射
         */
        if (length_url < firstIndex) {
            callback.getOldParams("");
            callback.getNewParams("");
            // Reflex no param method
            invokeNoArgAction(callback, url);
            return;
        }
        // Everything after the first "&" is taken, so an actionName placed later is included too.
        // For example, "h?a=1&actionName=save&id=7" gives "actionName=save&id=7", and both pairs
        // go into the JSON.
        String paramStr = url.substring(firstIndex, length_url);

        // split drops trailing empty pieces, so text made only of "&", as in a URL ending "&&",
        // yields an empty array. An inner "&&" gives an empty piece that fails the empty-key
        // check.
        String[] paramArray = paramStr.split("&");
        String json;
        JSONObject jsonObject;
        if (paramArray.length == 0) {
            callback.getOldParams("");
            callback.getNewParams("");
            invokeNoArgAction(callback, url);
            return;
        }

        // Receives the raw pair text. Unlike extractParam's result, these values are not
        // URL-decoded.
        callback.getOldParams(paramStr);
        jsonObject = new JSONObject();
        for (String str : paramArray) {
            // Limit 2 keeps later "=" in the value, so "q=a=b" maps q to "a=b" and a bare "q" maps
            // to "". A repeated key overwrites earlier ones, so the last value wins.
            String[] keyValues = str.split("=", 2);
            String key = keyValues[0];
            if (TextUtils.isEmpty(key)) {
                callback.errorMsg(new NullPointerException("The json key can't be empty"));
                return;
            }
            String value = keyValues.length == 1 ? "" : keyValues[1];
            jsonObject.put(key, value);
        }
        json = jsonObject.toString();

        callback.getNewParams(json);
        invokeWithArg(json, callback, url);
    }

    /**
     * Only object text passes, because the JSONObject constructor rejects anything else. Both
     * "[1]" and "abc" return false.
     */
    private boolean isJson(String json) {
        boolean returnValue = true;
        try {
            JSONObject jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Rejoins every piece after the first "param=", so the result is all text after that first
     * occurrence, including any later "&k=v". For example, "h?actionName=a&param=%7B%7D" gives
     * "{}". Without "param=" it returns "". If decoding fails, the raw text is logged and
     * returned.
     */
    public String extractParam(String url) {
        String strUrl = "";
        String[] arrSplit = url.split("param=");

        if (arrSplit.length > 1) {
            for (int i = 1; i < arrSplit.length; i++) {
                if (i == arrSplit.length - 1) {
                    strUrl = strUrl + arrSplit[i];
                } else {
                    strUrl = strUrl + arrSplit[i] + "param=";
                }
            }
        }
        try {
            //对url中编码过的参数进行解码
            strUrl = URLDecoder.decode(strUrl, "UTF-8");
        } catch (Exception e) {

            Logger.error("HybridUtil", Log.getStackTraceString(e));
        }
        return strUrl;
    }

    /**
     * 执行后会在这个webview的context里面调用js中定义的函数
     *
     * @param webView    ：定义js方法的webview
     * @param actionName ：需要调用的方法名，调用的方法可以没有参数或者只有一个字符串参数
     * @param param      ：需要传递给方法的参数
     * @param callback   :用于接收回调数据
     */
    public void callJs(WebView webView, String actionName, Object param, HybridCallback callback) {

        if (webView == null || TextUtils.isEmpty(actionName) || callback == null) {
            throw new NullPointerException("The webview or actionName or callBack is empty");
        }
        // A null param becomes a no-argument call.
        if (param == null) {
            callWithStringParam(webView, actionName, "", callback);
            return;
        }
        if (param instanceof String) {
            String url = (String) param;
            // A String containing "javascript:" is run as a complete script and actionName is
            // ignored. It is rejected when it lacks "(" or ")" or contains ":(", so
            // "javascript:(function(){})()" goes to errorMsg.
            if (url.contains("javascript:")) {
                if (!url.contains("(") || !url.contains(")")
                        || url.contains(":(")) {
                    callback.errorMsg(new NullPointerException("The url is not correct"));
                    return;
                }
                runJavascript(webView, url);
                return;
            }

            callWithStringParam(webView, actionName, url, callback);


        } else if (param instanceof Map) {
            callWithMapParams(webView, actionName, (Map<String, Object>) param, callback);
        } else if (param instanceof ArrayList) {
            // Only ArrayList is accepted here. Other List types, such as LinkedList, fall through
            // to the error branch.
            callWithListParams(webView, actionName, (ArrayList<String>) param, callback);
        } else {
            callback.errorMsg(new NullPointerException("The type parameter must be a String or a map or list,Please check it"));
        }
    }

    /**
     * 一般用JSCallBack的方式进行回调，类似JS回调安卓
     *
     * @param url
     * @param target   Current Controller
     * @param callback
     */
    public void dispatchUrl(final String url, Object target, final HybridCallback callback, final String tag) {
        // Validation runs on the caller's thread and may call the callback at once. The reflected
        // call itself runs later on the main thread.
        final Object dispatchTarget = target;
        if (target == null || callback == null) {
            throw new NullPointerException("All params Can't be empty");
        }
        callback.getUrl(url);
        Uri uri = Uri.parse(url);
        String actionName = uri.getQueryParameter("actionName");
        callback.getActionName(actionName);
        if (TextUtils.isEmpty(actionName)) {
            callback.errorMsg(new NullPointerException("The method name cannot be empty"));
            return;
        }
        // Includes private methods but not inherited ones. Invoking an inaccessible one throws
        // IllegalAccessException, which the posted task passes to errorMsg.
        final Method[] targetMethods = target.getClass().getDeclaredMethods();
        if (targetMethods == null || targetMethods.length == 0) {
            callback.errorMsg(new NullPointerException("action error"));
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both fields are set inside the posted task, so they are written and then read by
                // parseAndInvoke on the main thread.
                JsBridge.this.target = dispatchTarget;
                JsBridge.this.methods = targetMethods;
                try {
                    // For tag "ZYZBJ" with isOpenExoSystemMethod true, the call goes ahead only
                    // when isSupported and isActionAllowed(actionName) are both true. Otherwise
                    // the call is dropped and no callback fires.
                    if (!TextUtils.isEmpty(tag) && "ZYZBJ".equals(tag)) {
                        Uri uri = Uri.parse(url);
                        String actionName = uri.getQueryParameter("actionName");
                        if (AppUtils.getInstance().isOpenExoSystemMethod()) {
                            if (AppUtils.getInstance().isSupported() && AppUtils.getInstance().isActionAllowed(actionName)) {
                                parseAndInvoke(callback, url);
                            }
                        } else {
                            parseAndInvoke(callback, url);
                        }
                    } else {
                        parseAndInvoke(callback, url);
                    }
                } catch (Exception e) {
                    // Catches every failure from parseAndInvoke, including
                    // InvocationTargetException wrapping the target method's own exception, then
                    // logs it and reports it through errorMsg.
                    Logger.error("HybridUtil", Log.getStackTraceString(e));
                    callback.errorMsg(e);
                }
            }
        });

    }
}
