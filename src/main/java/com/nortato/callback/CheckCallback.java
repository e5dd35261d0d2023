package com.nortato.callback;

import okhttp3.Request;

/** Result of one of NortaTo's on-demand checks; the failure hooks are optional, the dialogs off unless asked for. */
public abstract class CheckCallback<T> {

    public abstract void onResponse(T response);

    public abstract void onError(Request request, Exception e);

    public void onNonConnectNet(Exception e) {
    }

    public void onNonConnectNetAfterDialog() {
    }

    public void onCertMatchFail(Exception e) {
    }

    public void onCertMatchFailAfterClickDialog() {
    }

    public void onCertNonExist() {
    }

    public void onCertNonExistAfterClickDialog() {
    }

    public boolean isCertMatchFailDialog() {
        return false;
    }

    public boolean isCertNonExistDialog() {
        return false;
    }

    public boolean isNonConnectNetDialog() {
        return false;
    }
}
