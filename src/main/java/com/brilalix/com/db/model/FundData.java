/*
 * Carries one fund record as eight String fields. Each field is set by the constructor and can be
 * read and replaced through a matching getter and setter. No value is parsed or checked, so
 * fundNAV and fundNAVDT stay exactly as the text they were given.
 */
package com.brilalix.com.db.model;

public class FundData {
    private String fundCd;
    private String fundHseCd;
    private String fundNameE;
    private String fundNameC;
    private String fundNameS;
    private String fundCUR;
    /**
     * Kept as a String; any numeric use must parse it first.
     */
    private String fundNAV;
    private String fundNAVDT;

    /**
     * All eight parameters are Strings, so passing them in the wrong order still compiles. The
     * order must match fundCd, fundHseCd, fundNameE, fundNameC, fundNameS, fundCUR, fundNAV,
     * fundNAVDT.
     */
    public FundData(String fundCd, String fundHseCd, String fundNameE, String fundNameC,
                    String fundNameS, String fundCUR, String fundNAV, String fundNAVDT) {
        this.fundCd = fundCd;
        this.fundHseCd = fundHseCd;
        this.fundNameE = fundNameE;
        this.fundNameC = fundNameC;
        this.fundNameS = fundNameS;
        this.fundCUR = fundCUR;
        this.fundNAV = fundNAV;
        this.fundNAVDT = fundNAVDT;
    }

    public String getFundCUR() {
        return fundCUR;
    }

    public String getFundCd() {
        return fundCd;
    }

    public String getFundHseCd() {
        return fundHseCd;
    }

    public String getFundNAV() {
        return fundNAV;
    }

    public String getFundNAVDT() {
        return fundNAVDT;
    }

    public String getFundNameC() {
        return fundNameC;
    }

    public String getFundNameE() {
        return fundNameE;
    }

    public String getFundNameS() {
        return fundNameS;
    }

    public void setFundCUR(String fundCUR) {
        this.fundCUR = fundCUR;
    }

    public void setFundCd(String fundCd) {
        this.fundCd = fundCd;
    }

    public void setFundHseCd(String fundHseCd) {
        this.fundHseCd = fundHseCd;
    }

    public void setFundNAV(String fundNAV) {
        this.fundNAV = fundNAV;
    }

    public void setFundNAVDT(String fundNAVDT) {
        this.fundNAVDT = fundNAVDT;
    }

    public void setFundNameC(String fundNameC) {
        this.fundNameC = fundNameC;
    }

    public void setFundNameE(String fundNameE) {
        this.fundNameE = fundNameE;
    }

    public void setFundNameS(String fundNameS) {
        this.fundNameS = fundNameS;
    }
}
