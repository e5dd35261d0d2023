/*
 * Wraps a bank identifier with a result that holds three lists of MarketProspect, one each in the
 * fields zh_HK, en_US and zh_CN. A caller reads getResult and then one of the lists, each of which
 * is null until its setter runs.
 */
package com.brilalix.com.marketreview.bean;

import java.util.List;

public class MarketProspectBean {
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
     * This is an inner, non-static class, so creating one in Java code needs an enclosing
     * MarketProspectBean instance, written as outer.new ResultBean().
     */
    public class ResultBean {
        private List<MarketProspect> zh_HK;
        private List<MarketProspect> en_US;
        private List<MarketProspect> zh_CN;

        public List<MarketProspect> getEn_US() {
            return en_US;
        }

        public List<MarketProspect> getZh_CN() {
            return zh_CN;
        }

        public List<MarketProspect> getZh_HK() {
            return zh_HK;
        }

        public void setEn_US(List<MarketProspect> en_US) {
            this.en_US = en_US;
        }

        public void setZh_CN(List<MarketProspect> zh_CN) {
            this.zh_CN = zh_CN;
        }

        public void setZh_HK(List<MarketProspect> zh_HK) {
            this.zh_HK = zh_HK;
        }
    }

}
