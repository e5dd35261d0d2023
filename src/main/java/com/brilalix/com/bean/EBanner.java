/*
 * Serializable description of a banner or page to open. It holds identifiers, language, title,
 * content and type, separate iOS and Android URLs, a JavaScript callback name with its JSON
 * parameters, a token, nested request parameters, and parameters for going back and for the URL.
 * It holds data only, and every field has a plain getter and setter.
 */
package com.brilalix.com.bean;

import java.io.Serializable;

public class EBanner implements Serializable {
    private String backId;
    private String language;
    private String title;
    private String content;
    private String type;
    private String id;
    private String showTitleBar;
//是否显示标题栏

    private String jsMethod;
    //要回调的js方法名
    private String jsParams;
    //要回调的js方法需要的json格式的字符串的参数

    private String iosUrl;

    /**
     * The Android URL; iosUrl holds the iOS counterpart, and neither is chosen or checked here.
     */
    private String aosUrl;

    private String token;

    /**
     * A nested RequestParamsBean object, unlike the string-valued parameter fields around it.
     */
    private RequestParamsBean requestParams;
    /**
     * Parameters for going back, stored as a single String.
     */
    private String goBackParams;

    /**
     * Its capitalised name carries over to the accessors getURLParams and setURLParams.
     */
    private String URLParams;

    public String getURLParams() {
        return URLParams;
    }

    public void setURLParams(String URLParams) {
        this.URLParams = URLParams;
    }

    public String getAosUrl() {
        return aosUrl;
    }

    public void setAosUrl(String aosUrl) {
        this.aosUrl = aosUrl;
    }

    public String getBackId() {
        return backId;
    }

    public void setBackId(String backId) {
        this.backId = backId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShowTitleBar() {
        return showTitleBar;
    }

    public void setShowTitleBar(String showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    public String getJsMethod() {
        return jsMethod;
    }

    public void setJsMethod(String jsMethod) {
        this.jsMethod = jsMethod;
    }

    public String getJsParams() {
        return jsParams;
    }

    public void setJsParams(String jsParams) {
        this.jsParams = jsParams;
    }

    public String getIosUrl() {
        return iosUrl;
    }

    public void setIosUrl(String iosUrl) {
        this.iosUrl = iosUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public RequestParamsBean getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(RequestParamsBean requestParams) {
        this.requestParams = requestParams;
    }

    public String getGoBackParams() {
        return goBackParams;
    }

    public void setGoBackParams(String goBackParams) {
        this.goBackParams = goBackParams;
    }
}
