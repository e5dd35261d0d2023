/*
 * Holds MenuUrlConfig lists under en_US, zh_CN and zh_HK. The lists are independent, so an id
 * present in one locale need not appear in another, and an unset locale reads as null.
 */
package com.brilalix.com.bean;

import java.util.List;

public class MenuUrlLang {
    private List<MenuUrlConfig> en_US;
    private List<MenuUrlConfig> zh_CN;
    private List<MenuUrlConfig> zh_HK;

    public List<MenuUrlConfig> getEn_US() {
        return en_US;
    }

    public List<MenuUrlConfig> getZh_CN() {
        return zh_CN;
    }

    public List<MenuUrlConfig> getZh_HK() {
        return zh_HK;
    }

    public void setEn_US(List<MenuUrlConfig> en_US) {
        this.en_US = en_US;
    }

    public void setZh_CN(List<MenuUrlConfig> zh_CN) {
        this.zh_CN = zh_CN;
    }

    public void setZh_HK(List<MenuUrlConfig> zh_HK) {
        this.zh_HK = zh_HK;
    }
}
