/*
 * Handles page requests that touch the hosting MainActivity or installed apps: returning to the
 * MBK screen, toggling screenshot protection, and checking whether another app is installed. The
 * first two cast the context to MainActivity, so they work only when called with that activity.
 */
package com.brilalix.com.webbridge;

import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.constants.JsonKeys;
import com.brilalix.com.utils.ShareUtil;

public class SystemBridge extends BridgeBase {
    public static final String MODULE_NAME = "b";



    public static void backToMbk(Context context, WebView webView, String params) {
        // A context of any other class throws ClassCastException here, before any reply is sent.
        MainActivity activity = (MainActivity)context;
        activity.dismissDialogs();
        activity.navigateTo("MBK");

        // Dialogs are dismissed before navigation. The reply uses sendResult, so its state
        // reflects only whether params parses.
        sendResult(webView, "backToMBK", params, "", "");
    }

    public static void setScreenShotEnabled(Context context, String params) {
        try {
            JSON.parseObject(params).getString("token");
            String action = JSON.parseObject(params).getString("actionId");
            // "screenShotOff" sets FLAG_SECURE to block screenshots and screen capture, and
            // "screenShotOn" clears it. Any other value changes nothing, and no reply is sent in
            // either case.
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "screenShotOn":
                        ((MainActivity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        break;
                    case "screenShotOff":
                        ((MainActivity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                        break;
                }
            }
        } catch (Exception e) {
        }
    }


    public static void isTargetAppExist(Context context, WebView webView, String params) {
        String token = "";
        boolean isExist = false;
        try {
            token = JSON.parseObject(params).getString(JsonKeys.TOKEN_KEY);
            String appPkg = JSON.parseObject(params).getString("whichApp");
            if (!TextUtils.isEmpty(appPkg)) {
                isExist = ShareUtil.isAppInstalled(context, appPkg);
            }
        } catch (Exception e) {
        }

        // Runs outside the try, so a reply is always sent. "99" covers both an app that is not
        // installed and a bad or missing whichApp.
        sendCommonResult(webView, isExist ? "00" : "99", "isTargetAppExist", token, "", "", "");
    }


}
