/*
 * Abstract receiver for the outcomes of a certificate-checked request: certificate mismatch,
 * missing certificate, request error, no network connection, or a string response.
 */
package com.brilalix.com.network.callback;

import okhttp3.Request;

/**
 * @ClassName CertCheckCallback
 * @Package com.brilalix.com.network.callback
 */
public abstract class CertCheckCallback {

    public abstract void onCertMatchFail(Exception e);

    public abstract void onCertNonExist();

    public abstract void onError(Request request, Exception e);

    public abstract void onNonConnectNet(Exception e);

    public abstract void onResponse(String response);


}
