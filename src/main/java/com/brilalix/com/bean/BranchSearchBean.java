package com.brilalix.com.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class BranchSearchBean implements Comparable {

    private String branchId;

    private String branchName;

    private String branchAddress;

    private String branchDistance;

    /**
     * Orders by distance when both sides have one, parsed as floats, so "9" comes before "10".
     * A side without a distance comes before a side with one: when the branch search sorts, it
     * leaves the distance empty only for a branch at the user's own position (0 m).
     * Otherwise orders by branchId parsed as an int. Non-numeric text throws
     * NumberFormatException, and any other argument type throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        if (!TextUtils.isEmpty(branchDistance)
                && !TextUtils.isEmpty(((BranchSearchBean) o).getBranchDistance())) {
            return Float.compare(Float.parseFloat(this.getBranchDistance()), Float.parseFloat(((BranchSearchBean) o).getBranchDistance()));
        }
        if (TextUtils.isEmpty(branchDistance) != TextUtils.isEmpty(((BranchSearchBean) o).getBranchDistance())) {
            return TextUtils.isEmpty(branchDistance) ? -1 : 1;
        }

        return Integer.parseInt(this.getBranchId()) > Integer.parseInt(((BranchSearchBean) o).getBranchId()) ? 1 : Integer.parseInt(this.getBranchId()) == Integer.parseInt(((BranchSearchBean) o).getBranchId()) ? 0 : -1;
    }

    public String getBranchAddress() {
        return branchAddress;
    }

    public String getBranchDistance() {
        return branchDistance;
    }

    public String getBranchId() {
        return branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchAddress(String branchAddress) {
        this.branchAddress = branchAddress;
    }

    public void setBranchDistance(String branchDistance) {
        this.branchDistance = branchDistance;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }
}
