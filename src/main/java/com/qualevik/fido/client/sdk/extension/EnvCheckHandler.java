/*
 * Adds the environment check result to an operation's bundle, but only when settings enable it.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.operation.ProtocolOperation;
import com.qualevik.fido.client.sdk.state.EnvironmentChecker;

public class EnvCheckHandler implements ExtensionBundleProvider {

    ConfigStore settings;

    public EnvCheckHandler() {
        settings = SdkFacade.getDelegate();
    }

    @Override
    public Bundle provideBundle(ProtocolOperation operation) {

        Bundle result = null;
        // Only "true", in any letter case, enables the check; a missing key defaults to "false",
        // and any other text also disables it.
        boolean required = Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.envCheck", "false"));

        if (required) {
            result = new Bundle();
            result.putString("com.qualevik.sdk.response.envCheck", EnvironmentChecker.getEnvironment());
        }

        // Null when disabled, so no bundle is contributed.
        return result;
    }
}
