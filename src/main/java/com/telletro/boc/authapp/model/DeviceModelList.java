package com.telletro.boc.authapp.model;

import java.util.List;

/**
 * The device models the server lists as fit for the embedded fingerprint authenticator.
 */
public class DeviceModelList {

    private List<BuildModel> aosWhitelistDaonList;

    public List<BuildModel> getAosWhitelistDaonList() {
        return aosWhitelistDaonList;
    }
}
