/*
 * Sends one JSON POST through the shared client and reports the outcome to a ResultCallback.
 * enqueue first matches the URL host against the trusted certificates, posts onStart to the main
 * thread, then sends the Request stored by build(). Transport failures are sorted by message text
 * into certificate, timeout or other codes, the last two chosen by apiName. A reply is parsed into
 * BaseResponseBean and only code "DJ000" counts as success.
 */
package com.alrodor.sdklibrary.net.request;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alrodor.sdklibrary.callback.ResultCallback;
import com.alrodor.sdklibrary.net.HttpClientManager;
import com.alrodor.sdklibrary.model.basebean.BaseResponseBean;
import com.alrodor.sdklibrary.util.DebugLog;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Call order: setUrl, setBody and setApiName, then build(), then enqueue(). enqueue sends the
 * Request made by build().
 */
public class JsonRequest {

    private String url;
    private String body;
    private Request request;

    private String tag;
    private String apiName;

    private OkHttpClient client;
    private Handler handler;

    /**
     * Taking the client from the singleton means the first request triggers HttpClientManager
     * construction, which needs trustedCertificates already set.
     */
    public JsonRequest() {
        this.client = HttpClientManager.getInstance().getClient();
        this.handler = HttpClientManager.getInstance().getHandler();
    }

    /**
     * True when the URL text after "https://" begins with a trusted certificate's CN and goes on
     * with "/", ":", "?", "#" or ends there, and that certificate has not expired. MultipartRequest
     * checks its upload address with it too.
     */
    static boolean hasValidCertificate(String url){
        for(int g=0;g<HttpClientManager.trustedCertificates.length;g++){
            X509Certificate x509_client = (X509Certificate) HttpClientManager.trustedCertificates[g];
            String subName = x509_client.getSubjectX500Principal().getName();
            // getName returns the RFC 2253 form, so the CN runs from after "CN=" to the next comma
            // or the end; "CN=host:8443,O=X" yields "host:8443".
            int tag = subName.indexOf("CN=");
            int end = subName.indexOf(",", tag+3);
            String name_client =subName.substring(tag+3, end < 0 ? subName.length() : end);
            // CN "127.0.0.1:8080/com" fits "https://127.0.0.1:8080/com/idv/getParams".
            String address = url.substring(url.indexOf("https://") + 8);
            // The character after the matched CN must be a separator, so CN "a.b" matches "a.b/x"
            // but not "a.bc/x", where charAt(3) is 'c'.
            int after = name_client.length();
            // Only the end of validity is compared with the current time; the first certificate
            // passing both tests ends the loop with true.
            if ((address.startsWith(name_client) && (address.length() == after || "/:?#".indexOf(address.charAt(after)) >= 0)) && x509_client.getNotAfter().after(new Date()) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建OkHttp请求
     */
    public JsonRequest build() {
        // The Request is fixed here, so setters called after build() do not change what enqueue
        // sends.
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        DebugLog.d("网络请求", "请求接口 ==> " + url);
        DebugLog.d("网络请求",  "请求Body ==> " + body);
        if (!TextUtils.isEmpty(tag))
            requestBuilder.tag(tag);
        // The charset in the media type makes OkHttp encode the body string as UTF-8.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), body);
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        return this;
    }

    /**
     * 设置请求URL
     *
     * @param url 请求的URL
     */
    public JsonRequest setUrl(String url) {
        this.url = url;
        return this;
    }
    /**
     * 执行异步请求
     *
     * @param callback 请求结果回调
     */

    public void enqueue(final ResultCallback callback) {
        // Runs on the caller's thread before onStart. A host or expiry mismatch reports DJ019
        // through onRejected, and neither onStart nor onComplete follows.
        if(!hasValidCertificate(url)){
            callback.onRejected("DJ019", "CertPathValidatorException Error");
            return;
        }
        if (callback != null) {
            DebugLog.d("网络请求","请求开始");
            // onStart is posted rather than called, so it runs on the main thread ahead of the
            // failure runnables, which go to the same handler later.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                final String errMsg = e.getMessage();
                // msg stands in for a null message during matching; errMsg keeps the raw text for
                // the reported message.
                final String msg = errMsg == null ? "" : errMsg;
                if (callback != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Checked in order: certificate errors first, then any of three
                            // timeout spellings, then everything else.
                            if(msg.contains("CertPathValidatorException"))
                            {//证书校验失败
                                callback.onFailure("DJ019", "Request Cert Fail：" + errMsg);
                            }else if((msg.contains("time out"))||(msg.contains("timed out"))||(msg.contains("timeout")))
                            {//超时
                                // A SocketTimeoutException with message "timeout" for apiName
                                // "checkID" gives DJ028; an unknown apiName gives "".
                                callback.onFailure(timeoutCode(apiName), "Request Timeout：" + errMsg);
                            }else
                            {   //其他错误
                                callback.onFailure(failCode(apiName), "Request Fail：" + errMsg);
                            }

                            DebugLog.d("网络请求", apiName+"----请求失败原因 ==> " + errMsg);
                            callback.onComplete();
                        }
                    }, 50);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as a string; the HTTP status code is not examined, so an
                // error status with a JSON body is still parsed.
                final String result = response.body().string();
                DebugLog.d("网络请求",  apiName+"----请求结束----请求结果 ==> " + result);

                // This and the parse-error and result callbacks below run on OkHttp's callback
                // thread, not via the handler, and this branch and the parse-error branch do not
                // call onComplete.
                if (TextUtils.isEmpty(result)) {
                    callback.onFailure("DJ012", "Return Empty Result：" + apiName);
                    return;
                }

                BaseResponseBean responseBean;
                try {
                    responseBean = JSONObject.parseObject(result, BaseResponseBean.class);
                } catch (JSONException e) {
                    // result 格式不是json格式
                    final String errMsg = e.getMessage();
                    // The reported message carries the parser text plus the raw reply.
                    callback.onFailure("DJ021", errMsg+", result:" + result);
                    return;
                }

                if (responseBean != null) {
                    if ("DJ000".equals(responseBean.getCode())) {
                        callback.onResult(responseBean);
                    } else {
                        callback.onFailure(responseBean.getCode(), responseBean.getMessage());
                    }

                    // onComplete is posted to the main thread 50 ms later, after onResult or
                    // onFailure has already run.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    }, 50);
                }
            }
        });
    }

    /**
     * 请求超时错误编码
     */
    protected String timeoutCode(String apiName){
        // Maps an API name to its timeout code; null and unlisted names give "".
        if(apiName==null)
        {
           return "";
        }
        switch (apiName){
            case "captureIDImage":
                return "DJ027";
            case "checkID":
                return "DJ028";
            case "getSeqNum":
                return "DJ025";
            default:
                return "";
        }
    }
    /**
     * 请求失败错误编码
     */
    protected String failCode(String apiName){
        // Maps an API name to its general failure code; "getSeqNum" shares DJ021 with the JSON
        // parse error above.
        if(apiName==null)
        {
            return "";
        }
        switch (apiName){
            case "captureIDImage":
                return "DJ023";
            case "checkID":
                return "DJ024";
            case "getSeqNum":
                return "DJ021";
            default:
                return "";
        }
    }
    /**
     * 设置请求body
     */
    public JsonRequest setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * 设置请求接口名
     */
    public JsonRequest setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }


}
