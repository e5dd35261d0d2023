/*
 * Uploads a File or a byte array, with the token from an UpLoadImgFid, as a multipart request
 * through HttpUtils. It reports the result by filling in that same UpLoadImgFid and sending it to
 * the caller's Handler as message 273. upload starts an AsyncTask whose background step builds the
 * parameter map and the listener. A successful response whose body holds text between <body> and
 * <EOL></body> yields error code "00" with that text as the return string; every other path sets
 * "99" and an empty string. The constructor used decides which of file and fileBytes is set, and a
 * null file selects the byte upload and the "PDF" format.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilalix.com.bean.upload.UpLoadImgFid;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.callback.TokenListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class VssFileUploader {


    private final String tag = VssFileUploader.class.getSimpleName();
    private Context context;
    private Handler handler;
    private File file;
    /**
     * The listener mutates this object and then sends it as the message object, so the receiver
     * reads the outcome from it.
     */
    private UpLoadImgFid uploadFid;
    private byte[] fileBytes;

    public VssFileUploader(Context context, UpLoadImgFid uploadFid, File file, Handler handler) {
        this.context = context;
        this.uploadFid = uploadFid;
        this.file = file;
        this.handler = handler;
    }

    public VssFileUploader(Context context, UpLoadImgFid uploadFid, byte[] fileBytes, Handler handler) {
        this.context = context;
        this.uploadFid = uploadFid;
        this.fileBytes = fileBytes;
        this.handler = handler;
    }

    public static VssFileUploader create(Context context, UpLoadImgFid uploadFid, File file, Handler handler) {
        return new VssFileUploader(context, uploadFid, file, handler);
    }


    public static VssFileUploader create(Context context, UpLoadImgFid uploadFid, byte[] fileBytes, Handler handler) {
        return new VssFileUploader(context, uploadFid, fileBytes, handler);
    }

    /**
     * Each call runs a new task, and the result arrives only through the Handler, never as a
     * return value.
     */
    public void upload() {
        new UploadTask().execute();
    }

    private class UploadTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {

            TokenListener certApplyListener = new TokenListener() {
                @Override
                public void onSuccess(Call call, Response response) {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            // Line breaks and tabs are stripped first; the greedy group then runs
                            // to the last <EOL> before </body>, so <body>ab<EOL> </body> yields
                            // ab.
                            String res = response.body().string().replaceAll("\\n|\\t|\\r", "");
                            Pattern pattern = Pattern.compile("<body>([\\s\\S]+)<EOL>\\s*</body>");
                            Matcher matcher = pattern.matcher(res);
                            if (matcher.find()) {
                                String vssReturnStr = matcher.group(1);
                                uploadFid.setErrorCode("00");
                                uploadFid.setVssReturnStr(vssReturnStr);
                                uploadFid.setImageFormat(file != null ? FileUtil.getFileExtension(file).toUpperCase() : "PDF");
                                // Success and failure share this message code, so receivers tell
                                // them apart by the error code.
                                Message.obtain(handler, 273, uploadFid).sendToTarget();
                                return;
                            }
                        }
                    } catch (IOException e) {
                        Logger.error("VSSFileUploadUtil", Log.getStackTraceString(e));
                    }
                    // Reached on a non-successful response, a null body, no match, or an
                    // IOException while reading the body.
                    uploadFid.setVssReturnStr("");
                    uploadFid.setErrorCode("99");
                    Logger.error("VSSFileUploadUtil", "onResponse");
                    Message.obtain(handler, 273, uploadFid).sendToTarget();
                }

                @Override
                public void onError(Request request, Exception e) {
                    Logger.error(tag, "onError---" + Log.getStackTraceString(e));
                    switch ("prod") {
                        case "dev":
                            break;
                        case "sit":
                            break;
                        case "uat":
                            break;
                        case "prod":
                            break;
                        default:
                            break;
                    }
                    uploadFid.setVssReturnStr("");
                    uploadFid.setErrorCode("99");
                    Logger.error("VSSFileUploadUtil", "onFailure" + Log.getStackTraceString(e));
                    Message.obtain(handler, 273, uploadFid).sendToTarget();

                }

                // onStart, onException and onFailure report the same failure as onError and differ
                // only in what they log.
                @Override
                public void onStart() {
                    Logger.error(tag, "onCertNonExist");

                    uploadFid.setVssReturnStr("");
                    uploadFid.setErrorCode("99");
                    Message.obtain(handler, 273, uploadFid).sendToTarget();
                }

                @Override
                public void onException(Exception e) {
                    Logger.error(tag, "onNonConnectNet---" + Log.getStackTraceString(e));


                    uploadFid.setVssReturnStr("");
                    uploadFid.setErrorCode("99");
                    Message.obtain(handler, 273, uploadFid).sendToTarget();
                }


                @Override
                public void onFailure(Exception e) {
                    Logger.error(tag, "onCertMatchFail---" + Log.getStackTraceString(e));
                    uploadFid.setVssReturnStr("");
                    uploadFid.setErrorCode("99");
                    Message.obtain(handler, 273, uploadFid).sendToTarget();
                }
            };

            Map<String, Object> map = new HashMap<>();
            map.put("Token", uploadFid.getVssToken());
            // Holds the File when one was given, otherwise the byte array.
            map.put("File", file != null ? file : fileBytes);

            String url;
            // The switch value is the literal "prod", which matches only default, so the blocking
            // uploadMultipart runs; every branch uses the same URL and passes "application/pdf" as
            // the content type for either input.
            switch ("prod") {
                case "dev":
                    url = "https://upload.example/VSS/FileUpload";
                    HttpUtils.uploadMultipartAsync(context, url, uploadFid.getFileName(), map, "application/pdf", certApplyListener);
                    break;
                case "sit":
                    url = "https://upload.example/VSS/FileUpload";
                    HttpUtils.uploadMultipartAsync(context, url, uploadFid.getFileName(), map, "application/pdf", certApplyListener);
                    break;
                default:
                    url = "https://upload.example/VSS/FileUpload";
                    HttpUtils.uploadMultipart(context, url, uploadFid.getFileName(), map, "application/pdf", certApplyListener);
                    break;
            }

            return null;
        }
    }


}
