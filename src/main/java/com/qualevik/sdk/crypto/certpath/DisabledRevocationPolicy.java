package com.qualevik.sdk.crypto.certpath;

import android.os.Bundle;
import android.util.Log;

import java.security.cert.PKIXBuilderParameters;

/**
 * This implementation of RevocationPolicy, always disables revocation checking, regardless of what
 * the opts parameter in {@link #configure(PKIXBuilderParameters, Bundle)} contains.
 */

public class DisabledRevocationPolicy implements RevocationPolicy {

    @Override
    public void configure(PKIXBuilderParameters params, Bundle opts) {
        Log.d("DAON", "Disable revocation checking.");
        params.setRevocationEnabled(false);
    }
}
