/*
 * Groups FullScreenPromotionConfig lists under three locale-style keys, en_US, zh_CN and zh_HK,
 * with no fallback between them. A caller that picks a list by locale gets null for any key that
 * was never set.
 */
package com.brilalix.com.bean;

import java.util.List;

public class FullScreenPromotionLang {
    /**
     * The underscored field names give accessors such as getEn_US, whose JavaBeans property
     * decapitalizes back to en_US.
     */
    private List<FullScreenPromotionConfig> en_US;
    private List<FullScreenPromotionConfig> zh_CN;
    private List<FullScreenPromotionConfig> zh_HK;

    public List<FullScreenPromotionConfig> getEn_US() {
        return en_US;
    }

    public List<FullScreenPromotionConfig> getZh_CN() {
        return zh_CN;
    }

    public List<FullScreenPromotionConfig> getZh_HK() {
        return zh_HK;
    }

    public void setEn_US(List<FullScreenPromotionConfig> en_US) {
        this.en_US = en_US;
    }

    public void setZh_CN(List<FullScreenPromotionConfig> zh_CN) {
        this.zh_CN = zh_CN;
    }

    public void setZh_HK(List<FullScreenPromotionConfig> zh_HK) {
        this.zh_HK = zh_HK;
    }
}
