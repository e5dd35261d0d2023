/*
 * Holds one review entry with description and rich text, video and thumbnail links, PDF data,
 * share data, a category and tag, a sticker number, a button list and a click flag, and orders
 * entries by a sorting-date string. It is Serializable; writing an instance also needs the runtime
 * class of the buttons list to serialize, while ButtonConfig itself implements Serializable.
 * isClick is an ordinary field, so any click state set on an instance travels with it when
 * serialized.
 */
package com.brilalix.com.marketreview.bean;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.List;

public class MarketReviewHasVideoConfig implements Serializable, Comparable<MarketReviewHasVideoConfig> {
    private String fullDescText;
    private String shortDescText;
    /**
     * This is a primitive int, so it reads 0 until setSticker is called.
     */
    private int sticker;
    private String richText2;
    private String listViewThumbnail;
    private String disclaimer;
    private String shareText;
    private String videoURL;
    private String expectedDirection;
    private String languageText;
    private String videoThumbnail;
    private String templateTitle;
    private String titleText;
    private String tag;
    private String shareUrl;
    private String richText1;
    private String id;
    private String pdfLink;
    private String category;
    private String pdfRemark;
    /**
     * lastModified and sortingDate are separate strings, and compareTo reads only sortingDate, so
     * a changed lastModified does not move an entry in sorted order.
     */
    private String lastModified;
    private String sortingDate;
    /**
     * The setter keeps the caller's list reference with no copy; the field is null until
     * setButtons runs, so check for null before iterating.
     */
    private List<ButtonConfig> buttons;
    /**
     * This defaults to false, changes only through setClick and plays no part in compareTo.
     */
    private boolean isClick;


    /**
     * Compares sortingDate strings character by character: "09" sorts before "10", but an unpadded
     * "9" sorts after "10" because '9' is greater than '1'. Equal strings give 0, and a null
     * sortingDate on either side throws NullPointerException, so every entry in a sorted list
     * needs one.
     */
    @Override
    public int compareTo(@NonNull MarketReviewHasVideoConfig marketReviewHasVideoConfig) {
        return this.getSortingDate().compareTo(marketReviewHasVideoConfig.getSortingDate());
    }

    public List<ButtonConfig> getButtons() {
        return buttons;
    }

    public String getCategory() {
        return category;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getExpectedDirection() {
        return expectedDirection;
    }

    public String getFullDescText() {
        return fullDescText;
    }

    public String getId() {
        return id;
    }

    public String getLanguageText() {
        return languageText;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getListViewThumbnail() {
        return listViewThumbnail;
    }

    public String getPdfLink() {
        return pdfLink;
    }

    public String getPdfRemark() {
        return pdfRemark;
    }

    public String getRichText1() {
        return richText1;
    }

    public String getRichText2() {
        return richText2;
    }

    public String getShareText() {
        return shareText;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShortDescText() {
        return shortDescText;
    }

    public String getSortingDate() {
        return sortingDate;
    }

    public int getSticker() {
        return sticker;
    }

    public String getTag() {
        return tag;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public String getVideoURL() {
        return videoURL;
    }

    /**
     * The accessor pair isClick and setClick follows JavaBeans naming for a boolean property
     * called click, while the field itself is named isClick.
     */
    public boolean isClick() {
        return isClick;
    }

    public void setButtons(List<ButtonConfig> buttons) {
        this.buttons = buttons;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setClick(boolean click) {
        isClick = click;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public void setExpectedDirection(String expectedDirection) {
        this.expectedDirection = expectedDirection;
    }

    public void setFullDescText(String fullDescText) {
        this.fullDescText = fullDescText;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLanguageText(String languageText) {
        this.languageText = languageText;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setListViewThumbnail(String listViewThumbnail) {
        this.listViewThumbnail = listViewThumbnail;
    }

    public void setPdfLink(String pdfLink) {
        this.pdfLink = pdfLink;
    }

    public void setPdfRemark(String pdfRemark) {
        this.pdfRemark = pdfRemark;
    }

    public void setRichText1(String richText1) {
        this.richText1 = richText1;
    }

    public void setRichText2(String richText2) {
        this.richText2 = richText2;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setShortDescText(String shortDescText) {
        this.shortDescText = shortDescText;
    }

    public void setSortingDate(String sortingDate) {
        this.sortingDate = sortingDate;
    }

    public void setSticker(int sticker) {
        this.sticker = sticker;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }


}
