/*
 * Holds one promotion entry as four strings: an image, a URL and two action texts, all unchecked
 * and null until set.
 */
package com.brilalix.com.bean;

import java.io.Serializable;

/**
 * Serializable with String fields only, so instances survive standard Java serialization.
 * actionText1 uses a capital T, unlike actiontext1 in IntroPageConfig, which matters to any
 * mapping done by name.
 */
public class FullScreenPromotionConfig implements Serializable {

    private String image;
    private String actionText2;
    private String actionText1;
    private String actionUrl;

    public String getActionText1() {
        return actionText1;
    }

    public String getActionText2() {
        return actionText2;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getImage() {
        return image;
    }

    public void setActionText1(String actionText1) {
        this.actionText1 = actionText1;
    }

    public void setActionText2(String actionText2) {
        this.actionText2 = actionText2;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
