/*
 * Plain holder of a branch's ticket queue data: a current date-time, a branch code and three queue
 * figures, all kept as Strings with matching getters and setters.
 */
package com.brilalix.com.bean;

public class BranchTicketInfo {

    /**
     * Stored as text exactly as set; nothing here parses or formats it.
     */
    private String currDtTm;
    private String branchCode;
    /**
     * The queue figures are Strings too, so any arithmetic on them needs parsing by the caller.
     */
    private String noToBeDist;
    private String waitingNo;
    private String noInproc;

    public String getCurrDtTm() {
        return currDtTm;
    }

    public void setCurrDtTm(String currDtTm) {
        this.currDtTm = currDtTm;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getNoToBeDist() {
        return noToBeDist;
    }

    public void setNoToBeDist(String noToBeDist) {
        this.noToBeDist = noToBeDist;
    }

    public String getWaitingNo() {
        return waitingNo;
    }

    public void setWaitingNo(String waitingNo) {
        this.waitingNo = waitingNo;
    }

    public String getNoInproc() {
        return noInproc;
    }

    public void setNoInproc(String noInproc) {
        this.noInproc = noInproc;
    }
}
