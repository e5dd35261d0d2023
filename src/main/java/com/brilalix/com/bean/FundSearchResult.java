/*
 * Carries a state string, a token, an error message and a list of FundData. The fields are
 * independent, so nothing enforces that errorMessage is set only when fundList is empty, or that
 * state agrees with either of them.
 */
package com.brilalix.com.bean;

import com.brilalix.com.db.model.FundData;

import java.util.List;

public class FundSearchResult {
    private String state;
    private String token;
    private String errorMessage;
    private List<FundData> fundList;

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<FundData> getFundList() {
        return fundList;
    }

    public String getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFundList(List<FundData> fundList) {
        this.fundList = fundList;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
