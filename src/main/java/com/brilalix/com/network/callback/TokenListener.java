/*
 * Abstract listener for a token request, with hooks for start, failure, success with the OkHttp
 * call and response, request error and other exceptions.
 */
package com.brilalix.com.network.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class TokenListener {

    public abstract void onStart();

    public abstract void onFailure(Exception e);

    public abstract void onSuccess(Call call, Response response);

    public abstract void onError(Request request, Exception e);

    public abstract void onException(Exception exception);
}
