/*
 * Mutable holder for one image's upload details: file name and path, image format, sequence
 * number, error code and two vss strings. It has only the implicit no-argument constructor, so
 * each field stays null until its setter runs.
 */
package com.brilalix.com.bean.upload;

public class UpLoadImgFid {
    private String errorCode;
    private String fileName;
    private String filePath;
    private String imageFormat;
    /**
     * seqNum is a string, so comparing values as text puts "10" before "9"; parse it before
     * ordering numerically.
     */
    private String seqNum;
    private String vssReturnStr;
    private String vssToken;
    public String getErrorCode() {
        return errorCode;
    }
    public String getFileName() {
        return fileName;
    }
    public String getFilePath() {
        return filePath;
    }
    public String getImageFormat() {
        return imageFormat;
    }
    public String getSeqNum() {
        return seqNum;
    }
    public String getVssReturnStr() {
        return vssReturnStr;
    }
    public String getVssToken() {
        return vssToken;
    }
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }
    public void setSeqNum(String seqNum) {
        this.seqNum = seqNum;
    }
    public void setVssReturnStr(String vssReturnStr) {
        this.vssReturnStr = vssReturnStr;
    }
    public void setVssToken(String vssToken) {
        this.vssToken = vssToken;
    }


}
