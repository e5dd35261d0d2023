/*
 * Builds request bodies for the liveness, selfie upload, parameter, sequence-number and logging
 * calls, and sends them through ApiExecutor from one eagerly created instance. Each public call
 * reads FRPRequestData from the given ApiBuilder and fills a map of fields. It then writes the
 * url, the type and a JSON or form payload into that same builder before sending, plus a method
 * name for the JSON calls. Type 1 calls report back through the caller's ResultCallback, while the
 * log calls use type 2 and pass no callback.
 */
package com.dalsabex.libproject.model;

import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.livelib.config.ApiConfig;
import com.dalsabex.libproject.livelib.util.DeviceInfo;
import com.dalsabex.libproject.livelib.util.JsonUtil;
import com.dalsabex.libproject.livelib.util.TimeUtil;
import com.dalsabex.libproject.model.basebean.ApiBuilder;

import java.util.HashMap;
import java.util.Map;

public class FrpApiModel extends ApiExecutor {

    private FrpApiModel() {
    }

    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final FrpApiModel frpApiModel = new FrpApiModel();

    public static FrpApiModel getInstance() {
        return frpApiModel;
    }

    /**
     * Thirteen fields shared by most calls: eight from the request data, three from DeviceInfo, an
     * empty ipAddress and a fixed sdkVersion.
     */
    protected Map buildBaseParams(FRPRequestData data) {
        Map params = new HashMap();
        params.put("appID", data.getAppID());
        params.put("transactionUniqueID", data.getTransactionUniqueID());
        params.put("systemCode", data.getSystemCode());
        params.put("channel", data.getChannel());
        params.put("language", data.getLanguage());
        params.put("idType", data.getIdType());
        params.put("deviceNo", data.getDeviceNo());
        params.put("deviceMerchant", DeviceInfo.getDeviceMerchant());
        params.put("deviceModel", DeviceInfo.getDeviceModel());
        params.put("deviceOSVersion", DeviceInfo.getDeviceOsVersion());
        params.put("ipAddress", "");
        params.put("sdkVersion", "1.2.3-20200327");
        params.put("clientVersion", data.getClientVersion());
        return params;
    }

    /**
     * Unlike the base map, this one drops idType and deviceNo and adds the device OS, network and
     * screen, an empty MAC address, the default time zone id, and the message under
     * eventTrackingMsg.
     */
    protected Map buildLogParams(FRPRequestData data, String msg) {
        Map params = new HashMap();
        params.put("appID", data.getAppID());
        params.put("transactionUniqueID", data.getTransactionUniqueID());
        params.put("systemCode", data.getSystemCode());
        params.put("channel", data.getChannel());
        params.put("language", data.getLanguage());
        params.put("deviceMerchant", DeviceInfo.getDeviceMerchant());
        params.put("deviceModel", DeviceInfo.getDeviceModel());
        params.put("deviceOSVersion", DeviceInfo.getDeviceOsVersion());
        params.put("deviceOs", "Android");
        params.put("deviceNetwork", data.getDeviceNetWork());
        params.put("deviceScreen", data.getDeviceScreen());
        params.put("deviceMacAddress", "");
        params.put("ipAddress", "");
        params.put("clientVersion", data.getClientVersion());
        params.put("sdkVersion", "1.2.3-20200327");
        params.put("eventTimezone", TimeUtil.getTimeZoneId());
        params.put("extension", "");
        params.put("eventTrackingMsg", msg);
        return params;
    }

    /**
     * Identity fields here are fixed literals rather than request data; only the three device
     * fields are read live, and the given string goes under log.
     */
    protected Map buildDefaultParams(String log) {
        Map params = new HashMap();
        params.put("appID", "com.example.frpAndroid");
        params.put("transactionUniqueID", "00000000");
        params.put("systemCode", "EWA-HK");
        params.put("channel", "A");
        params.put("language", "T");
        params.put("idType", "NM");
        params.put("deviceNo", "00000000");
        params.put("deviceMerchant", DeviceInfo.getDeviceMerchant());
        params.put("deviceModel", DeviceInfo.getDeviceModel());
        params.put("deviceOSVersion", DeviceInfo.getDeviceOsVersion());
        params.put("ipAddress", "");
        params.put("sdkVersion", "1.2.3-20200327");
        params.put("clientVersion", "0.0");
        params.put("log", log);
        return params;
    }

    public void sendLog(ApiBuilder builder) {
        FRPRequestData data = builder.getData();
        // The base map is serialized to JSON and that string becomes the log value inside the
        // default map, so the body is JSON carrying a nested JSON string.
        Map temp = buildBaseParams(data);
        String logBase64 = JsonUtil.toJson(temp);
        Map params = buildDefaultParams(logBase64);
        builder.url(ApiConfig.postLogUrl)
                .method("log")
                .showDialog(false)
                .type(2)
                .json(JsonUtil.toJson(params));
        // A null callback works only because type 2 makes sendJsonRequest drop every outcome.
        sendJsonRequest(builder, null);
    }

    public void uploadImage(ApiBuilder builder, int sequence, byte[] imgByte, ResultCallback resultCallback) {
        FRPRequestData data = builder.getData();
        String token = null;
        Map<String, String> params = new HashMap<>();
        // Sequences 1 and 2 send the encrypted tokens 2 and 3, and 3 to 8 send selfie tokens 1, 2,
        // 4, 5, 7 and 8 in that order; for example, sequence 5 sends selfie token 4.
        if(sequence == 1){
            token = data.getTokenEncry2();
        }else if(sequence == 2){
            token = data.getTokenEncry3();
        }else if(sequence == 3){
            token = data.getSelfieToken1();
        }else if(sequence == 4){
            token = data.getSelfieToken2();
        }else if(sequence == 5){
            token = data.getSelfieToken4();
        }else if(sequence == 6){
            token = data.getSelfieToken5();
        }else if(sequence == 7){
            token = data.getSelfieToken7();
        }else if(sequence == 8){
            token = data.getSelfieToken8();
        }
        // other sequences are sent without a token entry
        if (sequence >= 1 && sequence <= 8) {
            // The key is added even when the chosen token is null.
            params.put("Token", token);
        }

        // position keeps the sequence on the builder; no method name is set for uploads.
        builder.url(ApiConfig.uploadUrl)
                .showDialog(false)
                .type(1)
                .position(sequence)
                .setArguments(params)
                .imgByte(imgByte);
        sendFormRequest(builder, resultCallback);
    }


    public void sendLogMessage(ApiBuilder builder, String msg) {
        FRPRequestData data = builder.getData();
        Map params = buildBaseParams(data);
        // Concatenating with an empty string turns a null msg into the text null instead of a null
        // value.
        params.put("log", "" + msg);
        builder.url(ApiConfig.postLogUrl)
                .method("log")
                .showDialog(false)
                .type(2)
                .json(JsonUtil.toJson(params));
        sendJsonRequest(builder, null);
    }

    /**
     * getParams and getSeqNum send the same base body and differ only in url and method name.
     */
    public void getParams(ApiBuilder builder, ResultCallback resultCallback) {
        FRPRequestData data = builder.getData();
        Map params = buildBaseParams(data);
        builder.url(ApiConfig.serverConfigUrl)
                .type(1)
                .method("getParams")
                .showDialog(false)
                .json(JsonUtil.toJson(params));
        sendJsonRequest(builder, resultCallback);
    }

    public void getSeqNum(ApiBuilder builder, ResultCallback resultCallback) {
        FRPRequestData data = builder.getData();
        Map params = buildBaseParams(data);
        builder.url(ApiConfig.seqNumberUrl)
                .method("getSeqNum")
                .showDialog(false)
                .type(1)
                .json(JsonUtil.toJson(params));
        sendJsonRequest(builder, resultCallback);
    }

    /**
     * Sends only the transaction id and six sequence-number and file-id pairs, for selfie slots 1,
     * 2, 4, 5, 7 and 8, the same slots uploadImage sends tokens for with sequences 3 to 8.
     */
    public void uploadSelfie(ApiBuilder builder, ResultCallback resultCallback) {
        FRPRequestData data = builder.getData();
        Map params = new HashMap();
        params.put("transactionUniqueID", data.getTransactionUniqueID());
        params.put("selfieSeqNum1", data.getSelfieSeqNum1());
        params.put("selfieFID1", data.getSelfieFID1());
        params.put("selfieSeqNum2", data.getSelfieSeqNum2());
        params.put("selfieFID2", data.getSelfieFID2());
        params.put("selfieSeqNum4", data.getSelfieSeqNum4());
        params.put("selfieFID4", data.getSelfieFID4());
        params.put("selfieSeqNum5", data.getSelfieSeqNum5());
        params.put("selfieFID5", data.getSelfieFID5());
        params.put("selfieSeqNum7", data.getSelfieSeqNum7());
        params.put("selfieFID7", data.getSelfieFID7());
        params.put("selfieSeqNum8", data.getSelfieSeqNum8());
        params.put("selfieFID8", data.getSelfieFID8());
        builder.url(ApiConfig.uploadFacialImageUrl)
                .method("uploadSelf")
                .showDialog(false)
                .type(1)
                .json(JsonUtil.toJson(params));
        sendJsonRequest(builder, resultCallback);
    }

    /**
     * Adds the transaction type, one idv pair, two frp pairs, and the best and next info to the
     * base fields.
     */
    public void liveCheck(ApiBuilder builder, ResultCallback resultCallback) {
        FRPRequestData data = builder.getData();
        Map params = buildBaseParams(data);
        params.put("transactionType", data.getTransactionType());
        params.put("idvFID1", data.getIdvFID1());
        params.put("idvSeqNum1", data.getIdvSeqNum1());
        params.put("frpFID2", data.getIdvFID2());
        params.put("frpSeqNum2", data.getFrpSeqNum2());
        params.put("frpFID3", data.getIdvFID3());
        params.put("frpSeqNum3", data.getFrpSeqNum3());
        params.put("bestInfo", data.getBestInfo());
        params.put("nextInfo", data.getNextInfo());
        builder.url(ApiConfig.faceLivenessUrl)
                .method("liveCheck")
                .showDialog(false)
                .type(1)
                .json(JsonUtil.toJson(params));
        sendJsonRequest(builder, resultCallback);
    }
}
