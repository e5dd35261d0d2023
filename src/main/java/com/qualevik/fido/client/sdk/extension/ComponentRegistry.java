/*
 * Assembles the SDK's extension wiring once, as an eagerly created singleton. The constructor
 * fills three lists: bundle providers, extension callbacks and bundle sources. It hands them to a
 * RegistryBuilder together with the shared ConfigStore from SdkFacade. getRegistry then exposes
 * that builder as the ExtensionListener. Each list holds its entries in the order they are added
 * below.
 */
package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.app.AppExtensionProvider;
import com.qualevik.fido.client.sdk.dereg.DeregistrationCallback;
import com.qualevik.fido.client.sdk.ootp.EncryptionKeyProvider;
import com.qualevik.fido.client.sdk.ootp.OotpPolicyHandler;
import com.qualevik.fido.client.sdk.state.BundleSource;
import com.qualevik.fido.client.sdk.state.ForceUnlockHandler;
import com.qualevik.fido.client.sdk.state.ReenrolExtensionHandler;
import com.qualevik.fido.client.sdk.state.ReenrolHandler;
import com.qualevik.fido.client.sdk.state.StatusBundleProvider;
import com.qualevik.fido.client.sdk.state.UnlockExtensionHandler;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistry {

	/**
	 * Created during class initialization, so the first use of this class runs the constructor and
	 * instantiates every provider, callback and source.
	 */
	private static ComponentRegistry INSTANCE = new ComponentRegistry();
	private ExtensionListener registry;

	private ComponentRegistry() {

		RegistryBuilder builder = new RegistryBuilder();
		List<ExtensionBundleProvider> providers = new ArrayList<>();
		providers.add(new AppExtensionProvider());
		providers.add(new OotpPolicyHandler());
		providers.add(new EncryptionKeyProvider());

		providers.add(new LocationExtensionProvider());
		providers.add(new RootCheckExtensionProvider());
		providers.add(new EnvCheckHandler());

		UnlockExtensionHandler unlockHandler = new UnlockExtensionHandler();
		// Force unlock is switched on before the handler is added; it is the only entry configured
		// beyond its constructor.
		unlockHandler.setForceUnlock(true);
		providers.add(unlockHandler);
		providers.add(new ReenrolExtensionHandler());
		providers.add(new DeviceInfoExtensionProvider());
		providers.add(new ClientInfoExtensionProvider());
		providers.add(new ContextExtensionProvider());
		providers.add(new VersionHandler());

		List<ExtensionCallback> callbacks = new ArrayList<>();
		callbacks.add(new DeregistrationCallback());
		callbacks.add(new SafetyNetHandler());

		List<BundleSource> sources = new ArrayList<>();
		sources.add(new ReenrolHandler());
		sources.add(new ForceUnlockHandler());
		sources.add(new StatusBundleProvider());

		builder.setBundleProviders(providers);
		builder.setBundleSources(sources);
		builder.setCallbacks(callbacks);
		// The same ConfigStore object that EnvCheckHandler and SafetyNetHandler fetch from
		// SdkFacade, so all of them share one settings instance.
		builder.setConfigStore(SdkFacade.getDelegate());
		// The builder itself serves as the listener; getRegistry returns this one object on every
		// call.
		registry = builder;
	}

	public static ExtensionListener getRegistry() {
		return INSTANCE.registry;
	}
}
