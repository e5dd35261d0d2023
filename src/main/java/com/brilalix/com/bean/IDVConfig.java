/*
 * Holds eleven string settings behind plain accessor pairs, with no validation or defaults, and
 * every field starts null. Because it is Serializable with only String fields, an instance can be
 * written out and read back with standard Java serialization.
 */
package com.brilalix.com.bean;

import java.io.Serializable;

/**
 * Shares eight field names with FRPConfig but no common type; its server-parameter field is
 * IdvGetServerParam rather than getServerParam.
 */
public class IDVConfig implements Serializable {

    private String captureIDImage;
    private String eventTracking;
    private String getSeqNumber;
    private String webLinkE;
    private String webLinkS;
    private String webLinkT;
    private String checkID;
    private String domainList;
    private String postlog;
    private String fileUpload;
    /**
     * Unlike the other fields, this one begins with a capital letter. The setter's parameter is
     * lowercase, so it assigns without this. The JavaBeans property from getIdvGetServerParam is
     * idvGetServerParam, which differs in case from the field name a field-based mapper would use.
     */
    private String IdvGetServerParam;

    public String getCaptureIDImage() {
        return captureIDImage;
    }

    public String getCheckID() {
        return checkID;
    }

    public String getDomainList() {
        return domainList;
    }

    public String getEventTracking() {
        return eventTracking;
    }

    public String getFileUpload() {
        return fileUpload;
    }

    /**
     * Doubled get prefix: getGetSeqNumber reads the field getSeqNumber.
     */
    public String getGetSeqNumber() {
        return getSeqNumber;
    }

    public String getIdvGetServerParam() {
        return IdvGetServerParam;
    }

    public String getPostlog() {
        return postlog;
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

    public void setCaptureIDImage(String captureIDImage) {
        this.captureIDImage = captureIDImage;
    }

    public void setCheckID(String checkID) {
        this.checkID = checkID;
    }

    public void setDomainList(String domainList) {
        this.domainList = domainList;
    }

    public void setEventTracking(String eventTracking) {
        this.eventTracking = eventTracking;
    }

    public void setFileUpload(String fileUpload) {
        this.fileUpload = fileUpload;
    }

    public void setGetSeqNumber(String getSeqNumber) {
        this.getSeqNumber = getSeqNumber;
    }

    public void setIdvGetServerParam(String idvGetServerParam) {
        IdvGetServerParam = idvGetServerParam;
    }

    public void setPostlog(String postlog) {
        this.postlog = postlog;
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
