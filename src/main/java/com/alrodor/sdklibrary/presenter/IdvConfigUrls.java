/*
 * Holds the SDK's endpoint URLs as static fields, which loadConfig fills from the bundled
 * IDVConfig.json asset.
 */
package com.alrodor.sdklibrary.presenter;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alrodor.sdklibrary.util.AssetUtils;

public class IdvConfigUrls {

    /**
     * Each field stays null until loadConfig runs, and a key missing from the JSON leaves its
     * field null.
     */
    public static String getSeqNumberUrl;
    public static String fileUploadUrl;
    public static String idvCheckIdUrl;
    public static String idvCaptureIdImageUrl;
    public static String postLogUrl;
    public static String eventTrackingUrl;
    public static String serverConfigUrl;
    public static String idvGetSdkParamUrl;

    // Reads the endpoint URLs from the bundled config asset before returning
    public static void loadConfig(final Context context) {
        // Calling run() rather than start() executes the body on the calling thread, which is what
        // makes the fields set by the time loadConfig returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String configContent = AssetUtils.readAssetAsString("IDVConfig.json", context.getApplicationContext());
                JSONObject json = JSONObject.parseObject(configContent);
                getSeqNumberUrl = json.getString("getSeqNumber");
                fileUploadUrl = json.getString("fileUpload");
                idvCheckIdUrl = json.getString("idvCheckID");
                idvCaptureIdImageUrl = json.getString("idvCaptureIDImage");
                postLogUrl = json.getString("postlog");
                eventTrackingUrl = json.getString("eventTracking");
                serverConfigUrl = json.getString("serverConfig");
                idvGetSdkParamUrl=json.getString("IdvGetSDKParam");
            }
        }).run();

    }
}
