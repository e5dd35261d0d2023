package com.nortato.okhttp.callback;

import okhttp3.Request;
import okhttp3.Response;

/**
 * What OkHttpUtils reports a request to: onBefore on the calling thread, parseNetworkResponse on the
 * network thread, then onResponse or onError on the main thread.
 */
public abstract class Callback<T> {

    public void onBefore(Request request) {
    }

    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(T response);
}
