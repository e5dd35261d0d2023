/*
 * Defines the per-operation extension state that RegistryBuilder drives. It feeds bundles in
 * through addClientExtensions and calls applyServiceExtensions once every callback has finished.
 * It then reads the outgoing list with toExtensionArray. An implementation must accept repeated
 * addClientExtensions calls between these steps, because providers, callbacks and status sources
 * each add their bundle separately.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Extension;

/**
 * The SDK's configuration for the current operation: init parameters, the extensions of the
 * server's message, and the extensions the client sends back.
 */
public interface ConfigStore {
    void addClientExtensions(Bundle initParams);

    void applyServiceExtensions();

    void setInitParams(Bundle initParams);

    void putAuthenticatorExtensions(String aaid, String keyId, Bundle bundle);

    void mergeExtensions(Extension[] updates);

    void removeExtensions(Bundle extensions);

    void setExtensions(Extension[] extensions);

    byte[] getExtensionsTlv(Authenticator authenticator);

    Bundle getExtensionBundle(String extensionName);

    Bundle getBundleByPrefix(String prefix);

    Bundle getResponseHeaderBundle(String message, String prefix);

    String getStringOrDefault(String fieldName, String defaultValue);

    void reset();

    String getPersistentString(String id, String defaultValue);

    Extension[] getAuthenticatorExtensions(String aaid);

    Extension[] toExtensionArray();

    Bundle filterBundle(String extensionPrefix, Bundle bundle);

    boolean hasOverride(String fieldName);
}
