package com.nortato.http.callback;

import android.content.Context;

import com.nortato.okhttp.callback.Callback;
import com.nortato.utils.BOCLFNetUtil;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Callback for the host app's requests. onError sorts a failure: a certificate failure goes to
 * onCertMatchFail, a missing network to onNonConnectNet, anything else sets isOtherError.
 * OkHttpUtils.get/post(context, ...) call onCertNonExist when the server's domain is in no cert list.
 */
public class BOCExternalCallback extends Callback<Object> {

    protected final Context mContext;
    protected boolean isOtherError;

    public BOCExternalCallback(Context context) {
        this.mContext = context;
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return response.body().string();
    }

    @Override
    public void onResponse(Object response) {
    }

    @Override
    public void onError(Request request, Exception e) {
        isOtherError = false;
        if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {
            onCertMatchFail(e);
        } else if (e instanceof UnknownHostException
                || (mContext != null && !BOCLFNetUtil.activeNetworkIsAvailable(mContext))) {
            onNonConnectNet(e);
        } else {
            isOtherError = true;
        }
    }

    public void onCertMatchFail(Exception e) {
    }

    public void onCertNonExist() {
    }

    public void onNonConnectNet(Exception e) {
    }
}
