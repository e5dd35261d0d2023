/*
 * Carries one request's values as a serializable, mutable bean with no logic of its own. The
 * constructor takes the twelve common transaction and device strings. Every other field starts
 * null and is filled in afterwards, either through its setter or, for every field except
 * transactionType, by writing the public field directly. Numbered groups such as the selfie slots
 * 1 to 12 are separate fields rather than arrays, so a caller picks a slot by choosing the
 * matching accessor. Byte-array payloads are stored and returned as the same array objects the
 * caller supplies.
 */
package com.dalsabex.libproject.bean;

import java.io.Serializable;

/**
 * The class declares no serialVersionUID, so Java serialization derives one from the class shape.
 * Adding, removing or retyping a field therefore makes streams written with the old shape fail to
 * read back, with an InvalidClassException. All field types are String or byte[], both
 * serializable, so the whole object serializes with no extra code.
 */
public class FRPRequestData implements Serializable {

//    common
    public String appID;
    public String transactionUniqueID;
    /**
     * This is the only private field, so after construction it can change only through
     * setTransactionType.
     */
    private String transactionType;
    public String systemCode;
    public String channel;
    public String language;
    public String idType;
    public String deviceNo;
    public String clientVersion;
    public String deviceNetWork;
    public String deviceScreen;
    public String deviceMacAddress;

//    selfie
    public String selfieToken1;
    public String selfieToken2;
    public String selfieToken3;
    public String selfieToken4;
    public String selfieToken5;
    public String selfieToken6;
    public String selfieToken7;
    public String selfieToken8;
    public String selfieToken9;
    public String selfieToken10;
    public String selfieToken11;
    public String selfieToken12;

    /**
     * The FID slots are numbered 1 to 12 like the token slots, but each one is written
     * independently of the others.
     */
    public String selfieFID1;
    public String selfieFID2;
    public String selfieFID3;
    public String selfieFID4;
    public String selfieFID5;
    public String selfieFID6;
    public String selfieFID7;
    public String selfieFID8;
    public String selfieFID9;
    public String selfieFID10;
    public String selfieFID11;
    public String selfieFID12;

    /**
     * Sequence values are held as String, so no parsing or numeric check happens here. Comparing
     * them as text would put "10" before "2".
     */
    public String selfieSeqNum1;
    public String selfieSeqNum2;
    public String selfieSeqNum3;
    public String selfieSeqNum4;
    public String selfieSeqNum5;
    public String selfieSeqNum6;
    public String selfieSeqNum7;
    public String selfieSeqNum8;
    public String selfieSeqNum9;
    public String selfieSeqNum10;
    public String selfieSeqNum11;
    public String selfieSeqNum12;

//    idv
    public String idvFID1;
    public String idvFID2;
    public String idvFID3;
    /**
     * frpSeqNum has only slots 2 and 3, and the same holds for tokenEncry below, so neither group
     * has a slot-1 field or accessor.
     */
    public String frpSeqNum2;
    public String frpSeqNum3;

    public String idvSeqNum1;
    public String bestInfo;

    public String tokenEncry2;
    public String tokenEncry3;

    public String nextInfo;

    /**
     * Binary payloads are kept as byte[]. Serialization writes their full contents, so large
     * arrays directly enlarge the serialized form. An empty array and null are distinct states,
     * and both survive a round trip.
     */
    public byte[] live_start1;
    public byte[] live_start2;
    public byte[] live_start3;

    public byte[] live_end1;
    public byte[] live_end2;
    public byte[] live_end3;

    /**
     * bestface and nestface are independent arrays with their own accessors, so setting one never
     * touches the other.
     */
    public byte[] bestface;
    public byte[] nestface;

    /**
     * Returns the stored array itself rather than a copy, so writes into the returned array change
     * this bean's content as well.
     */
    public byte[] getBestface() {
        return bestface;
    }

    /**
     * Keeps the caller's reference, so if the caller later reuses or clears that buffer, the bean
     * sees the change. A null argument is accepted and stored as is.
     */
    public void setBestface(byte[] bestface) {
        this.bestface = bestface;
    }

    public byte[] getNestface() {
        return nestface;
    }

    public void setNestface(byte[] nestface) {
        this.nestface = nestface;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getBestInfo() {
        return bestInfo;
    }

    public void setBestInfo(String bestInfo) {
        this.bestInfo = bestInfo;
    }

    /**
     * Only five constructor values have setters: setAppID, this method, the next two and
     * setTransactionType. transactionUniqueID, systemCode, channel, language, idType, deviceNo and
     * clientVersion have none and can change only through their public fields.
     */
    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public void setDeviceNetWork(String deviceNetWork) {
        this.deviceNetWork = deviceNetWork;
    }

    public void setDeviceScreen(String deviceScreen) {
        this.deviceScreen = deviceScreen;
    }

    /**
     * This is the only way to change transactionType after construction, because the field is
     * private.
     */
    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getFrpSeqNum2() {
        return frpSeqNum2;
    }

    public void setFrpSeqNum2(String frpSeqNum2) {
        this.frpSeqNum2 = frpSeqNum2;
    }

    public String getFrpSeqNum3() {
        return frpSeqNum3;
    }

    public void setFrpSeqNum3(String frpSeqNum3) {
        this.frpSeqNum3 = frpSeqNum3;
    }

    /**
     * Assigns each argument straight to its field with no check, so nulls and empty strings are
     * kept exactly as given. Because the twelve parameters are all String, swapping two adjacent
     * ones, such as deviceNetWork and deviceScreen, still compiles and silently stores each value
     * in the other's field.
     */
    public FRPRequestData(String appID, String transactionUniqueID,
                          String transactionType, String systemCode,
                          String channel, String language,
                          String idType, String deviceNo,
                          String clientVersion, String deviceNetWork,
                          String deviceScreen, String deviceMacAddress )
    {
        this.appID = appID;
        this.transactionUniqueID = transactionUniqueID;
        this.transactionType = transactionType;
        this.systemCode = systemCode;
        this.channel = channel;
        this.language = language;
        this.idType = idType;
        this.deviceNo = deviceNo;
        this.clientVersion = clientVersion;
        this.deviceNetWork = deviceNetWork;
        this.deviceScreen = deviceScreen;
        this.deviceMacAddress = deviceMacAddress;

    }

    /**
     * These getters return exactly what the constructor received, or whatever was later written to
     * the public field. They return null when that value was null.
     */
    public String getTransactionUniqueID() {
        return transactionUniqueID;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public String getChannel() {
        return channel;
    }

    public String getLanguage() {
        return language;
    }

    public String getIdType() {
        return idType;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getDeviceNetWork() {
        return deviceNetWork;
    }

    public String getDeviceScreen() {
        return deviceScreen;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    /**
     * Each numbered getter and setter reads or writes exactly one slot. For example, after
     * setSelfieToken3("a"), getSelfieToken3 returns "a" while getSelfieToken4 stays null unless it
     * is set separately.
     */
    public String getSelfieToken1() {
        return selfieToken1;
    }

    public void setSelfieToken1(String selfieToken1) {
        this.selfieToken1 = selfieToken1;
    }

    public String getSelfieToken2() {
        return selfieToken2;
    }

    public void setSelfieToken2(String selfieToken2) {
        this.selfieToken2 = selfieToken2;
    }

    public String getSelfieToken3() {
        return selfieToken3;
    }

    public void setSelfieToken3(String selfieToken3) {
        this.selfieToken3 = selfieToken3;
    }

    public String getSelfieToken4() {
        return selfieToken4;
    }

    public void setSelfieToken4(String selfieToken4) {
        this.selfieToken4 = selfieToken4;
    }

    public String getSelfieToken5() {
        return selfieToken5;
    }

    public void setSelfieToken5(String selfieToken5) {
        this.selfieToken5 = selfieToken5;
    }

    public String getSelfieToken6() {
        return selfieToken6;
    }

    public void setSelfieToken6(String selfieToken6) {
        this.selfieToken6 = selfieToken6;
    }

    public String getSelfieToken7() {
        return selfieToken7;
    }

    public void setSelfieToken7(String selfieToken7) {
        this.selfieToken7 = selfieToken7;
    }

    public String getSelfieToken8() {
        return selfieToken8;
    }

    public void setSelfieToken8(String selfieToken8) {
        this.selfieToken8 = selfieToken8;
    }

    public String getSelfieToken9() {
        return selfieToken9;
    }

    public void setSelfieToken9(String selfieToken9) {
        this.selfieToken9 = selfieToken9;
    }

    public String getSelfieToken10() {
        return selfieToken10;
    }

    public void setSelfieToken10(String selfieToken10) {
        this.selfieToken10 = selfieToken10;
    }

    public String getSelfieToken11() {
        return selfieToken11;
    }

    public void setSelfieToken11(String selfieToken11) {
        this.selfieToken11 = selfieToken11;
    }

    public String getSelfieToken12() {
        return selfieToken12;
    }

    public void setSelfieToken12(String selfieToken12) {
        this.selfieToken12 = selfieToken12;
    }

    /**
     * The FID accessors follow the same one-slot pattern as the tokens, with no bounds or format
     * check.
     */
    public String getSelfieFID1() {
        return selfieFID1;
    }

    public void setSelfieFID1(String selfieFID1) {
        this.selfieFID1 = selfieFID1;
    }

    public String getSelfieFID2() {
        return selfieFID2;
    }

    public void setSelfieFID2(String selfieFID2) {
        this.selfieFID2 = selfieFID2;
    }

    public String getSelfieFID3() {
        return selfieFID3;
    }

    public void setSelfieFID3(String selfieFID3) {
        this.selfieFID3 = selfieFID3;
    }

    public String getSelfieFID4() {
        return selfieFID4;
    }

    public void setSelfieFID4(String selfieFID4) {
        this.selfieFID4 = selfieFID4;
    }

    public String getSelfieFID5() {
        return selfieFID5;
    }

    public void setSelfieFID5(String selfieFID5) {
        this.selfieFID5 = selfieFID5;
    }

    public String getSelfieFID6() {
        return selfieFID6;
    }

    public void setSelfieFID6(String selfieFID6) {
        this.selfieFID6 = selfieFID6;
    }

    public String getSelfieFID7() {
        return selfieFID7;
    }

    public void setSelfieFID7(String selfieFID7) {
        this.selfieFID7 = selfieFID7;
    }

    public String getSelfieFID8() {
        return selfieFID8;
    }

    public void setSelfieFID8(String selfieFID8) {
        this.selfieFID8 = selfieFID8;
    }

    public String getSelfieFID9() {
        return selfieFID9;
    }

    public void setSelfieFID9(String selfieFID9) {
        this.selfieFID9 = selfieFID9;
    }

    public String getSelfieFID10() {
        return selfieFID10;
    }

    public void setSelfieFID10(String selfieFID10) {
        this.selfieFID10 = selfieFID10;
    }

    public String getSelfieFID11() {
        return selfieFID11;
    }

    public void setSelfieFID11(String selfieFID11) {
        this.selfieFID11 = selfieFID11;
    }

    public String getSelfieFID12() {
        return selfieFID12;
    }

    public void setSelfieFID12(String selfieFID12) {
        this.selfieFID12 = selfieFID12;
    }

    /**
     * The sequence accessors pass strings through unchanged, so an empty or non-numeric value is
     * stored as given.
     */
    public String getSelfieSeqNum1() {
        return selfieSeqNum1;
    }

    public void setSelfieSeqNum1(String selfieSeqNum1) {
        this.selfieSeqNum1 = selfieSeqNum1;
    }

    public String getSelfieSeqNum2() {
        return selfieSeqNum2;
    }

    public void setSelfieSeqNum2(String selfieSeqNum2) {
        this.selfieSeqNum2 = selfieSeqNum2;
    }

    public String getSelfieSeqNum3() {
        return selfieSeqNum3;
    }

    public void setSelfieSeqNum3(String selfieSeqNum3) {
        this.selfieSeqNum3 = selfieSeqNum3;
    }

    public String getSelfieSeqNum4() {
        return selfieSeqNum4;
    }

    public void setSelfieSeqNum4(String selfieSeqNum4) {
        this.selfieSeqNum4 = selfieSeqNum4;
    }

    public String getSelfieSeqNum5() {
        return selfieSeqNum5;
    }

    public void setSelfieSeqNum5(String selfieSeqNum5) {
        this.selfieSeqNum5 = selfieSeqNum5;
    }

    public String getSelfieSeqNum6() {
        return selfieSeqNum6;
    }

    public void setSelfieSeqNum6(String selfieSeqNum6) {
        this.selfieSeqNum6 = selfieSeqNum6;
    }

    public String getSelfieSeqNum7() {
        return selfieSeqNum7;
    }

    public void setSelfieSeqNum7(String selfieSeqNum7) {
        this.selfieSeqNum7 = selfieSeqNum7;
    }

    public String getSelfieSeqNum8() {
        return selfieSeqNum8;
    }

    public void setSelfieSeqNum8(String selfieSeqNum8) {
        this.selfieSeqNum8 = selfieSeqNum8;
    }

    public String getSelfieSeqNum9() {
        return selfieSeqNum9;
    }

    public void setSelfieSeqNum9(String selfieSeqNum9) {
        this.selfieSeqNum9 = selfieSeqNum9;
    }

    public String getSelfieSeqNum10() {
        return selfieSeqNum10;
    }

    public void setSelfieSeqNum10(String selfieSeqNum10) {
        this.selfieSeqNum10 = selfieSeqNum10;
    }

    public String getSelfieSeqNum11() {
        return selfieSeqNum11;
    }

    public void setSelfieSeqNum11(String selfieSeqNum11) {
        this.selfieSeqNum11 = selfieSeqNum11;
    }

    public String getSelfieSeqNum12() {
        return selfieSeqNum12;
    }

    public void setSelfieSeqNum12(String selfieSeqNum12) {
        this.selfieSeqNum12 = selfieSeqNum12;
    }

    /**
     * The idv FID accessors cover only slots 1 to 3, matching the three fields declared above.
     */
    public String getIdvFID1() {
        return idvFID1;
    }

    public void setIdvFID1(String idvFID1) {
        this.idvFID1 = idvFID1;
    }

    public String getIdvFID2() {
        return idvFID2;
    }

    public void setIdvFID2(String idvFID2) {
        this.idvFID2 = idvFID2;
    }

    public String getIdvFID3() {
        return idvFID3;
    }

    public void setIdvFID3(String idvFID3) {
        this.idvFID3 = idvFID3;
    }

    public String getIdvSeqNum1() {
        return idvSeqNum1;
    }

    public void setIdvSeqNum1(String idvSeqNum1) {
        this.idvSeqNum1 = idvSeqNum1;
    }

    /**
     * These accessors store and return the string as given, with no transformation in this class.
     */
    public String getTokenEncry2() {
        return tokenEncry2;
    }

    public void setTokenEncry2(String tokenEncry2) {
        this.tokenEncry2 = tokenEncry2;
    }

    public String getTokenEncry3() {
        return tokenEncry3;
    }

    public void setTokenEncry3(String tokenEncry3) {
        this.tokenEncry3 = tokenEncry3;
    }

    /**
     * Like getBestface, the live_start and live_end getters hand back the stored array and the
     * setters keep the caller's reference, so both sides share one buffer.
     */
    public byte[] getLive_start1() {
        return live_start1;
    }

    public void setLive_start1(byte[] live_start1) {
        this.live_start1 = live_start1;
    }

    public byte[] getLive_start2() {
        return live_start2;
    }

    public void setLive_start2(byte[] live_start2) {
        this.live_start2 = live_start2;
    }

    public byte[] getLive_start3() {
        return live_start3;
    }

    public void setLive_start3(byte[] live_start3) {
        this.live_start3 = live_start3;
    }

    public byte[] getLive_end1() {
        return live_end1;
    }

    public void setLive_end1(byte[] live_end1) {
        this.live_end1 = live_end1;
    }

    public byte[] getLive_end2() {
        return live_end2;
    }

    public void setLive_end2(byte[] live_end2) {
        this.live_end2 = live_end2;
    }

    public byte[] getLive_end3() {
        return live_end3;
    }

    public void setLive_end3(byte[] live_end3) {
        this.live_end3 = live_end3;
    }

    /**
     * nextInfo is a plain string slot, separate from the nestface array; setting one leaves the
     * other unchanged.
     */
    public String getNextInfo() {
        return nextInfo;
    }

    public void setNextInfo(String nextInfo) {
        this.nextInfo = nextInfo;
    }
}
