package com.nortato.bean;

/** One environment of the launch-flow config asset (read with Gson by BOCLFUtils.readConfig). */
public class Env {
    private String bankId;
    private String appBaseURL;
    private String rootReportUrl;
    private String appLinkAOS;

    public String getBankId() {
        return bankId;
    }

    public String getAppBaseURL() {
        return appBaseURL;
    }

    public String getRootReportUrl() {
        return rootReportUrl;
    }

    public String getAppLinkAOS() {
        return appLinkAOS;
    }
}
