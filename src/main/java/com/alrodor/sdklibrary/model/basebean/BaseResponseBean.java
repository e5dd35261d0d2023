/*
 * Holds a parsed response: a code and message at the top level, plus a RequestResult whose fields
 * carry the returned values. Both classes are plain beans with one getter and one setter per field
 * and no checks, so any field that is never set stays null. Both implement Serializable, and
 * RequestResult has to as well because the outer bean holds it as a field.
 */
package com.alrodor.sdklibrary.model.basebean;

import java.io.Serializable;

/**
 * 響應結果基類
 */
public class BaseResponseBean implements Serializable {

    /**
     * Kept as text, so callers compare it as a string rather than a number.
     */
    private String code;

    private String message;

    /**
     * Null until setResult is called, so callers must check it before reading any nested value.
     */
    private RequestResult result;


    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public RequestResult getResult() {
        return result;
    }

    /**
     * Accepts any string, including null, with no format check.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(RequestResult result) {
        this.result = result;
    }

    /**
     * Static, so an instance can be created and serialized on its own without an outer bean.
     */
    public static class RequestResult implements Serializable {

        /**
         * Every value from here on is a String, including the ones named as on/off switches and
         * flags, so callers compare them as text; nothing here converts them to booleans or
         * numbers.
         */
        private String idvFID1;
        private String idvFID4;
        private String idvSeqNum1;
        private String idvSeqNum2;
        private String idvSeqNum3;
        private String idvSeqNum4;
        private String idvTncPrompt2;
        private String importantNotice;
        private String mbkhkTrackOnOff;
        private String metaDataEncry;
        private String metaDataNum;
        private String tokenEncry1;
        private String tokenEncry2;
        private String tokenEncry3;
        private String trackingFlag;
        private String trackingOnOff;
        /**
         * The three tutorialVideoUrl fields are stored separately, and nothing here picks one of
         * them, so the caller decides which to read.
         */
        private String tutorialVideoUrlE;
        private String tutorialVideoUrlS;
        private String tutorialVideoUrlT;
        private String verifyVender;
        private String videoOnOff;
        private String voiceOnOff;
        /**
         * The only array field; it is null rather than empty when never set.
         */
        private String[] deviceModelList;

        /**
         * Returns the stored array itself, not a copy, so changes made by a caller show up in this
         * bean.
         */
        public String[] getDeviceModelList() {
            return deviceModelList;
        }

        public String getIdvFID1() {
            return idvFID1;
        }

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

        public String getIdvTncPrompt2() {
            return idvTncPrompt2;
        }

        public String getImportantNotice() {
            return importantNotice;
        }

        public String getMbkhkTrackOnOff() {
            return mbkhkTrackOnOff;
        }

        public String getMetaDataEncry() {
            return metaDataEncry;
        }

        public String getMetaDataNum() {
            return metaDataNum;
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

        public String getTrackingFlag() {
            return trackingFlag;
        }

        public String getTrackingOnOff() {
            return trackingOnOff;
        }

        public String getTutorialVideoUrlE() {
            return tutorialVideoUrlE;
        }

        public String getTutorialVideoUrlS() {
            return tutorialVideoUrlS;
        }

        public String getTutorialVideoUrlT() {
            return tutorialVideoUrlT;
        }

        /**
         * Returned exactly as stored; nothing here checks it against a fixed set of values.
         */
        public String getVerifyVender() {
            return verifyVender;
        }

        public String getVideoOnOff() {
            return videoOnOff;
        }

        public String getVoiceOnOff() {
            return voiceOnOff;
        }

        /**
         * Keeps the passed array itself, so later edits to that array by the caller change what
         * getDeviceModelList returns.
         */
        public void setDeviceModelList(String[] deviceModelList) {
            this.deviceModelList = deviceModelList;
        }

        public void setIdvFID1(String idvFID1) {
            this.idvFID1 = idvFID1;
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

        public void setIdvTncPrompt2(String idvTncPrompt2) {
            this.idvTncPrompt2 = idvTncPrompt2;
        }

        public void setImportantNotice(String importantNotice) {
            this.importantNotice = importantNotice;
        }

        /**
         * Stored separately from trackingOnOff; nothing here keeps the two values in step.
         */
        public void setMbkhkTrackOnOff(String mbkhkTrackOnOff) {
            this.mbkhkTrackOnOff = mbkhkTrackOnOff;
        }

        public void setMetaDataEncry(String metaDataEncry) {
            this.metaDataEncry = metaDataEncry;
        }

        public void setMetaDataNum(String metaDataNum) {
            this.metaDataNum = metaDataNum;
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

        public void setTrackingFlag(String trackingFlag) {
            this.trackingFlag = trackingFlag;
        }

        public void setTrackingOnOff(String trackingOnOff) {
            this.trackingOnOff = trackingOnOff;
        }

        public void setTutorialVideoUrlE(String tutorialVideoUrlE) {
            this.tutorialVideoUrlE = tutorialVideoUrlE;
        }

        public void setTutorialVideoUrlS(String tutorialVideoUrlS) {
            this.tutorialVideoUrlS = tutorialVideoUrlS;
        }

        public void setTutorialVideoUrlT(String tutorialVideoUrlT) {
            this.tutorialVideoUrlT = tutorialVideoUrlT;
        }

        public void setVerifyVender(String verifyVender) {
            this.verifyVender = verifyVender;
        }

        public void setVideoOnOff(String videoOnOff) {
            this.videoOnOff = videoOnOff;
        }

        public void setVoiceOnOff(String voiceOnOff) {
            this.voiceOnOff = voiceOnOff;
        }
    }

}
