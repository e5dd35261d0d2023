package com.brilalix.com.speech.bean;

import java.util.List;

/**
 * Response bean that adds a token, a keyword and a list of recognition entries to the base state
 * and error fields, each exposed through plain getters and setters.
 */
public class RecgResultResponse extends BaseResponse
{
    private String token;
    private String keyword;
    private List<RecgResult> recgList;

    public String getKeyword()
    {
        return keyword;
    }

    public List<RecgResult> getRecgList()
    {
        return recgList;
    }

    public String getToken()
    {
        return token;
    }

    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    public void setRecgList(List<RecgResult> recgList)
    {
        this.recgList = recgList;
    }

    public void setToken(String token)
    {
        this.token = token;
    }
}
