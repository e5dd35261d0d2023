/*
 * Mutable holder that groups a ShareData payload with language, share type and token strings.
 * Every field starts null and is read or written only through plain getters and setters, with no
 * checks or defaults.
 */
package com.brilalix.com.bean.picedit;

public class PicShareData {
    /**
     * setData stores the caller's object itself, so later changes to that ShareData show through
     * getData.
     */
    private ShareData data;
    private String language;
    private String shareType;
    private String token;
    public ShareData getData() {
        return data;
    }
    public String getLanguage() {
        return language;
    }
    public String getShareType() {
        return shareType;
    }
    public String getToken() {
        return token;
    }
    public void setData(ShareData data) {
        this.data = data;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public void setShareType(String shareType) {
        this.shareType = shareType;
    }
    public void setToken(String token) {
        this.token = token;
    }

}
