/*
 * Carries two strings, functionName and actionData, through plain accessors; neither is validated
 * and both start null.
 */
package com.brilalix.com.bean;

public class FingerMethodBean {

    private String functionName;
    private String actionData;

    public String getActionData() {
        return actionData;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
}
