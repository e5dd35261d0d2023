/*
 * Describes a category by its name, two side button names, two side category names and two flags,
 * built through one of three constructors or filled in by setters. It is Serializable, and since
 * no serialVersionUID is declared, the Java runtime derives one from the class shape, so changing
 * fields can stop previously serialized instances from reading back.
 */
package com.brilalix.com.marketreview.bean;

import java.io.Serializable;

public class CategoryBean implements Serializable {
    private String catgoryName;
    private String leftButtonName;
    private String rightButtonname;
    private String leftCatrgoryName;
    private String rightCatrgoryName;
    private boolean isForeignExchange;
    private boolean isDay;

    /**
     * Leaves every string null and both flags false; values come from the setters afterwards.
     */
    public CategoryBean() {

    }

    /**
     * Assigns all seven fields from the arguments as given, with no copy or check, so null
     * arguments are stored as null.
     */
    public CategoryBean(String catgoryName, String leftButtonName, String rightButtonname, String leftCatrgoryName, String rightCatrgoryName, boolean isForeignExchange, boolean isDay) {
        this.leftButtonName = leftButtonName;
        this.rightButtonname = rightButtonname;
        this.leftCatrgoryName = leftCatrgoryName;
        this.rightCatrgoryName = rightCatrgoryName;
        this.isForeignExchange = isForeignExchange;
        this.isDay = isDay;
        this.catgoryName = catgoryName;
    }

    /**
     * Sets only the name and the exchange flag; the four side names stay null and isDay stays
     * false, so callers of the side getters must expect null.
     */
    public CategoryBean(String catgoryName, boolean isForeignExchange) {
        this.catgoryName = catgoryName;
        this.isForeignExchange = isForeignExchange;
    }

    public String getCatgoryName() {
        return catgoryName;
    }

    public String getLeftButtonName() {
        return leftButtonName;
    }

    public String getLeftCatrgoryName() {
        return leftCatrgoryName;
    }

    public String getRightButtonname() {
        return rightButtonname;
    }

    public String getRightCatrgoryName() {
        return rightCatrgoryName;
    }

    public boolean isDay() {
        return isDay;
    }

    public boolean isForeignExchange() {
        return isForeignExchange;
    }

    public void setCatgoryName(String catgoryName) {
        this.catgoryName = catgoryName;
    }

    public void setDay(boolean day) {
        isDay = day;
    }

    public void setForeignExchange(boolean foreignExchange) {
        isForeignExchange = foreignExchange;
    }

    public void setLeftButtonName(String leftButtonName) {
        this.leftButtonName = leftButtonName;
    }

    public void setLeftCatrgoryName(String leftCatrgoryName) {
        this.leftCatrgoryName = leftCatrgoryName;
    }

    public void setRightButtonname(String rightButtonname) {
        this.rightButtonname = rightButtonname;
    }

    public void setRightCatrgoryName(String rightCatrgoryName) {
        this.rightCatrgoryName = rightCatrgoryName;
    }
}
