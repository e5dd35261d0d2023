package com.qualevik.sdk.crypto.certpath;

import android.os.Bundle;

import java.security.cert.PKIXBuilderParameters;

/**
 * An interface used to configure revocation checking for certificates in a
 * certificate chain.
 *
 */
public interface RevocationPolicy {

    void configure(PKIXBuilderParameters params, Bundle opts);
}
