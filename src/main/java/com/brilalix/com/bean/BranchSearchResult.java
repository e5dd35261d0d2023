/*
 * Result of a branch search: a state, an error message, a token and the list of BranchSearchBean
 * entries, held with plain getters and setters.
 */
package com.brilalix.com.bean;

import java.util.List;

public class BranchSearchResult {

    private String errorMessage;

    private String state;

    private String token;

    /**
     * Sorting this list relies on BranchSearchBean.compareTo, which parses distances and ids as
     * numbers.
     */
    private List<BranchSearchBean> branchList;

    public List<BranchSearchBean> getBranchList() {
        return branchList;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    public void setBranchList(List<BranchSearchBean> branchList) {
        this.branchList = branchList;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
