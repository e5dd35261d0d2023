/*
 * Holds one uploaded image's app file id, file name, vss result and result code. The four-argument
 * constructor is the only one, so every instance must be given all four values, even if some are
 * null.
 */
package com.brilalix.com.bean.uploadimage;

public class ImgUploadFid {
    private String appFileId;
    private String fileName;
    private String resultCode;
    private String vssResult;
    /**
     * vssResult comes before resultCode, the reverse of the field order. Both are strings, so
     * swapping them compiles without error.
     */
    public ImgUploadFid(String appFileId, String fileName, String vssResult, String resultCode) {
        this.appFileId = appFileId;
        this.fileName = fileName;
        this.vssResult = vssResult;
        this.resultCode = resultCode;
    }
    public String getAppFileId() {
        return appFileId;
    }
    public String getFileName() {
        return fileName;
    }
    public String getResultCode() {
        return resultCode;
    }
    public String getVssResult() {
        return vssResult;
    }
    public void setAppFileId(String appFileId) {
        this.appFileId = appFileId;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
    public void setVssResult(String vssResult) {
        this.vssResult = vssResult;
    }


}
