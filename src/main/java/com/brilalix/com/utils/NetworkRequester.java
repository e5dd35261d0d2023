/*
 * Performs a GET for a URL with OkHttpUtils and translates the library's BOCExternalCallback hooks
 * into the smaller FetchCallback interface. The response body is read as a string in
 * parseNetworkResponse and passed to the base class's onResponse, and then onSuccess fires without
 * the body. Each failure hook likewise runs the base handling first and then forwards to the
 * matching FetchCallback method.
 */
package com.brilalix.com.utils;

import android.content.Context;

import com.nortato.OkHttpUtils;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a URL through {@link OkHttpUtils} and reports the outcome to a {@link FetchCallback}.
 */

public class NetworkRequester {

    private static NetworkRequester instance;

    /**
     * Double-checked locking: the synchronized block is entered only while instance is still null,
     * and the second check stops two threads from each creating one.
     */
    public static NetworkRequester getInstance() {
        if (instance == null) {
            synchronized (NetworkRequester.class) {
                if (instance == null) {
                    instance = new NetworkRequester();
                }
            }
        }
        return instance;
    }

    public void fetchUrl(Context context, String url, final FetchCallback callback) {

        BOCExternalCallback okHttpCallback = new BOCExternalCallback(context) {
            @Override
            public void onResponse(Object result) {
                // The cast holds because parseNetworkResponse below returns the body as a String.
                handleBody((String) result);
            }

            private void handleBody(String data) {
                // The base class handles the body before the caller is told of success.
                super.onResponse(data);
                callback.onSuccess();
            }

            @Override
            public Object parseNetworkResponse(Response response) throws IOException {
                return readBody(response);
            }

            private String readBody(Response response) throws IOException {
                return response.body().string();
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                // callback.onError fires only when the inherited isOtherError flag is set. Certificate and
                // connectivity failures arrive through their own hooks below.
                if (isOtherError) {
                    callback.onError();
                }
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                callback.onCertNonExist();
            }

            @Override
            public void onCertMatchFail(Exception e) {
                super.onCertMatchFail(e);
                callback.onCertMatchFail(e);
            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                callback.onNonConnectNet(e);
            }
        };

        // Null is passed for the remaining request options; the callback above receives every
        // outcome.
        OkHttpUtils.get(context, url, null, null, okHttpCallback);
    }

    /**
     * Outcomes of fetchUrl; success carries no data and a generic error carries no exception.
     */
    public interface FetchCallback {
        void onSuccess();

        void onCertNonExist();

        void onCertMatchFail(Exception e);

        void onNonConnectNet(Exception e);

        void onError();
    }
}
