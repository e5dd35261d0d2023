/*
 * Pairs each permission the project requests with its Android manifest string; setPermission
 * changes that string for every user of the constant.
 */
package com.dalsabex.libproject.livelib.enums;

import android.Manifest;

//项目中使用权限类型
public enum Permissions {

    CAMERA(Manifest.permission.CAMERA),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    Permissions(String permission) {
        this.permission = permission;
    }

    private String permission;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
