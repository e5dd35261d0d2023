/*
 * Carries one upload result entry: two file ids, a sequence number, extra info, an error code and
 * an image format, all as strings. Declaring this constructor removes the implicit no-argument
 * one, so an instance can only be built by passing all six values.
 */
package com.brilalix.com.bean.upload;

public class SubImgUploadBean {
    private String appFid;
    private String errorCode;
    private String extraInfo;
    private String fid;
    private String imageFormat;
    private String seqNum;
    /**
     * The argument order is fid, appFid, seqNum, extraInfo, errorCode, imageFormat, which differs
     * from the field order. Since all six are strings, swapped arguments still compile; passing
     * appFid first would store it in fid.
     */
    public SubImgUploadBean(String fid,String appFid,String seqNum,String extraInfo,String errorCode,String imageFormat){
        this.fid = fid;
        this.appFid = appFid;
        this.seqNum = seqNum;
        this.extraInfo = extraInfo;
        this.errorCode = errorCode;
        this.imageFormat = imageFormat;
    }
    public String getAppFid() {
        return appFid;
    }
    public String getErrorCode() {
        return errorCode;
    }
    public String getExtraInfo() {
        return extraInfo;
    }
    public String getFid() {
        return fid;
    }
    public String getImageFormat() {
        return imageFormat;
    }
    public String getSeqNum() {
        return seqNum;
    }
    public void setAppFid(String appFid) {
        this.appFid = appFid;
    }
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
    public void setFid(String fid) {
        this.fid = fid;
    }
    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }
    public void setSeqNum(String seqNum) {
        this.seqNum = seqNum;
    }


}
