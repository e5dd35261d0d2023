/*
 * Holds one config entry as eighteen independent String fields covering text, chart, support and
 * resistance values, links and share data, each with a plain getter and setter. It does not
 * implement Comparable, so sorting lists of it needs an explicit Comparator. It is Serializable
 * with no declared serialVersionUID, so adding or removing fields changes the identifier the
 * runtime derives.
 */
package com.brilalix.com.marketreview.bean;

import java.io.Serializable;

public class MarketProspectConfig implements Serializable {
    private String currencyName;
    private String trend;
    private String buttonLink;
    private String dataSource;
    private String analysis;
    private String expectedDirection;
    private String resistance;
    private String focus;
    private String listViewThumbnail;
    private String chart;
    private String support;
    /**
     * This field and the six after it repeat names found on MarketProspect; nothing here links
     * them, so a value set on an entry is independent of the one on the MarketProspect that lists
     * it.
     */
    private String id;
    /**
     * This is kept as raw text, and unlike in MarketProspect, this class never compares it, so its
     * format affects no ordering here.
     */
    private String sortingDate;
    private String shareText;
    /**
     * It is spelled shareURL here but shareUrl in MarketReviewHasVideoConfig, so code that copies
     * values between the two must use different accessor names.
     */
    private String shareURL;
    private String templateTitle;
    private String pdfRemark;
    private String pdfLink;

    /**
     * Each getter returns the stored reference, or null if the setter was never called, so callers
     * must handle null for any field.
     */
    public String getAnalysis() {
        return analysis;
    }

    public String getButtonLink() {
        return buttonLink;
    }

    public String getChart() {
        return chart;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getExpectedDirection() {
        return expectedDirection;
    }

    public String getFocus() {
        return focus;
    }

    public String getId() {
        return id;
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

    public String getResistance() {
        return resistance;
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

    public String getSupport() {
        return support;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public String getTrend() {
        return trend;
    }

    /**
     * Setters store the value as given, without trimming or validation, and a later call
     * overwrites the previous value.
     */
    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public void setButtonLink(String buttonLink) {
        this.buttonLink = buttonLink;
    }

    public void setChart(String chart) {
        this.chart = chart;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setExpectedDirection(String expectedDirection) {
        this.expectedDirection = expectedDirection;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setResistance(String resistance) {
        this.resistance = resistance;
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

    public void setSupport(String support) {
        this.support = support;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public void setTrend(String trend) {
        this.trend = trend;
    }


}
