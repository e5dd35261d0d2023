/*
 * Pairs a keyword string with an integer display order that is used for sorting.
 */
package com.brilalix.com.widget.leftmenu.bean;

import java.util.Comparator;

public class KeyWord implements Comparator<KeyWord> {
    private int displayOrder;
    private String keyword;

    @Override
    public int compare(KeyWord o1, KeyWord o2) {
        return o1.getDisplayOrder() - o2.getDisplayOrder();
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
