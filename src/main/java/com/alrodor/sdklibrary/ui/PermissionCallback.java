/*
 * Receives the granted or denied outcome of a permission request.
 */
package com.alrodor.sdklibrary.ui;

public interface PermissionCallback {

    public void onGranted();

    public void onDenied();

}
