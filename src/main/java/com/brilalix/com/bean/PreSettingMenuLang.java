/*
 * Holds PreSettingMenuConfig lists under en_US, zh_CN and zh_HK, stored and returned by reference.
 * There is no fallback between locales, so one that was never set reads as null.
 */
package com.brilalix.com.bean;

import java.util.List;

public class PreSettingMenuLang {
    private List<PreSettingMenuConfig> en_US;
    private List<PreSettingMenuConfig> zh_CN;
    private List<PreSettingMenuConfig> zh_HK;

    public List<PreSettingMenuConfig> getEn_US() {
        return en_US;
    }

    public List<PreSettingMenuConfig> getZh_CN() {
        return zh_CN;
    }

    public List<PreSettingMenuConfig> getZh_HK() {
        return zh_HK;
    }

    public void setEn_US(List<PreSettingMenuConfig> en_US) {
        this.en_US = en_US;
    }

    public void setZh_CN(List<PreSettingMenuConfig> zh_CN) {
        this.zh_CN = zh_CN;
    }

    public void setZh_HK(List<PreSettingMenuConfig> zh_HK) {
        this.zh_HK = zh_HK;
    }
}
