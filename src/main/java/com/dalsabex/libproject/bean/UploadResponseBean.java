/*
 * Holds one upload result as six private strings. They are set either all at once through the
 * six-argument constructor or one by one after the no-argument constructor, and toString renders
 * them as a single labelled line.
 */
package com.dalsabex.libproject.bean;

import java.io.Serializable;

public class UploadResponseBean implements Serializable {
    private String count;
    private String resultCode;
    private String fileName;
    private String fileType;
    private String fileId;
    private String hostID;

    /**
     * Leaves all six fields null until the setters fill them.
     */
    public UploadResponseBean() {
    }

    public UploadResponseBean(String count, String resultCode, String fileName, String fileType, String fileId, String hostID) {
        this.count = count;
        this.resultCode = resultCode;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileId = fileId;
        this.hostID = hostID;
    }

    public String getCount() {
        return count;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getHostID() {
        return hostID;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setHostID(String hostID) {
        this.hostID = hostID;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        // Joins the fields as label:value pairs separated by a full-width semicolon, and
        // concatenation prints unset fields as null. For example, count "1" with the rest unset
        // gives count:1；resultCode:null；fileName:null, and so on.
        return "count:" + count +
                "；resultCode:" + resultCode +
                "；fileName:" + fileName +
                "；fileType:" + fileType +
                "；fileId:" + fileId +
                "；hostID:" + hostID;
    }
}
