/*
 * Maps one id to two URL strings, iosUrl and aosUrl, stored side by side. Choosing between them is
 * left to the caller, and none of the three values is checked.
 */
package com.brilalix.com.bean;

public class MenuUrlConfig {

    private String id;
    private String iosUrl;
    private String aosUrl;

    public String getAosUrl() {
        return aosUrl;
    }

    public String getId() {
        return id;
    }

    public String getIosUrl() {
        return iosUrl;
    }

    public void setAosUrl(String aosUrl) {
        this.aosUrl = aosUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIosUrl(String iosUrl) {
        this.iosUrl = iosUrl;
    }
}
