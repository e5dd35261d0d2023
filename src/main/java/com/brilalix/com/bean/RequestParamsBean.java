/*
 * Serializable holder for three string request parameters, so the item carrying it can be put into
 * a Bundle or Intent.
 */
package com.brilalix.com.bean;

import java.io.Serializable;

/** Request parameters carried by an EBanner item. */
public class RequestParamsBean implements Serializable {
    private String id;
    private String category;
    /**
     * Kept as text rather than a boolean, so callers compare the string value themselves.
     */
    private String isCanGoBack;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getIsCanGoBack() {
        return isCanGoBack;
    }

    public void setIsCanGoBack(String isCanGoBack) {
        this.isCanGoBack = isCanGoBack;
    }
}
