/*
 * Validates the OOTP policy JSON from the config store and saves it for OOTP generation. The saved
 * policy is what OotpGenerationTask later reads through OotpPolicy. The handler never adds bundle
 * data. A missing policy leaves the previously saved one in place. A malformed policy throws
 * OotpPolicyException, so the bad value is never stored.
 */
package com.qualevik.fido.client.sdk.ootp;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.extension.ConfigStore;
import com.qualevik.fido.client.sdk.extension.ExtensionBundleProvider;
import com.qualevik.fido.client.sdk.extension.OotpPolicyException;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;
import com.google.gson.Gson;

public class OotpPolicyHandler implements ExtensionBundleProvider {

    private ConfigStore configStore = SdkFacade.getDelegate();

    @Override
    public Bundle provideBundle(ProtocolOperation op) {

        // Start value so the error message still shows something if reading the config fails.
        String ootpPolicy = "undefined";
        try {
            ootpPolicy = configStore.getStringOrDefault("com.qualevik.sdk.ootpPolicy", (String) null);

            if (ootpPolicy != null) {
                // Parse the policy to make sure it is valid before storing it
                Gson gson = new Gson();
                // The parse result is discarded. The parse only serves to throw on invalid JSON
                // before setOotpPolicy runs.
                gson.fromJson(ootpPolicy, MatchCriteria[][].class);

                OotpPolicy.setOotpPolicy(ootpPolicy);
            }
        } catch (Exception e) {
            String msg = "Failed to store OOTP policy: " + e.getMessage() + ". Policy: " + ootpPolicy;
            SdkLogger.error(msg);
            SdkLogger.error(SdkLogger.getStackTrace(e));
            // The message includes the raw policy text, and the original exception is kept as the
            // cause.
            throw new OotpPolicyException(msg, e);
        }

        // This handler does not return any data
        return null;
    }
}
