/*
 * Contract for turning a numeric error code into display text using a Context.
 */
package com.qualevik.sdk.authenticator.capture.support;

import android.content.Context;

public interface ErrorMessageProvider {

    public String getErrorMessage(Context context, int errorCode);

}
