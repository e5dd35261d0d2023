/*
 * Wraps a bank identifier with a result that holds three lists of MarketReviewHasVideoConfig
 * entries, one each in the fields zh_HK, en_US and zh_CN. It has the same shape as
 * MarketProspectBean but carries the config type that includes video fields.
 */
package com.brilalix.com.marketreview.bean;

import java.util.List;

public class MarketReviewHasVideoBean {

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
     * This is an inner, non-static class, so Java code must create it through an enclosing
     * instance as outer.new ResultBean(). Each list stays null until its setter runs.
     */
    public class ResultBean {
        private List<MarketReviewHasVideoConfig> zh_HK;
        private List<MarketReviewHasVideoConfig> en_US;
        private List<MarketReviewHasVideoConfig> zh_CN;

        public List<MarketReviewHasVideoConfig> getEn_US() {
            return en_US;
        }

        public List<MarketReviewHasVideoConfig> getZh_CN() {
            return zh_CN;
        }

        public List<MarketReviewHasVideoConfig> getZh_HK() {
            return zh_HK;
        }

        public void setEn_US(List<MarketReviewHasVideoConfig> en_US) {
            this.en_US = en_US;
        }

        public void setZh_CN(List<MarketReviewHasVideoConfig> zh_CN) {
            this.zh_CN = zh_CN;
        }

        public void setZh_HK(List<MarketReviewHasVideoConfig> zh_HK) {
            this.zh_HK = zh_HK;
        }


    }
}
