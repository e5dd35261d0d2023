/*
 * Describes one menu entry with URLs, display flags and an order, and can nest child entries of
 * the same type in results, forming a tree. It also serves as its own Comparator ordering entries
 * by displayOrder, so a list can be sorted with any instance passed as the comparator. Most fields
 * are plain accessor pairs with no checks; the only defaults that are not null, zero or false are
 * the empty results list and isShowBottomLine, which starts true.
 */
package com.brilalix.com.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PreMainMenuConfig implements Serializable, Comparator<PreMainMenuConfig> {

    private String id;
    private String aosUrl;
    private String title;
    private String iosUrl;
    private String isNew;
    private int urlMode;
    private String path;
    private boolean enabled;
    private String icon;
    private String category;
    private int displayOrder;
    private String type;
    /**
     * Starts as an empty ArrayList, so getResults() can be iterated or appended to without a null
     * check until setResults replaces it, possibly with null. The getter returns this same list,
     * so changes made by callers land in the entry itself.
     */
    private List<PreMainMenuConfig> results = new ArrayList<>();
    /**
     * isCheck, isExpand and isShowBottomLine keep an is prefix that their accessors drop, so the
     * JavaBeans properties are check, expand and showBottomLine.
     */
    private boolean isCheck;
    private String platform;
    private boolean newEnabled;
    private int level;
    private boolean isShowBottomLine = true;
    private boolean isExpand;

    /**
     * Ignores this and compares only the two arguments' displayOrder by subtraction. With 3 and 5
     * it returns -2, so the 3 sorts first, giving ascending order. Equal orders return 0, and a
     * stable sort such as List.sort keeps their input order.
     */
    @Override
    public int compare(PreMainMenuConfig o1, PreMainMenuConfig o2) {
        return o1.displayOrder - o2.displayOrder;
    }

    public String getAosUrl() {
        return aosUrl;
    }

    public String getCategory() {
        return category;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getIosUrl() {
        return iosUrl;
    }

    public String getIsNew() {
        return isNew;
    }

    public int getLevel() {
        return level;
    }

    public String getPath() {
        return path;
    }

    public String getPlatform() {
        return platform;
    }

    public List<PreMainMenuConfig> getResults() {
        return results;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getUrlMode() {
        return urlMode;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public boolean isNewEnabled() {
        return newEnabled;
    }

    public boolean isShowBottomLine() {
        return isShowBottomLine;
    }

    public void setAosUrl(String aosUrl) {
        this.aosUrl = aosUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIosUrl(String iosUrl) {
        this.iosUrl = iosUrl;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setNewEnabled(boolean newEnabled) {
        this.newEnabled = newEnabled;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setResults(List<PreMainMenuConfig> results) {
        this.results = results;
    }

    public void setShowBottomLine(boolean showBottomLine) {
        isShowBottomLine = showBottomLine;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrlMode(int urlMode) {
        this.urlMode = urlMode;
    }
}
