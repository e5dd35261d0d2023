/*
 * Extended authenticator that also accepts a nullable result Bundle through onResult.
 */
package com.qualevik.sdk.authenticator;

import android.os.Bundle;

import androidx.annotation.Nullable;

public interface BundleListener extends ExtendedAuthenticator {

    void onResult(@Nullable Bundle bundle);

}
