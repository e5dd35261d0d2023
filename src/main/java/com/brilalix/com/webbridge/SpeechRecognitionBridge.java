/*
 * Starts speech recognition for a web page. The token is read from the request JSON. When
 * microphone permission is held, the given SpeechDialog is shown, and each result it reports is
 * sent back to the page with that token. Without permission, a permission request is made through
 * the host. On grant, showDialog only shows the dialog and sets no result callback.
 */
package com.brilalix.com.webbridge;

import android.content.Context;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.callback.KeyValueCallback;
import com.brilalix.com.constants.PermissionConfig;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.speech.SpeechDialog;
import com.brilalix.com.speech.bean.RecgResultResponse;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.hybrid.JsBridge;

import java.util.List;

public class SpeechRecognitionBridge extends BridgeBase {

    public static void startRecognition(final Context context, final Object host, String data, final WebView webView, final SpeechDialog dialog) {
        JSONObject jsonObject = JSONObject.parseObject(data);
        String language = jsonObject.getString("language");

        String dialect = jsonObject.getString("dialect");
        // The token is captured by the result callback, so each reply carries the token of the
        // request that opened the dialog.
        final String token = jsonObject.getString("token");
        if ("ma".equals(dialect)) {
        } else if ("ca".equals(dialect)) {
        }

        // With RECORD_AUDIO permission a non-null dialog is shown. Without it, a permission
        // request with code 4101 is made.
        if (PermissionUtils.isGranted(context, Permissions.RECORD_AUDIO.getPermission())) {
            // A null dialog is skipped here, so nothing is shown.
            if (dialog != null) {
                dialog.show();
                dialog.setResultCallback(new KeyValueCallback() {
                    @Override
                    public void handleKeyValue(String key, String value) {
                        // Each result dismisses the dialog and passes the result to the page as
                        // "returnRecgResult".
                        dialog.dismiss();
                        RecgResultResponse recgResultResponse = new RecgResultResponse();
                        // Replies always use state "00" with an empty error message. The
                        // recognized key becomes the keyword.
                        recgResultResponse.setState("00");
                        recgResultResponse.setErrorMessage("");
                        recgResultResponse.setToken(token);
                        recgResultResponse.setKeyword(key);
                        JsBridge.getInstance().callWithStringParam(webView, "returnRecgResult", JSONObject.toJSONString(recgResultResponse), defaultCallback);
                    }
                });
            }
        } else
                PermissionHelper.requestPermission(host, Permissions.RECORD_AUDIO, PermissionConfig.REQUEST_RECORD_AUDIO
                        , new PermissionUtils.PermissionCallback() {
                            // A denial is ignored, so the page gets no reply.
                            @Override
                            public void onDenied(int requestCode, List<String> perms) {
                            }

                            @Override
                            public void onGranted(int requestCode, List<String> perms) {
                                // The request code and the permission are both checked again
                                // before showing the dialog.
                                if (PermissionConfig.REQUEST_RECORD_AUDIO == requestCode) {
                                    if (PermissionUtils.isGranted(context, Permissions.RECORD_AUDIO.getPermission())) {
                                        showDialog(dialog);
                                    }
                                }
                            }
                        });
    }

    /**
     * Expects a non-null dialog, because unlike the granted path it does not check for null.
     */
    private static void showDialog(SpeechDialog dialog) {
        dialog.show();
    }
}
