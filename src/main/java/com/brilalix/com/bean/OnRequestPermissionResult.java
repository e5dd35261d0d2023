/*
 * Carries one permission request's outcome as three plain fields filled through setters.
 */
package com.brilalix.com.bean;

/** A permission result the portal hands back: {requestCode, permissions, grantResults}. */
public class OnRequestPermissionResult {
    private int requestCode;
    /**
     * Both arrays are stored as given, not copied, so later caller changes show through; by
     * platform convention grantResults[i] belongs to permissions[i].
     */
    private String[] permissions;
    private int[] grantResults;

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }

    public void setGrantResults(int[] grantResults) {
        this.grantResults = grantResults;
    }
}
