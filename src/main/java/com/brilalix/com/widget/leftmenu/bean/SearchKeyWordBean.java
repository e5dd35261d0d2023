/*
 * Groups keyword lists by locale inside a result object, alongside a bankId string. The nested
 * ResultBean holds one List of KeyWord per locale, for en_US, zh_CN and zh_HK. Each list stays
 * null until it is set, and KeyWord's compare can order it by display order.
 */
package com.brilalix.com.widget.leftmenu.bean;

import java.util.List;

public class SearchKeyWordBean {

    private String bankId;
    private ResultBean result;

    public String getBankId() {
        return bankId;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * A null field means no list was set for that locale.
     */
    public static class ResultBean {
        private List<KeyWord> en_US;

        private List<KeyWord> zh_CN;

        private List<KeyWord> zh_HK;

        public List<KeyWord> getEn_US() {
            return en_US;
        }

        public List<KeyWord> getZh_CN() {
            return zh_CN;
        }

        public List<KeyWord> getZh_HK() {
            return zh_HK;
        }

        public void setEn_US(List<KeyWord> en_US) {
            this.en_US = en_US;
        }

        public void setZh_CN(List<KeyWord> zh_CN) {
            this.zh_CN = zh_CN;
        }

        public void setZh_HK(List<KeyWord> zh_HK) {
            this.zh_HK = zh_HK;
        }

    }
}
