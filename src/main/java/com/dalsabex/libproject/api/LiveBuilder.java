/*
 * The host starts the SDK through two calls. configCertsArray stores the certificates statically
 * for the HTTP client and opens the certificate screen. startLiveForResult loads the API
 * configuration and preferences, and packs the request values and screen size into an
 * FRPRequestData. It then sets the voice switch and opens the index screen with that data as the
 * extra BaseActivity reads back.
 */
package com.dalsabex.libproject.api;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.dalsabex.libproject.activity.FRPConfigCertsActivity;
import com.dalsabex.libproject.activity.FRPIndexActivity;
import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.config.AppConfig;
import com.dalsabex.libproject.http.HttpClientManager;
import com.dalsabex.libproject.livelib.config.ApiConfig;
import com.dalsabex.libproject.livelib.util.PreferenceUtils;
import com.dalsabex.libproject.livelib.util.SoundPlayer;

import java.security.cert.Certificate;

/**
 * The host's entry to face liveness: hand over the pinned certificates (result 1284 when set,
 * 1285 when not, request 1283), then start the check (request 1280; result 1281 pass, 1282 fail).
 */
public class LiveBuilder {

    public void configCertsArray(String appID, String transactionUniqueID, String systemCode, String channel,
                                 Certificate[] certificates, Activity activity) {
        // Set before any request, because HttpClientManager reads them when it first builds.
        HttpClientManager.trustedCertificates = certificates;
        activity.startActivityForResult(new Intent(activity, FRPConfigCertsActivity.class), 1283);
    }

    public void startLiveForResult(String appID, String transactionUniqueID, String transactionType,
                                   String systemCode, String channel, String idvSeqNum1, String idvFID1,
                                   String language, String idType, String deviceNo, String clientVersion,
                                   String deviceMacAddress, String deviceNetWork, boolean voiceEnabled,
                                   Activity activity) {
        // Both are loaded on every start, before the index screen opens.
        ApiConfig.load(activity);
        PreferenceUtils.init(activity, "FRP");
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The screen size goes out as width*height in pixels, for example 1080*2340.
        FRPRequestData requestData = new FRPRequestData(appID, transactionUniqueID, transactionType, systemCode,
                channel, language, idType, deviceNo, clientVersion, deviceNetWork,
                metrics.widthPixels + "*" + metrics.heightPixels, deviceMacAddress);
        requestData.setIdvSeqNum1(idvSeqNum1);
        requestData.setIdvFID1(idvFID1);
        // This static switch is shared by every FRP screen in the run. It is assigned whether
        // voice is on or off, so a previous run's value never carries over.
        AppConfig.soundEnabled = voiceEnabled;
        if (voiceEnabled) {
            // The first screen plays its welcome prompt in the request's language.
            SoundPlayer.getInstance().init(activity, language);
        }
        Intent intent = new Intent(activity, FRPIndexActivity.class);
        // The key must match the one BaseActivity.loadRequestData reads.
        intent.putExtra("FRPRequestData", requestData);
        activity.startActivityForResult(intent, 1280);
    }
}
