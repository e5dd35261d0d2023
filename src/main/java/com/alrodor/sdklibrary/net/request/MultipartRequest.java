/*
 * Uploads a byte array as a multipart form, with optional text fields and a "file" part, after the
 * same certificate host check JsonRequest uses. Network failures are resent with the same callback
 * object up to twice before one is reported. The reply is read as markup whose body holds records
 * split by "<EOL>", each with "|"-separated fields. A record with status 0 and at least six fields
 * yields a file id through onFileUploaded; a non-zero status reports DJ014, and malformed replies
 * report DJ015.
 */
package com.alrodor.sdklibrary.net.request;

import android.os.Handler;
import android.text.TextUtils;

import com.alrodor.sdklibrary.bean.UploadResponseBean;
import com.alrodor.sdklibrary.callback.ResultCallback;
import com.alrodor.sdklibrary.net.HttpClientManager;
import com.alrodor.sdklibrary.util.DebugLog;
import com.alrodor.sdklibrary.util.GlobalConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Call order: setUrl, setFormParams and setFileData, then build(), then enqueue().
 */
public class MultipartRequest {

    private OkHttpClient client;
    private Handler handler;
    private String url;
    private Request request;

    private Map<String, String> formParams;
    private byte[] fileData;

    /**
     * Shared by all attempts and never reset. A failed request is retried at most twice, three
     * attempts in all. A second enqueue on the same instance gets only the retries left over.
     */
    private int retryCount = 0;

    /**
     * Like JsonRequest, the first construction builds the shared client, so trustedCertificates
     * must be set beforehand.
     */
    public MultipartRequest() {
        this.client = HttpClientManager.getInstance().getClient();
        this.handler = HttpClientManager.getInstance().getHandler();
    }

    /**
     * Same check as JsonRequest: the URL text after "https://" must begin with a trusted CN and go
     * on with "/", ":", "?", "#" or end there, and that certificate must not have expired.
     */
    private boolean hasValidCertificate(){
        // url must be set before enqueue, as the check reads it directly.
        return JsonRequest.hasValidCertificate(url);
    }

    /**
     * Used by the early-return branches in onResponse so each still ends with a main-thread
     * onComplete 50 ms later.
     */
    private void postComplete(final ResultCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        }, 50);
    }

    /**
     * Text fields are added in the map's key iteration order; the file part is always added, named
     * "file" with filename "img" and type application/octet-stream.
     */
    public MultipartRequest build() {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (formParams != null) {
            Iterator<String> iterator = formParams.keySet().iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                builder.addFormDataPart(key, formParams.get(key));
            }
        }
        builder.addFormDataPart("file", "img", RequestBody.create(MediaType.parse("application/octet-stream"), fileData));
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        DebugLog.d("网络请求", "请求接口 ==> " + url);
        requestBuilder.post(builder.build());
        request = requestBuilder.build();
        return this;
    }

    public MultipartRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public MultipartRequest setFormParams(Map<String, String> formParams) {
        this.formParams = formParams;
        return this;
    }

    public MultipartRequest setFileData(byte[] fileData) {
        this.fileData = fileData;
        return this;
    }

    /**
     * 上传文件专用异步请求
     *
     * @param callback 请求结果回调
     */
    public void enqueue(final ResultCallback callback) {
        // Called on the caller's thread. A mismatch reports DJ020 via onRejected, with no onStart
        // or onComplete.
        if(!hasValidCertificate()){
            callback.onRejected("DJ020", "CertPathValidatorException Error");
            return;
        }
        if (callback != null) {
            DebugLog.d("网络请求","请求开始");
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

                // Passing this same Callback makes a retry's failure re-enter here: failures at
                // counts 0 and 1 resend, and the third reaches the report below. onStart is not
                // posted again for retries.
                if (retryCount < 2) {
                    retryCount += 1;
                    client.newCall(call.request()).enqueue(this);
                    return;
                }
                // String.valueOf turns a null message into "null", so the matches below never see
                // null.
                final String errMsg = String.valueOf(e.getMessage());
                if (callback != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike JsonRequest, only "timeout" and "timed out" count as timeouts
                            // here.
                            if(errMsg.contains("CertPathValidatorException"))
                            {//证书校验失败
                                callback.onFailure("DJ020", "Request VSSCert Fail：" + errMsg);
                            }else if((errMsg.contains("timeout"))||(errMsg.contains("timed out")))
                            {//超时
                                callback.onFailure("DJ026", "Request Timeout：" + errMsg);
                            }else
                            {   //其他错误
                                callback.onFailure("DJ022", "Request Fail：" + errMsg);
                            }
                            DebugLog.d("网络请求",  "请求失败原因 ==> " + errMsg);
                            callback.onComplete();
                        }
                    }, 50);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whole and the HTTP status is not checked; every failure branch
                // below is followed by postComplete.
                final String result = response.body().string();
                DebugLog.d("网络请求", "请求结束----请求结果 ==> " + result);
                if (TextUtils.isEmpty(result)) {
                    callback.onFailure("DJ012", "Return Empty Result："+"FileUpLoad");
                    postComplete(callback);
                    return;
                }

                int bodyStart = result.indexOf("<body>");
                int bodyEnd = result.indexOf("</body>");
                // 6 is the length of "<body>", so the end tag must start at or after the content;
                // "<body></body>" passes with an empty message.
                if (bodyStart < 0 || bodyEnd < bodyStart + 6) {
                    callback.onFailure("DJ015", "VSS Parse Exception ：");
                    postComplete(callback);
                    return;
                }
                String msg = result.substring(bodyStart + 6, bodyEnd).trim();
                // An empty message still splits into one empty record, which then fails the
                // field-1 lookup as DJ015.
                String[] msgArr = msg.split("<EOL>");

                String[] otherMsg;

                for (String anArrStr : msgArr) {
                    // split takes a regex, so the pipe is escaped to match a literal "|".
                    otherMsg = anArrStr.split("\\|");
                    int status;
                    try {
                        // "0" parses to 0; " 0" with a space throws NumberFormatException and is
                        // reported as DJ015.
                        status = Integer.valueOf(otherMsg[1]);
                    } catch (IndexOutOfBoundsException | NumberFormatException ex) {
                        callback.onFailure("DJ015", "VSS Parse Exception ：");
                        postComplete(callback);
                        return;
                    }
                    // Field 1 is a numeric status. A non-zero status stops all processing and
                    // looks up its message by that status string. A missing or non-numeric value
                    // is reported as a parse failure.
                    if (status != 0) {
                        // 文件上传有异常
                        callback.onFailure("DJ014", "File Upload Exception："+GlobalConfig.errorMessages.get(otherMsg[1]));
                        postComplete(callback);
                        return;

                    } else {
                        // 文件上传正常
                        if (otherMsg.length < 6) {
                            // A status-0 record needs six fields, since indices 0 to 5 are passed
                            // to UploadResponseBean.
                            callback.onFailure("DJ015", "VSS Parse Exception ：");
                            postComplete(callback);
                            return;
                        }
                        // Fields past index 5 are ignored.
                        UploadResponseBean uploadResponseBean = new UploadResponseBean(otherMsg[0], otherMsg[1], otherMsg[2],
                                otherMsg[3], otherMsg[4], otherMsg[5]);
                        // An empty file id reports DJ014 but does not stop the loop, so later
                        // records are still handled.
                        if (TextUtils.isEmpty(uploadResponseBean.getFileId()))
                        {
                            callback.onFailure("DJ014", "FID解析为空");
                        }
                        else
                        {
                            // Each status-0 record calls onFileUploaded, so a reply of two good
                            // records gives two calls before the single onComplete; a later
                            // non-zero record returns after earlier ones were already reported.
                            callback.onFileUploaded(uploadResponseBean.getFileId());
                        }
                    }
                }
                // Reached only when every record had status 0 and enough fields; it posts the one
                // onComplete for the whole reply.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                    }
                }, 50);
            }
        });
    }
}
