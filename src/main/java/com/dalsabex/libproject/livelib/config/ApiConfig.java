/*
 * Reads FRPConfig.json through FileUtil with the application context, parses it as one JSON object
 * and copies seven string entries into public static fields. load must run before any of these
 * fields is read, and a field stays null until its key has been loaded once.
 */
package com.dalsabex.libproject.livelib.config;

import android.content.Context;

import com.dalsabex.libproject.livelib.util.FileUtil;
import com.dalsabex.libproject.livelib.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiConfig {

    public static String uploadUrl;
    public static String seqNumberUrl;
    public static String faceLivenessUrl;
    public static String eventTrackingUrl;
    public static String postLogUrl;
    public static String serverConfigUrl;
    public static String uploadFacialImageUrl;

    /**
     * 从 FRPConfig.json 加载本类所需的静态数据。
     */
    public static void load(Context context) {
        try {
            String data = FileUtil.readFile("FRPConfig.json", context.getApplicationContext());
            JSONObject jsonObject = new JSONObject(data);
            // getString throws JSONException on a missing key, so assignment stops at the first
            // bad key. Fields set above it take new values, and the rest keep their old ones.
            uploadUrl = jsonObject.getString("fileUpload");
            seqNumberUrl = jsonObject.getString("getSeqNumber");
            faceLivenessUrl = jsonObject.getString("faceLiveness");
            postLogUrl = jsonObject.getString("postlog");
            eventTrackingUrl = jsonObject.getString("eventTracking");
            serverConfigUrl = jsonObject.getString("serverConfig");
            uploadFacialImageUrl = jsonObject.getString("uploadFacialImage");
        } catch (JSONException e) {
            // Logger is off by default, so a parse failure is silent unless it was enabled.
            Logger.error(ApiConfig.class.getName(), "json 解析异常：" + e.getMessage());
        }

    }
}
