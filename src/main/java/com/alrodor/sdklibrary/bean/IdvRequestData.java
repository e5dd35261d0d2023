/*
 * Carries the request context of a transaction: app, transaction, channel, language, ID type and
 * device details set by the constructor. It also holds numbered FID, sequence and token fields
 * plus a metadata set, which are filled later by setters. GaEventRecorder passes the whole object
 * to ApiBuilder.param when it sends events. Most fields are public, so callers may also read or
 * write them directly without the accessors.
 */
package com.alrodor.sdklibrary.bean;

import java.io.Serializable;

public class IdvRequestData implements Serializable{
   /**
    * Each of these fourteen fields is set once by the constructor, in the same order as its
    * parameters, and a null argument is stored as null.
    */
   public String appID;
   public String transactionUniqueID;
   public String transactionType;
   public String systemCode;
   public String channel;
   public String language;
   public String idType;
   public String deviceNo;
   public String clientVersion;
   public String deviceNetWork;
   public String deviceScreen;
   public String deviceMacAddress;
   public String deviceID;
   public String recordID;

   /**
    * The FID, sequence number and token fields come in numbered sets; the constructor sets none of
    * them, so each stays null until its setter runs or the field is written directly.
    */
   public String idvFID1;
   public String idvSeqNum1;
   public String tokenEncry1;

   public String idvFID2;
   public String idvSeqNum2;
   public String tokenEncry2;

   public String idvFID3;
   public String idvSeqNum3;
   public String tokenEncry3;

   /**
    * metaDataFID, metaDataNum and metaDataEncry mirror the numbered sets for the metadata entry
    * and likewise start as null.
    */
   public String metaDataFID;
   public String metaDataNum;
   public String metaDataEncry;



    /**
     * Unlike the fields above, card1 to card3 and metaData are private, so setCard1 to setCard3
     * and setMetaData are the only way to fill them; until then they are null.
     */
    private String card1;

    private String card2;

    private String card3;

    private String metaData;

    /**
     * The argument order must match the parameter order exactly: all fourteen are Strings, so
     * swapping two arguments still compiles but stores values in the wrong fields.
     */
    public IdvRequestData(String appID,String transactionUniqueID,String transactionType,String systemCode,
                          String channel,String language,String idType,String deviceNo,
                          String clientVersion,String deviceNetWork,String deviceScreen,String deviceMacAddress,
                          String deviceID,String recordID){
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
        this.deviceID = deviceID;
        this.recordID = recordID;
    }
    public String getAppID() {
        return appID;
    }

    public String getCard1() {
        return card1;
    }

    public String getCard2() {
        return card2;
    }

    public String getCard3() {
        return card3;
    }

    public String getChannel() {
        return channel;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public String getDeviceNetWork() {
        return deviceNetWork;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getDeviceScreen() {
        return deviceScreen;
    }

    public String getIdType() {
        return idType;
    }

    public String getIdvFID1() {
        return idvFID1;
    }

    public String getIdvFID2() {
        return idvFID2;
    }

    public String getIdvFID3() {
        return idvFID3;
    }

    /**
     * idvFID4 and idvSeqNum4 are declared at the end of the class, but as public fields they are
     * usable anywhere regardless of position.
     */
    public String getIdvFID4() {
        return idvFID4;
    }

    public String getIdvSeqNum1() {
        return idvSeqNum1;
    }

    public String getIdvSeqNum2() {
        return idvSeqNum2;
    }

    public String getIdvSeqNum3() {
        return idvSeqNum3;
    }

    public String getIdvSeqNum4() {
        return idvSeqNum4;
    }

    public String getLanguage() {
        return language;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getMetaDataEncry() {
        return metaDataEncry;
    }

    public String getMetaDataFID() {
        return metaDataFID;
    }

    public String getMetaDataNum() {
        return metaDataNum;
    }

    public String getRecordID() {
        return recordID;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public String getTokenEncry1() {
        return tokenEncry1;
    }

    public String getTokenEncry2() {
        return tokenEncry2;
    }

    public String getTokenEncry3() {
        return tokenEncry3;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTransactionUniqueID() {
        return transactionUniqueID;
    }

    /**
     * Each setter stores the value as given, with no check for null or blank text, and touches no
     * other field.
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setCard1(String card1) {
        this.card1 = card1;
    }

    public void setCard2(String card2) {
        this.card2 = card2;
    }

    public void setCard3(String card3) {
        this.card3 = card3;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public void setDeviceNetWork(String deviceNetWork) {
        this.deviceNetWork = deviceNetWork;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setDeviceScreen(String deviceScreen) {
        this.deviceScreen = deviceScreen;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public void setIdvFID1(String idvFID1) {
        this.idvFID1 = idvFID1;
    }

    public void setIdvFID2(String idvFID2) {
        this.idvFID2 = idvFID2;
    }

    public void setIdvFID3(String idvFID3) {
        this.idvFID3 = idvFID3;
    }

    public void setIdvFID4(String idvFID4) {
        this.idvFID4 = idvFID4;
    }

    public void setIdvSeqNum1(String idvSeqNum1) {
        this.idvSeqNum1 = idvSeqNum1;
    }

    public void setIdvSeqNum2(String idvSeqNum2) {
        this.idvSeqNum2 = idvSeqNum2;
    }

    public void setIdvSeqNum3(String idvSeqNum3) {
        this.idvSeqNum3 = idvSeqNum3;
    }

    public void setIdvSeqNum4(String idvSeqNum4) {
        this.idvSeqNum4 = idvSeqNum4;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public void setMetaDataEncry(String metaDataEncry) {
        this.metaDataEncry = metaDataEncry;
    }

    public void setMetaDataFID(String metaDataFID) {
        this.metaDataFID = metaDataFID;
    }

    public void setMetaDataNum(String metaDataNum) {
        this.metaDataNum = metaDataNum;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public void setTokenEncry1(String tokenEncry1) {
        this.tokenEncry1 = tokenEncry1;
    }

    public void setTokenEncry2(String tokenEncry2) {
        this.tokenEncry2 = tokenEncry2;
    }

    public void setTokenEncry3(String tokenEncry3) {
        this.tokenEncry3 = tokenEncry3;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setTransactionUniqueID(String transactionUniqueID) {
        this.transactionUniqueID = transactionUniqueID;
    }

    /**
     * The fourth numbered set has only an FID and a sequence number; unlike sets one to three it
     * has no token field.
     */
    public String idvFID4;
    public String idvSeqNum4;

}
