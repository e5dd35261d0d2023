/*
 * Holds one image's file id, name, path, result code and vss values. Only filePath, resultCode and
 * vssResult have setters; appFileId, fileName and vssToken can be read but are never assigned by
 * the methods here.
 */
package com.brilalix.com.bean.uploadimage;

public class UploadImageBean {
    private String appFileId;
    private String fileName; //图片的名字
    private String filePath;
    private String resultCode;
    private String vssResult;
    private String vssToken;
    public String getAppFileId() {
        return appFileId;
    }
    public String getFileName() {
        return fileName;
    }
    public String getFilePath() {
        return filePath;
    }
    public String getResultCode() {
        return resultCode;
    }
    public String getVssResult() {
        return vssResult;
    }
    public String getVssToken() {
        return vssToken;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
    public void setVssResult(String vssResult) {
        this.vssResult = vssResult;
    }

}
