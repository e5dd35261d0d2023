/*
 * Holds a button's name and URL as a serializable pair of strings; both stay null until set, and
 * the setters store values without any check.
 */
package com.brilalix.com.marketreview.bean;

import java.io.Serializable;

public class ButtonConfig implements Serializable {
    private String buttonName;
    private String buttonURL;

    public String getButtonName() {
        return buttonName;
    }

    public String getButtonURL() {
        return buttonURL;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public void setButtonURL(String buttonURL) {
        this.buttonURL = buttonURL;
    }
}
