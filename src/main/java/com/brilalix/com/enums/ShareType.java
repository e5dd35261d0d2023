/*
 * Pairs each share target with an application package name, which getShareType returns.
 */
package com.brilalix.com.enums;

public enum ShareType {

    SHARE_TYPE_WHATSAPP("com.whatsapp"),

    SHARE_TYPE_FACEBOOK("com.facebook.katana"),

    SHARE_TYPE_MESSENGER("com.facebook.orca"),

    SHARE_TYPE_WECHAT("com.tencent.mm"),

    SHARE_TYPE_EMAIL(""),

    SHARE_TYPE_LINE("jp.naver.line.android");

    private String shareType;

    ShareType (String shareType){
        this.shareType = shareType;
    }

    public String getShareType() {
        return shareType;
    }

    /**
     * Changes the value held by the single enum constant, so every later getShareType call
     * anywhere in the process sees it.
     */
    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

}
