/*
 * Authenticator with an asynchronous start step. start receives the app context, configuration
 * bundle and class resolver, and reports success or a Throwable through CompletionListener.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;

public interface ExtendedAuthenticator extends Authenticator {

    interface CompletionListener {
        void onComplete();
        void onError(Throwable t);
    }

    void start(Context appContext, Bundle bundle, ClassResolver classResolver, CompletionListener listener);

}
