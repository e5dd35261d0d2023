/*
 * Groups IntroPageConfig lists under en_US, zh_CN and zh_HK with no fallback between them. A
 * locale whose list was never set reads as null, and each list is stored and handed back as the
 * same reference.
 */
package com.brilalix.com.bean;

import java.util.List;

public class IntroPageLang {
    private List<IntroPageConfig> en_US;
    private List<IntroPageConfig> zh_CN;
    private List<IntroPageConfig> zh_HK;

    public List<IntroPageConfig> getEn_US() {
        return en_US;
    }

    public List<IntroPageConfig> getZh_CN() {
        return zh_CN;
    }

    public List<IntroPageConfig> getZh_HK() {
        return zh_HK;
    }

    public void setEn_US(List<IntroPageConfig> en_US) {
        this.en_US = en_US;
    }

    public void setZh_CN(List<IntroPageConfig> zh_CN) {
        this.zh_CN = zh_CN;
    }

    public void setZh_HK(List<IntroPageConfig> zh_HK) {
        this.zh_HK = zh_HK;
    }
}
