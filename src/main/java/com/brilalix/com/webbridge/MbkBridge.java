/*
 * Starts identity and live verification flows in LiveVerificationManager from JSON payloads sent
 * by the web page. Two of the FromJson entry points store their payload in currentTransaction, and
 * startTransaction and startIdvTransaction replay whatever was stored last. Every parse or start
 * error is caught and only logged, and no method here sends a reply to the page.
 */
package com.brilalix.com.webbridge;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.utils.LiveVerificationManager;
import com.brilalix.com.utils.Logger;

public class MbkBridge extends BridgeBase {
    
    /**
     * Shared by both replay methods, so startTransaction can replay a payload stored by
     * startIdvTransactionFromJson, and the other way round.
     */
    private static String currentTransaction;

    public static void startTransaction(Activity activity) {
        // Before any payload is stored this passes null, which fails during the field reads and is
        // only logged.
        startTransactionFromJson(activity, currentTransaction);
    }

    public static void startTransactionFromJson(Activity activity, String json) {

        try {
            // Stored before parsing, so even a payload that fails to parse is kept and replayed
            // later.
            currentTransaction = json;
            String token = "";
            token = JSON.parseObject(json).getString("token");
            String transactionId = JSON.parseObject(json).getString("transID");
            String form = JSON.parseObject(json).getString("systemCode");
            String channel = JSON.parseObject(json).getString("channel");
            String idType = JSON.parseObject(json).getString("idType");
            String language = JSON.parseObject(json).getString("language");
            String phoneNumber = JSON.parseObject(json).getString("phoneNumber");
            String transactionType = JSON.parseObject(json).getString("transactionType");
            // A null or empty transactionType becomes ""; the other fields are passed as parsed
            // and may be null. The JSON keys transID and systemCode feed transactionId and form.
            LiveVerificationManager.getInstance().startIdvCapture(activity, token, transactionId, form, channel, idType, language, phoneNumber, TextUtils.isEmpty(transactionType) ? "" : transactionType);

        } catch (Exception e) {
            Logger.error("apps", Log.getStackTraceString(e));

        }

    }

    public static void startIdvTransaction(Activity activity) {
        startIdvTransactionFromJson(activity, currentTransaction);

    }

    /**
     * Reads the same fields as startTransactionFromJson but starts the ID check, and it does not
     * update currentTransaction, so this payload cannot be replayed.
     */
    public static void startTransactionAltFromJson(Activity activity, String json) {
        try {
            String token = JSON.parseObject(json).getString("token");
            String transactionId = JSON.parseObject(json).getString("transID");
            String form = JSON.parseObject(json).getString("systemCode");
            String channel = JSON.parseObject(json).getString("channel");
            String idType = JSON.parseObject(json).getString("idType");
            String language = JSON.parseObject(json).getString("language");
            String phoneNumber = JSON.parseObject(json).getString("phoneNumber");
            String transactionType = JSON.parseObject(json).getString("transactionType");

            LiveVerificationManager.getInstance().startIdvCheckId(activity, token
                    , transactionId, form, channel, idType, language, phoneNumber, TextUtils.isEmpty(transactionType) ? "" : transactionType);
        } catch (Exception e) {
            Logger.error("apps", Log.getStackTraceString(e));
        }
    }

    public static void startIdvTransactionFromJson(Activity activity, String json) {

        try {
            currentTransaction = json;
            String token = "";
            token = JSON.parseObject(json).getString("token");

            String transactionId = JSON.parseObject(json).getString("transID");

            String form = JSON.parseObject(json).getString("systemCode");
            String channel = JSON.parseObject(json).getString("channel");
            String idType = JSON.parseObject(json).getString("idType");
            String language = JSON.parseObject(json).getString("language");
            String phoneNumber = JSON.parseObject(json).getString("phoneNumber");
            // These two idv fields are read only by this flow.
            String idvSeqNum = JSON.parseObject(json).getString("idvSeqNum");
            String idvFid = JSON.parseObject(json).getString("idvFID");
            String transactionType = JSON.parseObject(json).getString("transactionType");
            LiveVerificationManager.getInstance().startFrpLive(activity, token, transactionId, form, channel, idType, language, phoneNumber, idvSeqNum, idvFid, TextUtils.isEmpty(transactionType) ? "" : transactionType);

        } catch (Exception e) {
            Logger.error("apps", Log.getStackTraceString(e));

        }
    }


}
