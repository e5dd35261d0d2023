/*
 * Pairs each runtime permission the SDK asks for with its Android manifest string;
 * PermissionFragment compares requests against CAMERA's string.
 */
package com.alrodor.sdklibrary.eum;

public enum Permissions {

    CAMERA(android.Manifest.permission.CAMERA),
    WRITE_EXTERNAL_STORAGE(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private String permission;

    Permissions(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the string for every user
     * in the process.
     */
    public void setPermission(String permission) {
        this.permission = permission;
    }
}
