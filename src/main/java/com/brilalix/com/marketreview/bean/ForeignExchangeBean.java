/*
 * Holds one list entry's strings plus a click flag, and orders entries by their date string
 * through compareTo. Unlike most beans here it does not implement Serializable, so it cannot go
 * through Java serialization as is.
 */
package com.brilalix.com.marketreview.bean;

import androidx.annotation.NonNull;

public class ForeignExchangeBean implements Comparable<ForeignExchangeBean> {
    private String category;
    private String date;
    private String id;
    private String pdfLink;
    private String pdfRemark;
    private String title;
    private String type;
    private String listViewThumbnail;
    /**
     * Defaults to false until setClick is called; nothing in this class resets it.
     */
    private boolean isClick;

    public boolean isClick() {
        return isClick;
    }

    public void setClick(boolean click) {
        isClick = click;
    }

    public String getListViewThumbnail() {
        return listViewThumbnail;
    }

    public void setListViewThumbnail(String listViewThumbnail) {
        this.listViewThumbnail = listViewThumbnail;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPdfLink() {
        return pdfLink;
    }

    public void setPdfLink(String pdfLink) {
        this.pdfLink = pdfLink;
    }

    public String getPdfRemark() {
        return pdfRemark;
    }

    public void setPdfRemark(String pdfRemark) {
        this.pdfRemark = pdfRemark;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Compares the date strings character by character, so the order matches calendar order only
     * when dates use a fixed-width layout with the largest unit first: "09" sorts before "10", but
     * an unpadded "9" sorts after "10" because '9' is greater than '1'. A null date on either side
     * throws NullPointerException.
     */
    @Override
    public int compareTo(@NonNull ForeignExchangeBean foreignExchange) {
        return this.getDate().compareTo(foreignExchange.getDate());
    }
}
