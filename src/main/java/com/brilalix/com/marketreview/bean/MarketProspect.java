/*
 * Represents one prospect item with share and title text, a PDF link and remark, a sticker number
 * and a list of config entries, and orders items by a sorting-date string. It is Serializable,
 * which holds at write time only if the runtime List in array serializes; each
 * MarketProspectConfig in it already implements Serializable.
 */
package com.brilalix.com.marketreview.bean;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.List;

public class MarketProspect implements Serializable, Comparable<MarketProspect> {
    private String id;
    private String sortingDate;
    /**
     * This is a primitive int, so it reads 0 when never set rather than null.
     */
    private int sticker;
    private String shareText;
    private String shareURL;
    private String templateTitle;
    private String titleText;
    private String pdfRemark;
    private String pdfLink;
    /**
     * The setter stores the given reference with no copy, so later changes to the caller's list
     * show through getArray.
     */
    private List<MarketProspectConfig> array;

    /**
     * Orders items by sortingDate with String.compareTo, so a null sortingDate on either side
     * throws NullPointerException. Equal strings return 0, and a stable sort keeps such items in
     * their input order.
     */
    @Override
    public int compareTo(@NonNull MarketProspect marketProspect) {
        return this.getSortingDate().compareTo(marketProspect.getSortingDate());
    }

    public List<MarketProspectConfig> getArray() {
        return array;
    }

    public String getId() {
        return id;
    }

    public String getPdfLink() {
        return pdfLink;
    }

    public String getPdfRemark() {
        return pdfRemark;
    }

    public String getShareText() {
        return shareText;
    }

    public String getShareURL() {
        return shareURL;
    }

    public String getSortingDate() {
        return sortingDate;
    }

    public int getSticker() {
        return sticker;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setArray(List<MarketProspectConfig> array) {
        this.array = array;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPdfLink(String pdfLink) {
        this.pdfLink = pdfLink;
    }

    public void setPdfRemark(String pdfRemark) {
        this.pdfRemark = pdfRemark;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setShareURL(String shareURL) {
        this.shareURL = shareURL;
    }

    public void setSortingDate(String sortingDate) {
        this.sortingDate = sortingDate;
    }

    public void setSticker(int sticker) {
        this.sticker = sticker;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

}
