/*
 * Holds QR code data: the code text, a token, share type, caption text, language and size, all as
 * Strings with plain getters and setters.
 */
package com.brilalix.com.bean;

public class FPSQRCodeBean {

    private String qrcode;
    private String token;
    private String shareType;
    private String text;
    private String language;
    /**
     * Size is a String; nothing here parses it as a number or checks its range.
     */
    private String size;

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
