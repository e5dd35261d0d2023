package com.telletro.boc.authapp.model;

/**
 * One device model (Build.MODEL) in the server's list.
 */
public class BuildModel {

    private String buildModel;

    public String getBuildModel() {
        return buildModel;
    }
}
