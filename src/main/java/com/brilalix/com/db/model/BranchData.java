/*
 * Describes one branch location: ids, two coordinate pairs, text in English, Simplified and
 * Traditional Chinese, contact and queue details, a distance and a feature list. getName and
 * getAddress pick the text for the device language through LanguageUtil, using Traditional Chinese
 * when the device is neither English nor Simplified Chinese. compareTo orders branches by
 * distanceFloat, so sorting a list puts the nearest first and those with no distance after.
 * Comparable is raw, so compareTo casts its argument, and an object that is not BranchData throws
 * ClassCastException.
 */
package com.brilalix.com.db.model;

import androidx.annotation.NonNull;

import com.brilalix.com.utils.LanguageUtil;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class BranchData implements Serializable, Comparable {

    /**
     * Changing this value makes objects serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 6278413329363946235L;
    int id;
    int districtId;// district area id
    int regionId;// region code
    int bocbranchid;// branch id
    double latitude;// lat
    double longtitude;// long
    double cnLatitude;// lat (China)
    double cnLongtitude;// long (China)

    String nameEn;// branch name in English
    String nameZhs;// branch name in Simplified Chinese
    String nameZht;// branch name in Traditional Chinese

    String addressEn;// branch address in English
    String addressZhs;// branch address in Simplified Chinese
    String addressZht;// branch address in Traditional Chinese

    String officehourEn;// branch open hour in English
    String officehourZhs;// branch open hour in Simplified Chinese
    String officehourZht;// branch open hour in Traditional Chinese

    String fax;// fax
    String phone;// phone

    String prefix;
    String processingTicketNo;// Current queued ticket number
    String nextTicketNo;// Next queued ticket number

    /**
     * A display string kept apart from distanceFloat; nothing in this class keeps the two in step.
     */
    String distance;
    /**
     * Starts as an empty list, so getFeatureList returns null only after setFeatureList(null).
     */
    List<FeatureData> featureList = new LinkedList<>();

    boolean isSelected;// 是否选中的银行网点

    /**
     * 0 means no distance is known. compareTo then sorts it after branches with a distance, in
     * district and id order.
     */
    float distanceFloat = 0;

    /**
     * test1 and test2 have getters but no setters in this class.
     */
    private double test1;// test params
    private double test2;
    private boolean isOpen = false;
    private boolean isBranch; // true: is a branch

    /**
     * Null sorts this object first (-1). When both distances are non-zero, they sort ascending:
     * 1.5 against 0.8 gives a positive result. A branch with a non-zero distance sorts before one
     * with distance 0. When both are 0, the order is by district id, then id: district 3 against
     * district 5 gives -1, and the same district and id give 0.
     */
    @Override
    public int compareTo(@NonNull Object object) {
        // Stays -1 when the argument is null.
        int behand = -1;
        if (null != object) {
            //两者距离都不为0时按距离排序，仅一方为0时非0者在前，否则按区域和id排序
            if (this.getDistanceFloat() != 0 && ((BranchData) object).getDistanceFloat() != 0) {
                return Float.compare(this.getDistanceFloat(), ((BranchData) object).getDistanceFloat());
            } else if (this.getDistanceFloat() != 0 || ((BranchData) object).getDistanceFloat() != 0) {
                // Exactly one side has a distance: this at 2.0 against another at 0 gives -1, and
                // the reverse gives 1.
                behand = this.getDistanceFloat() != 0 ? -1 : 1;
            } else if (this.getDistrictId() != ((BranchData) object).getDistrictId()) {
                behand = Integer.compare(this.getDistrictId(), ((BranchData) object).getDistrictId());
            } else {
                behand = Integer.compare(this.getId(), ((BranchData) object).getId());
            }
        }
        return behand;
    }

    public double getTest1() {
        return test1;
    }

    public double getTest2() {
        return test2;
    }

    /**
     * The starting "" is always overwritten, so the result is whichever name field matches the
     * language, and null if that field was never set.
     */
    public String getName() {
        String result = "";
        if (LanguageUtil.isEnglishDevice()) {
            result = this.nameEn;
        } else {
            if (LanguageUtil.isSimplifiedChineseDevice()) {
                result = this.nameZhs;
            } else {
                result = this.nameZht;
            }
        }

        return result;
    }

    /**
     * Uses the same language rule as getName, returning addressEn, addressZhs or addressZht.
     */
    public String getAddress() {
        String result = "";
        if (LanguageUtil.isEnglishDevice()) {
            result = this.addressEn;
        } else {
            if (LanguageUtil.isSimplifiedChineseDevice()) {
                result = this.addressZhs;
            } else {
                result = this.addressZht;
            }
        }

        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDistrictId() {
        return districtId;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getBocbranchid() {
        return bocbranchid;
    }

    public void setBocbranchid(int bocbranchid) {
        this.bocbranchid = bocbranchid;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }

    public double getCnLatitude() {
        return cnLatitude;
    }

    public void setCnLatitude(double cnLatitude) {
        this.cnLatitude = cnLatitude;
    }

    public double getCnLongtitude() {
        return cnLongtitude;
    }

    public void setCnLongtitude(double cnLongtitude) {
        this.cnLongtitude = cnLongtitude;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getNameZhs() {
        return nameZhs;
    }

    public void setNameZhs(String nameZhs) {
        this.nameZhs = nameZhs;
    }

    public String getNameZht() {
        return nameZht;
    }

    public void setNameZht(String nameZht) {
        this.nameZht = nameZht;
    }

    public String getAddressEn() {
        return addressEn;
    }

    public void setAddressEn(String addressEn) {
        this.addressEn = addressEn;
    }

    public String getAddressZhs() {
        return addressZhs;
    }

    public void setAddressZhs(String addressZhs) {
        this.addressZhs = addressZhs;
    }

    public String getAddressZht() {
        return addressZht;
    }

    public void setAddressZht(String addressZht) {
        this.addressZht = addressZht;
    }

    public String getOfficehourEn() {
        return officehourEn;
    }

    public void setOfficehourEn(String officehourEn) {
        this.officehourEn = officehourEn;
    }

    public String getOfficehourZhs() {
        return officehourZhs;
    }

    public void setOfficehourZhs(String officehourZhs) {
        this.officehourZhs = officehourZhs;
    }

    public String getOfficehourZht() {
        return officehourZht;
    }

    public void setOfficehourZht(String officehourZht) {
        this.officehourZht = officehourZht;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getProcessingTicketNo() {
        return processingTicketNo;
    }

    public void setProcessingTicketNo(String processingTicketNo) {
        this.processingTicketNo = processingTicketNo;
    }

    public String getNextTicketNo() {
        return nextTicketNo;
    }

    public void setNextTicketNo(String nextTicketNo) {
        this.nextTicketNo = nextTicketNo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public float getDistanceFloat() {
        return distanceFloat;
    }

    /**
     * Setting 0 marks the distance as unknown for compareTo, even if a real distance was 0.
     */
    public void setDistanceFloat(float distanceFloat) {
        this.distanceFloat = distanceFloat;
    }

    public List<FeatureData> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<FeatureData> featureList) {
        this.featureList = featureList;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public boolean isBranch() {
        return isBranch;
    }

    /**
     * The setter is named setIsBranch while the getter is isBranch.
     */
    public void setIsBranch(boolean isBranch) {
        this.isBranch = isBranch;
    }

}
