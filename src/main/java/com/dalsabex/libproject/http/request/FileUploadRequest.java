/*
 * Uploads a byte array as a multipart form POST and reports the outcome to a RequestCallback.
 * Callers chain setUrl, setFormFields and setFileBytes, then buildRequest, then execute. execute
 * first checks that the url host matches the CN of an unexpired certificate in HttpClientManager's
 * trusted array. It then sends the request on OkHttp's threads, retrying network failures. The
 * reply is read as pipe-separated records between body tags. onStart, network failures and
 * onFinish go through the shared main-thread Handler, while the per-record result callbacks run
 * directly on OkHttp's thread.
 */
package com.dalsabex.libproject.http.request;

import android.os.Handler;
import android.text.TextUtils;

import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.bean.UploadResponseBean;
import com.dalsabex.libproject.config.AppConfig;
import com.dalsabex.libproject.http.HttpClientManager;
import com.dalsabex.libproject.http.callback.RequestCallback;
import com.dalsabex.libproject.livelib.util.Logger;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileUploadRequest {
    private Request request;
    private OkHttpClient client;
    private Handler handler;
    private String url;
    private byte[] fileBytes;
    private Map<String, String> formFields;
    private FRPRequestData requestData;

    /**
     * Compared with 2 in onFailure, so one execute tries the request at most three times before
     * reporting a network failure.
     */
    private int retryCount = 0;  //上传失败重传次数



    public FileUploadRequest() {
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
            // getName yields RFC 2253 text such as "CN=api.example.com,O=Org". The CN is taken
            // from just after "CN=" up to the next comma, or to the end of the string when no
            // comma follows.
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
     * Reads the url, form fields and bytes once. Setter calls made after this have no effect until
     * buildRequest runs again. Each form field becomes a text part, and the bytes follow as a part
     * named "file" with filename "img".
     */
    public FileUploadRequest buildRequest() {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (formFields != null) {
            for (String field : formFields.keySet()) {
                bodyBuilder.addFormDataPart(field, formFields.get(field));
            }
        }
        // fileBytes must be set before this call, because the request body is built from it here.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), fileBytes);
        bodyBuilder.addFormDataPart("file", "img", requestBody);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Logger.error("网络请求", "请求接口 ==> " + url);
        builder.post(bodyBuilder.build());
        request = builder.build();
        return this;
    }


    /**
     * Treats any text that parses to zero as success, so "0", "00" and "-0" all pass. Non-numeric
     * text and null both raise NumberFormatException and give false.
     */
    private static boolean isZeroStatus(String status) {
        try {
            return Integer.valueOf(status) == 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }


    public FileUploadRequest setRequestData(FRPRequestData requestData) {
        this.requestData = requestData;
        return this;
    }


    public FileUploadRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public FileUploadRequest setFormFields(Map<String, String> formFields) {
        this.formFields = formFields;
        return this;
    }


    public FileUploadRequest setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
        return this;
    }


    /**
     * The certificate check runs on the calling thread. On a mismatch, onError is called at once
     * and nothing is sent. onStart is posted, so it runs after whatever the main thread is already
     * doing.
     */
    public void execute(final RequestCallback callback) {
        if (!isCertificateValid()) {
            callback.onError("PJ012", "证书过期");
            return;
        }
        if (callback != null) {
            Logger.error("网络请求", "请求开始");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                if (retryCount < 2) {
                    retryCount++;
                    // Enqueues a fresh call for the same Request with this same Callback object,
                    // so a later failure re-enters this method with the counter already raised.
                    client.newCall(call.request()).enqueue(this);
                    return;
                }
                final String errString = e.getMessage();
                if (callback != null) {
                    // After a 50 ms delay on the main thread, the message text picks the code.
                    // "CertPathValidatorException" gives PJ013, "timeout" or "timed out" gives
                    // PJ018, and anything else, including a null message, gives PJ015. onFinish
                    // follows.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (errString != null && errString.contains("CertPathValidatorException")) {
                                callback.onFailure("PJ013", "Request VSSCert Fail：" + errString);
                            } else if (errString != null && (errString.contains("timeout") || errString.contains("timed out"))) {
                                callback.onFailure("PJ018", "Request Timeout：" + errString);
                            } else {
                                callback.onFailure("PJ015", "Request Fail：" + errString);
                            }
                            Logger.error("网络请求", "请求失败原因 ==> " + errString);
                            callback.onFinish();
                        }
                    }, 50);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // string() reads the whole body into memory and closes it.
                String result = body.string();
                Logger.error("网络请求", "请求结束----请求结果 ==> " + result);
                // An empty reply reports PJ004 on the network thread and returns, so onFinish is
                // not posted.
                if (TextUtils.isEmpty(result)) {
                    callback.onFailure("PJ004", "Request Fail：" + "FileUpLoad");
                    return;
                }
                // Expects text like "<body> a|0|b|c|d|e </body>". The part between the tags is
                // trimmed and split on "<EOL>" into records, and each record is split on "|"; this
                // example gives one record with six fields and status "0".
                int bodyStart = result.indexOf("<body>");
                int bodyEnd = result.indexOf("</body>");
                // A missing opening tag, a missing closing tag, or a closing tag before the
                // opening tag all report PJ004.
                if (bodyStart < 0 || bodyEnd < bodyStart) {
                    callback.onFailure("PJ004", "Request Fail：" + "FileUpLoad");
                    return;
                }
                bodyStart += "<body>".length();
                String responseBody = result.substring(bodyStart, bodyEnd).trim();
                String[] lines = responseBody.split("<EOL>");
                // Records are checked in order, and the first failing record returns at once.
                // Every record that passes calls onSuccess, so a reply with two good records calls
                // onSuccess twice before onFinish.
                for (String line : lines) {
                    String[] fields = line.split("\\|");
                    // The second field is a numeric status. A non-zero status stops with PJ006,
                    // using the message that AppConfig.uploadErrorMessages holds for that status
                    // text. A record with fewer than two fields stops with PJ007.
                    if (fields.length < 2) {
                        callback.onFailure("PJ007", "Request VSSCert Fail：");
                        return;
                    }
                    if (!isZeroStatus(fields[1])) {
                        callback.onFailure("PJ006", "Request VSSCert Fail：" + AppConfig.uploadErrorMessages.get(fields[1]));
                        return;
                    }
                    if (fields.length < 6) {
                        callback.onFailure("PJ007", "Request VSSCert Fail：");
                        return;
                    }
                    // The six fields go to UploadResponseBean in order, and the outcome of each
                    // record depends on its getFileId value.
                    UploadResponseBean responseBean = new UploadResponseBean(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
                    if (TextUtils.isEmpty(responseBean.getFileId())) {
                        callback.onFailure("PJ011", "Request VSSCert Fail：");
                    } else {
                        callback.onSuccess(responseBean.getFileId());
                    }
                }
                // Reached unless some record returned early; a record that produced PJ011 still
                // gets onFinish.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish();
                    }
                }, 50);
            }
        });
    }
}
