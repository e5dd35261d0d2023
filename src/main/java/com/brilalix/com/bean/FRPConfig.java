/*
 * Holds eleven string settings, each read and written through a plain accessor pair with no
 * checks, defaults or derived values. Every field starts null and stays null until its setter is
 * called, so readers have to handle absent entries. It implements Serializable and all its fields
 * are Strings, so a whole instance can be written out and restored with standard Java
 * serialization.
 */
package com.brilalix.com.bean;

import java.io.Serializable;

/**
 * IDVConfig repeats eight of these field names (eventTracking, getSeqNumber, webLinkE, webLinkS,
 * webLinkT, domainList, postlog, fileUpload), but the two classes share no supertype, so one
 * cannot be passed where the other is expected.
 */
public class FRPConfig implements Serializable {

    private String eventTracking;
    private String webLinkE;
    private String getServerParam;
    private String getSeqNumber;
    private String faceLiveness;
    private String domainList;
    private String uploadFacialImage;
    private String fileUpload;
    private String postlog;
    private String webLinkS;
    private String webLinkT;

    public String getDomainList() {
        return domainList;
    }

    public String getEventTracking() {
        return eventTracking;
    }

    public String getFaceLiveness() {
        return faceLiveness;
    }

    public String getFileUpload() {
        return fileUpload;
    }

    /**
     * Fields whose names begin with get produce doubled accessor names such as getGetSeqNumber;
     * the JavaBeans property name is still getSeqNumber, matching the field.
     */
    public String getGetSeqNumber() {
        return getSeqNumber;
    }

    public String getGetServerParam() {
        return getServerParam;
    }

    public String getPostlog() {
        return postlog;
    }

    public String getUploadFacialImage() {
        return uploadFacialImage;
    }

    public String getWebLinkE() {
        return webLinkE;
    }

    public String getWebLinkS() {
        return webLinkS;
    }

    public String getWebLinkT() {
        return webLinkT;
    }

    public void setDomainList(String domainList) {
        this.domainList = domainList;
    }

    public void setEventTracking(String eventTracking) {
        this.eventTracking = eventTracking;
    }

    public void setFaceLiveness(String faceLiveness) {
        this.faceLiveness = faceLiveness;
    }

    public void setFileUpload(String fileUpload) {
        this.fileUpload = fileUpload;
    }

    public void setGetSeqNumber(String getSeqNumber) {
        this.getSeqNumber = getSeqNumber;
    }

    public void setGetServerParam(String getServerParam) {
        this.getServerParam = getServerParam;
    }

    public void setPostlog(String postlog) {
        this.postlog = postlog;
    }

    public void setUploadFacialImage(String uploadFacialImage) {
        this.uploadFacialImage = uploadFacialImage;
    }

    public void setWebLinkE(String webLinkE) {
        this.webLinkE = webLinkE;
    }

    public void setWebLinkS(String webLinkS) {
        this.webLinkS = webLinkS;
    }

    public void setWebLinkT(String webLinkT) {
        this.webLinkT = webLinkT;
    }
}
