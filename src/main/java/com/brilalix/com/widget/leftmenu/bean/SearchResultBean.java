/*
 * Serializable search hit that carries an id, an mbaId and the same title in three languages.
 * SearchResultAdapter chooses between getTitleEn, getTitleZhs and getTitleZht by the saved
 * language when it binds a row.
 */
package com.brilalix.com.widget.leftmenu.bean;

import java.io.Serializable;

public class SearchResultBean implements Serializable {

    private String id;

    private String mbaId;

    private String titleEn;

    private String titleZhs;

    private String titleZht;

    /**
     * No-argument constructor that leaves every field null until the setters run.
     */
    public SearchResultBean() {
    }

    public String getId() {
        return id;
    }

    public String getMbaId() {
        return mbaId;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getTitleZhs() {
        return titleZhs;
    }

    public String getTitleZht() {
        return titleZht;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMbaId(String mbaId) {
        this.mbaId = mbaId;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public void setTitleZhs(String titleZhs) {
        this.titleZhs = titleZhs;
    }

    public void setTitleZht(String titleZht) {
        this.titleZht = titleZht;
    }

}
