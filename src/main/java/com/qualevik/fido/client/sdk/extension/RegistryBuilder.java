/*
 * Generates and filters client extensions for a protocol operation, writing them into the
 * ConfigStore, which must be set before any event. handleEvent runs every bundle provider
 * synchronously, then starts the asynchronous callbacks. runCallback chains them by index, so each
 * one starts from the previous one's ResultCallback. After the last it applies the service
 * extensions, copies the array onto an AuthenticationState and signals the event with null.
 * handleMessage later adds the status bundles from the sources. Exceptions in this chain go to the
 * event rather than to the caller.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;
import com.qualevik.fido.client.sdk.state.BundleSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The extension registry: bundle providers and asynchronous callbacks generate the client
 * extensions of an operation; bundle sources add the authenticator status once results exist.
 */
public class RegistryBuilder implements ExtensionListener {
    /**
     * The lists default to empty, so with no configuration the event completes at once with only
     * the service extensions.
     */
    private List<ExtensionBundleProvider> providers = new ArrayList<>();
    private List<BundleSource> sources = new ArrayList<>();
    private List<ExtensionCallback> callbacks = new ArrayList<>();
    private ConfigStore configStore;

    public void setBundleProviders(List<ExtensionBundleProvider> providers) {
        this.providers = providers;
    }

    public void setBundleSources(List<BundleSource> sources) {
        this.sources = sources;
    }

    public void setCallbacks(List<ExtensionCallback> callbacks) {
        this.callbacks = callbacks;
    }

    public void setConfigStore(ConfigStore configStore) {
        this.configStore = configStore;
    }

    @Override
    public void handleEvent(final ProtocolOperation operation, final ExtensionEvent event) {
        try {
            for (ExtensionBundleProvider provider : providers) {
                // A provider may return null to contribute nothing.
                Bundle bundle = provider.provideBundle(operation);
                if (bundle != null) {
                    configStore.addClientExtensions(bundle);
                }
            }
            runCallback(0, operation, event);
        } catch (Exception e) {
            event.onComplete(e);
        }
    }

    /** The callbacks run one after the other; each result is added before the next starts. */
    private void runCallback(final int index, final ProtocolOperation operation, final ExtensionEvent event) {
        // Reached after the last callback, or at once when there are none. With two callbacks,
        // indexes 0 and 1 run and the chain finishes at 2.
        if (index >= callbacks.size()) {
            configStore.applyServiceExtensions();
            if (operation instanceof AuthenticationState) {
                ((AuthenticationState) operation).extensions = configStore.toExtensionArray();
            }
            event.onComplete(null);
            return;
        }
        // If a callback never calls onResult, the event is never signalled.
        callbacks.get(index).handleRequest(operation, new ResultCallback() {
            @Override
            public void onResult(Bundle result) {
                try {
                    if (result != null) {
                        configStore.addClientExtensions(result);
                    }
                    runCallback(index + 1, operation, event);
                } catch (Exception e) {
                    event.onComplete(e);
                }
            }
        });
    }

    @Override
    public void handleMessage(AuthenticationState state) {
        for (BundleSource source : sources) {
            Bundle bundle = source.getStatusBundle(state);
            if (bundle != null) {
                configStore.addClientExtensions(bundle);
            }
        }
        // Overwrites state.extensions with the store's full array each time, status entries
        // included.
        state.extensions = configStore.toExtensionArray();
    }

    /** Extensions in the SDK's own namespace stay with the SDK; the rest are passed on. */
    @Override
    public Extension[] filterExtensions(Extension[] extensions) {
        if (extensions == null) {
            return null;
        }
        List<Extension> passed = new ArrayList<>();
        for (Extension extension : extensions) {
            // Entries with a null id are passed on. The result is a new array, empty when every
            // entry belonged to the SDK's namespace.
            if (extension.id == null || !extension.id.startsWith("com.qualevik.")) {
                passed.add(extension);
            }
        }
        return passed.toArray(new Extension[0]);
    }
}
