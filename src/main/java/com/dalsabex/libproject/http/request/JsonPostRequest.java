/*
 * Sends a JSON string as a POST and reports the parsed reply to a RequestCallback. Callers set the
 * url, body, and optionally a tag and apiName, then call buildRequest and execute. execute applies
 * the same host-to-certificate CN and expiry check as the upload request before anything is sent.
 * A tag lets HttpClientManager.cancelRequests cancel the call, and apiName picks the failure codes
 * through the two protected lookups. Replies are parsed into BaseResponseBean, and the result
 * "PJ000" means success.
 */
package com.dalsabex.libproject.http.request;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.dalsabex.libproject.http.HttpClientManager;
import com.dalsabex.libproject.http.callback.RequestCallback;
import com.dalsabex.libproject.livelib.util.Logger;
import com.dalsabex.libproject.model.basebean.BaseResponseBean;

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
import okhttp3.ResponseBody;

public class JsonPostRequest {


    private Request request;
    private OkHttpClient client;
    private Handler handler;
    private String url;
    /**
     * Applied only when non-empty. HttpClientManager.cancelRequests compares against this value.
     */
    private String tag;
    private String body;
    /**
     * Used in log lines and in choosing timeout and failure codes; a null or unknown name yields
     * empty codes.
     */
    private String apiName;

    public JsonPostRequest() {
        client = HttpClientManager.getInstance().getClient();
        handler = HttpClientManager.getInstance().getHandler();
    }

    private boolean isCertificateValid() {
        if (this.url.indexOf("com") + 3 < this.url.indexOf("https://") + 8) {
            return false;
        }
        for (int i = 0; i < HttpClientManager.trustedCertificates.length; i++) {
            X509Certificate cert = (X509Certificate) HttpClientManager.trustedCertificates[i];
            String principalName = cert.getSubjectX500Principal().getName();
            int cnStart = principalName.indexOf("CN=") + 3;
            int cnEnd = principalName.indexOf(",", cnStart);
            String CN = principalName.substring(cnStart, cnEnd < 0 ? principalName.length() : cnEnd);
            String url_cert = this.url.substring(this.url.indexOf("https://") + 8,this.url.indexOf("com") + 3);
            if (url_cert .equals(CN) && (cert.getNotAfter().after(new Date()))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads the url, body and tag once. The media type names utf-8, so OkHttp encodes the string
     * as UTF-8.
     */
    public JsonPostRequest buildRequest() {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Logger.error("网络请求", "请求接口 ==> " + url);
        Logger.error("网络请求", "请求Body ==> " + body);
        if (!TextUtils.isEmpty(tag)) {
            builder.tag(tag);
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), body);
        builder.post(requestBody);
        request = builder.build();
        return this;
    }


    public JsonPostRequest setUrl(String url) {
        this.url = url;
        return this;
    }


    /**
     * A failed certificate check calls onError with PJ012 on the calling thread and sends nothing.
     * This is the same code a CertPathValidatorException gets later.
     */
    public void execute(final RequestCallback callback) {
        if (!isCertificateValid()) {
            callback.onError("PJ012", "证书过期");
            return;
        }
        if (callback != null) {
            Logger.error("网络请求", apiName + ":请求开始");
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
                final String errString = e.getMessage();
                // Null is replaced with "" so the contains checks below cannot throw. The reported
                // text still uses errString, which can print as "null".
                final String message = errString != null ? errString : "";
                if (callback != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked in order: certificate errors first, then three spellings of
                            // timeout, then everything else. For example, a timeout on apiName
                            // "getSeqNum" reports "PJ017", and an unlisted apiName reports an
                            // empty code.
                            if (message.contains("CertPathValidatorException")) {
                                callback.onFailure("PJ012", "Request Cert Fail：" + errString);
                            } else if (message.contains("time out") || (message.contains("timed out")) || message.contains("timeout")) {
                                callback.onFailure(getTimeoutErrorCode(apiName), "Request Timeout：" + errString);
                            } else {
                                callback.onFailure(getFailErrorCode(apiName), "Request Fail：" + errString);
                            }
                            Logger.error("网络请求", apiName + ":请求失败原因 ==> " + errString);
                            callback.onFinish();
                        }
                    }, 50);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                Logger.error("网络请求", "请求结束--" + apiName + "--请求结果 ==> " + result);
                if (TextUtils.isEmpty(result)) {
                    callback.onFailure("PJ004", "Request Fail：" + apiName);
                    return;
                }
                BaseResponseBean responseBean;
                try {
                    // A parse error reports PJ014 with the parser message and the raw reply. This
                    // is also the code getFailErrorCode gives getSeqNum for network failures.
                    responseBean = JSONObject.parseObject(result, BaseResponseBean.class);
                } catch(JSONException e){
                    callback.onFailure("PJ014", e.getMessage() + ", result:" + result);
                  return;
                }


                // When parsing yields null, no result callback fires and onFinish is not posted.
                if (responseBean != null) {
                    // onSuccess and onFailure run on OkHttp's thread; only onFinish is posted to
                    // the main thread, 50 ms later. A result other than "PJ000" is passed through
                    // along with the bean's message.
                    if ("PJ000".equals(responseBean.getResult())) {
                        callback.onSuccess(responseBean);
                    } else {
                        callback.onFailure(responseBean.getResult(), responseBean.getMessage());
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish();
                        }
                    }, 50);
                }
            }
        });
    }

    public JsonPostRequest setTag(String tag) {
        this.tag = tag;
        return this;
    }


    public JsonPostRequest setBody(String body) {
        this.body = body;
        return this;
    }


    public JsonPostRequest setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }

    /**
     * Maps getSeqNum to PJ017 and liveCheck to PJ019. Any other name, or null, gives "". Being
     * protected, it can be overridden by a subclass to map more names.
     */
    protected String getTimeoutErrorCode(String apiName) {
        if (apiName == null)
            return "";
        switch (apiName) {
            case "getSeqNum":
                return "PJ017";
            case "liveCheck":
                return "PJ019";
            default:
                return "";
        }
    }

    /**
     * Maps getSeqNum to PJ014 and liveCheck to PJ016 for non-timeout network failures. Any other
     * name, or null, gives "".
     */
    protected String getFailErrorCode(String apiName) {
        if (apiName == null)
            return "";
        switch (apiName) {
            case "getSeqNum":
                return "PJ014";
            case "liveCheck":
                return "PJ016";
            default:
                return "";
        }
    }
}
