/*
 * Immutable holder for twelve values that the constructor sets once and getters read back, with no
 * checks for null. AppConfig.init copies appLink, appBaseURL, bankId, bundleId, language and
 * headers from it into static settings.
 */
package com.nortato.bean;

import android.app.Activity;

import java.util.Map;

/** What the host app hands to NortaTo.Launch: its activity, server addresses, pages to open next. */
public class BOCLFModel {
    private final Activity context;
    /**
     * Taken by AppConfig.init as defaultUpdateUrl only when not null.
     */
    private final String appLink;
    private final String appBaseURL;
    private final String rootReportUrl;
    /**
     * When not null, AppConfig.init builds preferencesName from it.
     */
    private final String bundleId;
    private final String bankId;
    private final String language;
    private final String mainPage;
    private final String provisionPage;
    /**
     * Kept by reference; AppConfig.init shares this same map, and AppRequest sends it with each
     * call, so changing it later changes what is sent.
     */
    private final Map<String, String> headers;
    private final String oneBtnHtml;
    private final String twoBtnHtml;

    /**
     * Nine String parameters come in a row, so swapping two still compiles; the order must match
     * the field order shown.
     */
    public BOCLFModel(Activity context, String appLink, String appBaseURL, String rootReportUrl, String bundleId,
                      String bankId, String language, String mainPage, String provisionPage,
                      Map<String, String> headers, String oneBtnHtml, String twoBtnHtml) {
        this.context = context;
        this.appLink = appLink;
        this.appBaseURL = appBaseURL;
        this.rootReportUrl = rootReportUrl;
        this.bundleId = bundleId;
        this.bankId = bankId;
        this.language = language;
        this.mainPage = mainPage;
        this.provisionPage = provisionPage;
        this.headers = headers;
        this.oneBtnHtml = oneBtnHtml;
        this.twoBtnHtml = twoBtnHtml;
    }

    public Activity getContext() {
        return context;
    }

    public String getAppLink() {
        return appLink;
    }

    public String getAppBaseURL() {
        return appBaseURL;
    }

    public String getRootReportUrl() {
        return rootReportUrl;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getBankId() {
        return bankId;
    }

    public String getLanguage() {
        return language;
    }

    public String getMainPage() {
        return mainPage;
    }

    public String getProvisionPage() {
        return provisionPage;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getOneBtnHtml() {
        return oneBtnHtml;
    }

    public String getTwoBtnHtml() {
        return twoBtnHtml;
    }
}
