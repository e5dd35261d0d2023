/*
 * Builds the request bodies for the identity verification endpoints and sends them through
 * BaseApiModel, with one public method per endpoint. Each method reads the IdvRequestData carried
 * by the caller's ApiBuilder and merges it with DeviceInfo details into a map. It serialises the
 * map with JsonUtil, then sets an IdvConfigUrls URL, method name, type and dialog flag on the same
 * builder before posting. Type 1 calls report through the caller's callback. sendEvent, sendLog
 * and sendSimpleLog use type 2 with a null callback, so their outcomes are dropped.
 */
package com.alrodor.sdklibrary.model;

import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.presenter.IdvConfigUrls;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;
import com.alrodor.sdklibrary.util.DateUtil;
import com.alrodor.sdklibrary.util.DeviceInfo;
import com.alrodor.sdklibrary.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class IdvApiModel extends BaseApiModel {

    /**
     * Created eagerly, and the private constructor makes every caller share this one instance. It
     * has no instance fields, so concurrent calls share no state here.
     */
    private static final IdvApiModel instance = new IdvApiModel();

    public static IdvApiModel getInstance() {
        return instance;
    }

    private IdvApiModel() {
    }

    /**
     * Common fields sent by getParams, getSeqNum, captureIdImage, checkId and both log methods.
     * The IP address is always empty and the SDK version is a fixed literal. Each call returns a
     * fresh map, so callers can add keys such as transactionType without affecting other requests.
     */
    protected Map buildBaseParams(IdvRequestData idvRequestData) {

        Map map = new HashMap<String, String>();

        map.put("appID", idvRequestData.getAppID());
        map.put("transactionUniqueID", idvRequestData.getTransactionUniqueID());
        map.put("systemCode", idvRequestData.getSystemCode());
        map.put("channel", idvRequestData.getChannel());
        map.put("language", idvRequestData.getLanguage());
        map.put("idType", idvRequestData.getIdType());
        map.put("deviceNo", idvRequestData.getDeviceNo());
        map.put("deviceMerchant", DeviceInfo.getDeviceMerchant());
        map.put("deviceModel", DeviceInfo.getDeviceModel());
        map.put("deviceOSVersion", DeviceInfo.getDeviceOSVersion());
        map.put("ipAddress", "");
        map.put("sdkVersion", "1.4.4-1.0.10.109463");
        map.put("clientVersion", idvRequestData.getClientVersion());

        return map;
    }

    /**
     * The event payload adds device id, network, screen, record id and the default time zone id to
     * the request fields. It also holds a fixed "Android" OS name, empty MAC, IP and extension
     * values, and the caller's tracking message.
     */
    protected Map buildEventParams(IdvRequestData idvRequestData, String eventTrackingMsg) {
        Map map = new HashMap<String, String>();

        map.put("appID", idvRequestData.getAppID());
        map.put("transactionUniqueID", idvRequestData.getTransactionUniqueID());
        map.put("transactionType", idvRequestData.getTransactionType());
        map.put("systemCode", idvRequestData.getSystemCode());
        map.put("channel", idvRequestData.getChannel());
        map.put("language", idvRequestData.getLanguage());
        map.put("deviceMerchant", DeviceInfo.getDeviceMerchant());
        map.put("deviceModel", DeviceInfo.getDeviceModel());
        map.put("deviceOSVersion", DeviceInfo.getDeviceOSVersion());
        map.put("deviceOs", "Android");
        map.put("deviceId", idvRequestData.getDeviceID());
        map.put("deviceNetwork", idvRequestData.getDeviceNetWork());
        map.put("deviceScreen", idvRequestData.getDeviceScreen());
        map.put("deviceMacAddress", "");
        map.put("ipAddress", "");
        map.put("clientVersion", idvRequestData.getClientVersion());
        map.put("sdkVersion", "1.4.4-1.0.10.109463");
        map.put("recordId", idvRequestData.getRecordID());
        map.put("eventTimezone", DateUtil.getTimezoneId());
        map.put("extension", "");
        map.put("eventTrackingMsg", eventTrackingMsg);

        return map;
    }

    /**
     * Built only from fixed literals and DeviceInfo, never from request data. The request's own
     * fields reach the server only inside errorLogEx, where sendLog appends them.
     */
    protected Map buildLogParams(String errorLogEx) {
        Map map = new HashMap<String, String>();
        map.put("appID", "com.example.idvAndroid");
        map.put("transactionUniqueID", "00000000");
        map.put("systemCode", "MBK-HK");
        map.put("channel", "A");
        map.put("language", "T");
        map.put("idType", "NM");
        map.put("deviceNo", "00000000");
        map.put("deviceMerchant", DeviceInfo.getDeviceMerchant());
        map.put("deviceModel", DeviceInfo.getDeviceModel());
        map.put("deviceOSVersion", DeviceInfo.getDeviceOSVersion());
        map.put("ipAddress", "");
        map.put("sdkVersion", "1.4.4-1.0.10.109463");
        map.put("clientVersion", "0.0");
        map.put("log", errorLogEx);
        return map;
    }

    /**
     * Picks the upload token by sequence number. Values 1 to 3 select the matching encrypted
     * token, and any other value, such as 0 or 4, falls back to the metadata token.
     */
    public void uploadImage(ApiBuilder builder, final int sequenceNum, byte[] file, ResultCallback callback) {
        final IdvRequestData idvRequestData = builder.getData();

        Map<String, String> map = new HashMap<>();
        if (sequenceNum == 1)
            map.put("Token", idvRequestData.getTokenEncry1());
        else if (sequenceNum == 2)
            map.put("Token", idvRequestData.getTokenEncry2());
        else if (sequenceNum == 3)
            map.put("Token", idvRequestData.getTokenEncry3());
        else
            map.put("Token", idvRequestData.getMetaDataEncry());

        // No dialog and type 1, so the file id or the failure from postMultipart reaches the
        // callback.
        builder.url(IdvConfigUrls.fileUploadUrl)
                .showDialog(false)
                .type(1)
                .setArguments(map)
                .imgByte(file);
        postMultipart(builder, callback);
    }

    public void sendEvent(ApiBuilder builder, String eventTrackingMsg) {
        Map map = buildEventParams(builder.getData(), eventTrackingMsg);
        builder.url(IdvConfigUrls.eventTrackingUrl)
                .method("event")
                .showDialog(false)
                .type(2)
                .json(JsonUtil.mapToJson(map));
        // A null callback works only because type 2 makes postJson skip both result and failure
        // delivery.
        postJson(builder, null);
    }

    public void sendLog(ApiBuilder builder, String errorLogEx) {

        IdvRequestData idvRequestData = builder.getData();
        Map baseParams = buildBaseParams(idvRequestData);
        baseParams.put("transactionType", idvRequestData.getTransactionType());
        // The log text becomes errorLogEx + "---" + the base params as JSON, for example
        // "X---{...}", wrapped in the fixed-value log payload.
        Map map = buildLogParams(errorLogEx + "---" + JsonUtil.mapToJson(baseParams));
        builder.url(IdvConfigUrls.postLogUrl)
                .showDialog(false)
                .method("log")
                .type(2)
                .json(JsonUtil.mapToJson(map));
        postJson(builder, null);
    }

    public void sendSimpleLog(ApiBuilder builder, String errorLogEx) {
        IdvRequestData idvRequestData = builder.getData();
        Map baseParams = buildBaseParams(idvRequestData);
        // Unlike sendLog, the message goes on the real base params under a "log" key. The "" +
        // turns a null message into the text "null".
        baseParams.put("log", "" + errorLogEx);
        builder.url(IdvConfigUrls.postLogUrl)
                .showDialog(false)
                .type(2)
                .method("log")
                .json(JsonUtil.mapToJson(baseParams));
        postJson(builder, null);
    }

    public void getParams(ApiBuilder builder, ResultCallback callback) {
        IdvRequestData idvRequestData = builder.getData();
        // getParams and getSeqNum send the same base body and differ only in URL and method name.
        builder.url(IdvConfigUrls.serverConfigUrl)
                .type(1)
                .method("getParams")
                .showDialog(false)
                .json(JsonUtil.mapToJson(buildBaseParams(idvRequestData)));
        postJson(builder, callback);
    }

    public void getSeqNum(ApiBuilder builder, ResultCallback callback) {

        final IdvRequestData idvRequestData = builder.getData();
        builder.url(IdvConfigUrls.getSeqNumberUrl)
                .method("getSeqNum")
                .showDialog(false)
                .type(1)
                .json(JsonUtil.mapToJson(buildBaseParams(idvRequestData)));
        postJson(builder, callback);
    }

    public void captureIdImage(ApiBuilder builder, ResultCallback callback) {

        IdvRequestData idvRequestData = builder.getData();
        Map baseParams = buildBaseParams(idvRequestData);
        // The three image sequence numbers and file ids, plus the metadata pair, are serialised to
        // a JSON string and nested as the "element" value. The body therefore carries JSON inside
        // a string field.
        Map map = new HashMap<String, String>();
        map.put("idvSeqNum1", idvRequestData.getIdvSeqNum1());
        map.put("idvSeqNum2", idvRequestData.getIdvSeqNum2());
        map.put("idvSeqNum3", idvRequestData.getIdvSeqNum3());
        map.put("idvFID1", idvRequestData.getIdvFID1());
        map.put("idvFID2", idvRequestData.getIdvFID2());
        map.put("idvFID3", idvRequestData.getIdvFID3());
        map.put("metaDataSeqNum", idvRequestData.getMetaDataNum());
        map.put("metaDataFID", idvRequestData.getMetaDataFID());
        baseParams.put("transactionType", idvRequestData.getTransactionType());
        baseParams.put("element", JsonUtil.mapToJson(map));
        builder.url(IdvConfigUrls.idvCaptureIdImageUrl)
                .method("captureIDImage")
                .showDialog(false)
                .type(1)
                .json(JsonUtil.mapToJson(baseParams));
        postJson(builder, callback);
    }

    public void checkId(ApiBuilder builder, ResultCallback callback) {
        IdvRequestData idvRequestData = builder.getData();
        Map baseParams = buildBaseParams(idvRequestData);
        // checkId sends only the base params plus the transaction type.
        baseParams.put("transactionType", idvRequestData.getTransactionType());

        builder.url(IdvConfigUrls.idvCheckIdUrl)
                .method("checkID")
                .showDialog(false)
                .type(1)
                .json(JsonUtil.mapToJson(baseParams));
        postJson(builder, callback);
    }
}
