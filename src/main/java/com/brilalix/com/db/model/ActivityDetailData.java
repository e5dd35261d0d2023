/*
 * Holds one activity's details, including its list of Address entries, each with a location, dates
 * and people counts. Two getters change the stored value on read and write it back to the field.
 * getActivityName removes a "[[PROMOTION]]" marker, and getTel rewrites numbers starting with 852
 * or "(852)" to begin with "+852". All other members only store and return their fields.
 */
package com.brilalix.com.db.model;

import java.util.List;

public class ActivityDetailData {

    private String activityDesc;
    private long activityId;
    private String activityName;
    private String activityTitle;
    /**
     * A list of Address objects, despite the singular field name; the setter replaces the whole
     * list.
     */
    private List<Address> address;
    private String applyLink;
    private String endDate;
    private String iconBig;
    private String iconLarge;
    private String iconNormal;
    private int isFull;
    private String lang;
    private String link;
    private int linkType;
    private String menuCode;
    private int numPreUser;
    private String startDate;
    private String tc;
    private String tel;
    private String telInfo;

    public String getActivityDesc() {
        return this.activityDesc;
    }

    public long getActivityId() {
        return this.activityId;
    }

    /**
     * Works only when the name starts with the marker, and then replace removes every occurrence:
     * "[[PROMOTION]]Sale" becomes "Sale". The result is stored back into activityName, so later
     * calls see the stripped name. A name with the marker only in the middle is returned
     * unchanged.
     */
    public String getActivityName() {
        if ((this.activityName != null) && (this.activityName.startsWith("[[PROMOTION]]")))
            this.activityName = this.activityName.replace("[[PROMOTION]]", "");
        return this.activityName;
    }

    public String getActivityTitle() {
        return this.activityTitle;
    }

    public List<Address> getAddress() {
        return this.address;
    }

    public String getApplyLink() {
        return this.applyLink;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public String getIconBig() {
        return this.iconBig;
    }

    public String getIconLarge() {
        return this.iconLarge;
    }

    public String getIconNormal() {
        return this.iconNormal;
    }

    public int getIsFull() {
        return this.isFull;
    }

    public String getLang() {
        return this.lang;
    }

    public String getLink() {
        return this.link;
    }

    public int getLinkType() {
        return this.linkType;
    }

    public String getMenuCode() {
        return this.menuCode;
    }

    public int getNumPreUser() {
        return this.numPreUser;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getTc() {
        return this.tc;
    }

    /**
     * "85212345678" becomes "+85212345678", and "(852)1234" becomes "+8521234". The new value is
     * stored, and a number starting with "+852" matches neither branch, so repeated calls add no
     * further plus signs. A null tel is returned as null.
     */
    public String getTel() {
        if (this.tel != null) {
            // The test trims the number, but the plus is added to the untrimmed value.
            if (this.tel.trim().startsWith("852")) {
                this.tel = ("+" + this.tel);
            } else if (this.tel.startsWith("(852)")) {
                this.tel = this.tel.replace("(852)", "+852");
            }
        }

        return this.tel;
    }

    public String getTelInfo() {
        return this.telInfo;
    }

    public void setActivityDesc(String activityDesc) {
        this.activityDesc = activityDesc;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setActivityTitle(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public void setAddress(List<Address> addresses) {
        this.address = addresses;
    }

    public void setApplyLink(String applyLink) {
        this.applyLink = applyLink;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setIconBig(String iconBig) {
        this.iconBig = iconBig;
    }

    public void setIconLarge(String iconLarge) {
        this.iconLarge = iconLarge;
    }

    public void setIconNormal(String iconNormal) {
        this.iconNormal = iconNormal;
    }

    public void setIsFull(int isFull) {
        this.isFull = isFull;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setNumPreUser(int numPreUser) {
        this.numPreUser = numPreUser;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setTelInfo(String telInfo) {
        this.telInfo = telInfo;
    }


    /**
     * A non-static inner class, so each Address needs an enclosing ActivityDetailData instance to
     * be created. Its fields are package-private and are also reachable through the getters and
     * setters.
     */
    public class Address{

        String address;
        int addressId;
        String dates;
        /**
         * Both people counts are held as strings, not numbers.
         */
        String peopleNum;
        String realPeopleNum;

        public String getAddress() {
            return address;
        }

        public int getAddressId() {
            return addressId;
        }

        public String getDates() {
            return dates;
        }

        public String getPeopleNum() {
            return this.peopleNum;
        }

        public String getRealPeopleNum() {
            return this.realPeopleNum;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setAddressId(int addressId) {
            this.addressId = addressId;
        }

        public void setDates(String dates) {
            this.dates = dates;
        }

        public void setPeopleNum(String peopleNum) {
            this.peopleNum = peopleNum;
        }

        public void setRealPeopleNum(String realPeopleNum) {
            this.realPeopleNum = realPeopleNum;
        }
    }



}
