/*
 * Declares two registration entry points that differ only in their callback type, plain or
 * extended.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;

/**
 * Runs UAF registrations.
 */
public interface Registrable {
    void register(String registrationRequest, Bundle extras, IUafRegistrationCallback callback);

    void register(String registrationRequest, Bundle extras, IUafRegistrationExCallback callback);
}
