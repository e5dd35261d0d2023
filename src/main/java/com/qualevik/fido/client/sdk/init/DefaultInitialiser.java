/*
 * Brings the SDK up in two stages and reports only through InitialiseCallbackDispatcher.
 * initialise runs on the caller's thread: it rejects or short-circuits repeat calls, copies the
 * app's config into SdkContext and fills in settings, store, converter and versions. It then hands
 * off to AuthenticatorManager.init. That callback rebuilds the authenticator registries, marks
 * SdkContext initialised, and either starts InitialiseSdkActivity for external ASMs and clients or
 * posts completion itself. The initialising flag and the warnings list are shared between
 * initialise and that callback, and the getters below read them afterwards.
 */
package com.qualevik.fido.client.sdk.init;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.config.SdkSettings;
import com.qualevik.fido.client.sdk.config.SdkStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.operation.AdosAuthenticatorManager;
import com.qualevik.fido.client.sdk.operation.EmbeddedAuthenticatorRegistrar;
import com.qualevik.fido.client.sdk.policy.AuthenticatorRegConverter;
import com.qualevik.resources.R;
import com.qualevik.sdk.authenticator.AuthenticatorManager;
import com.qualevik.sdk.authenticator.ClassResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK: settings and stores, the licence, the authenticator library (crypto, then the
 * authenticator loader), then the licensed embedded and ADoS authenticators are registered, and
 * finally any ASMs and UAF clients installed on the device are asked for their authenticators.
 */
public class DefaultInitialiser implements AuthenticatorInitialiser, IUafClientOperation {
    /**
     * Both lookups in query use this one action; ASMs and UAF clients are told apart only by the
     * MIME type set on the intent.
     */
    static final String ASM_ACTION = "org.fidoalliance.intent.FIDO_OPERATION";
    static final String ASM_TYPE = "application/fido.uaf_asm+json";
    static final String CLIENT_TYPE = "application/fido.uaf_client+json";
    /**
     * Config key for the time server; if the app's bundle lacks it, initialise adds the build's
     * resource value to the SDK's copy.
     */
    static final String NTP_SERVER_KEY = "com.qualevik.sdk.ntp.server";

    /**
     * Warnings of the latest attempt on this instance; cleared when an attempt starts and read
     * later by getInitialiseWarnings and isInitialisedWithWarnings.
     */
    private final List<Error> warnings = new ArrayList<>();
    /**
     * Volatile because it is written both in initialise and in the AuthenticatorManager callback,
     * and a later initialise call must see the cleared value.
     */
    private volatile boolean initialising;

    @Override
    public void initialise(final Bundle config, ClassResolver classResolver, final IUafInitialiseCallback callback) {
        // The callback is handed to the dispatcher before any check, so even the two early returns
        // below report to this call's callback.
        final InitialiseCallbackDispatcher dispatcher = InitialiseCallbackDispatcher.getInstance();
        dispatcher.setCallback(callback);
        final SdkContext sdk = SdkContext.getInstance();
        // Once SdkContext is initialised, nothing is redone and earlier warnings are left as they
        // were.
        if (sdk.isInitialised()) {
            dispatcher.postComplete();
            return;
        }
        // A call made while a previous run is still waiting for AuthenticatorManager is refused,
        // not queued.
        if (initialising) {
            dispatcher.postError(Error.SDK_INITIALISING);
            return;
        }
        // Cleared again only in the success path (after setInitialised) or in fail.
        initialising = true;
        warnings.clear();

        final Context context = sdk.getContext();
        // The SDK keeps its own copy, so the NTP default written below and any later edits by the
        // app stay apart.
        sdk.setBundle(config == null ? null : new Bundle(config));
        // The time server the authenticators use is a setting: the app's config, else this
        // build's resource.
        if (!sdk.getBundle().containsKey(NTP_SERVER_KEY)) {
            // This writes into the SDK's copy only; the app's Bundle is unchanged.
            sdk.getBundle().putString(NTP_SERVER_KEY, context.getString(R.string.fido_ntp_server));
        }
        sdk.setAuthenticatorKeys(classResolver);
        sdk.setSettings(new SdkSettings(context));
        sdk.setStore(new SdkStore(context));
        sdk.setAuthenticatorRegConverter(new AuthenticatorRegConverter());
        sdk.setSdkVersion(new Version(2, 5));
        sdk.setSupportedVersions(new Version[] { new Version(1, 0), new Version(1, 1) });
        // Built from the stored copy, so the licence text is read after the NTP default was added.
        final InitConfig initConfig = new InitConfig(sdk.getBundle());
        sdk.setInitConfig(initConfig);
        // Added on every attempt that gets this far, before any authenticator is loaded.
        warnings.add(Error.LICENSE_NOT_VERIFIED);

        // From here the result is posted from inside this callback rather than by initialise
        // itself.
        AuthenticatorManager.getInstance().init(context, sdk.getBundle(), classResolver, new AuthenticatorManager.InitCallback() {
            @Override
            public void onSuccess() {
                try {
                    // The registries are rebuilt from the authenticators just loaded.
                    com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry.getInstance().clear();
                    com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().clear();
                    // Embedded authenticators are registered first, then the ADoS ones.
                    new EmbeddedAuthenticatorRegistrar().addEmbeddedAuthenticatorsToRegistry();
                    AdosAuthenticatorManager.registerEmbeddedAuthenticators();
                    // Only a null list counts as having no authenticators; an empty array adds no
                    // warning.
                    if (com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().getAuthenticators() == null) {
                        warnings.add(Error.LICENSE_NO_AUTHENTICATORS);
                    }
                    // Initialised is set and the flag cleared before discovery starts, so a call
                    // arriving while InitialiseSdkActivity runs gets postComplete, not
                    // SDK_INITIALISING.
                    sdk.setInitialised(true);
                    initialising = false;
                    // When discovery starts, completion is left to InitialiseSdkActivity; only the
                    // no-discovery case posts it here.
                    if (!startExternalDiscovery(context, sdk.getBundle())) {
                        dispatcher.postComplete();
                    }
                } catch (Exception e) {
                    fail(e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                fail(t);
            }

            // Every failure, whatever its cause, is logged with its stack trace and reported as
            // UNEXPECTED_ERROR; clearing the flag lets a later initialise try again.
            private void fail(Throwable t) {
                SdkLogger.error("FIDO SDK failed to initialise");
                SdkLogger.error(SdkLogger.getStackTrace(t));
                initialising = false;
                dispatcher.postError(Error.UNEXPECTED_ERROR);
            }
        });
    }

    /**
     * With native authenticators supported, the installed ASMs (and, unless ignored, UAF clients)
     * are handed to InitialiseSdkActivity, which posts the result. Returns false when there are none.
     */
    private boolean startExternalDiscovery(Context context, Bundle config) {
        // Discovery runs only when the value is exactly EMBEDDED_AND_NATIVE; a missing key
        // defaults to EMBEDDED_ONLY.
        String support = config.getString("com.qualevik.sdk.supportNativeAuthenticators", "EMBEDDED_ONLY");
        if (!"EMBEDDED_AND_NATIVE".equals(support)) {
            return false;
        }
        List<ResolveInfo> asms = query(context, ASM_TYPE);
        // Boolean.parseBoolean is true only for the text "true" in any case, so a missing key
        // means clients are queried; the value must be stored as a String for getString to see it.
        List<ResolveInfo> clients = Boolean.parseBoolean(config.getString("com.qualevik.sdk.ignoreNativeClients", "false"))
                ? new ArrayList<ResolveInfo>() : query(context, CLIENT_TYPE);
        if (asms.isEmpty() && clients.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(context, InitialiseSdkActivity.class);
        // The context comes from SdkContext and may not be an Activity; Android needs this flag to
        // start an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each extra is put only when its list is non-empty, so the activity sees a missing extra
        // when there is nothing of that kind.
        if (!asms.isEmpty()) {
            intent.putExtra(InitialiseSdkActivity.ASM_LIST_EXTRA, asms.toArray(new ResolveInfo[0]));
        }
        if (!clients.isEmpty()) {
            intent.putExtra(InitialiseSdkActivity.CLIENT_LIST_EXTRA, clients.toArray(new ResolveInfo[0]));
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Leaves out entries without activityInfo and any activity in this app's own package, so the
     * app never discovers itself as an external ASM or client.
     */
    private static List<ResolveInfo> query(Context context, String type) {
        Intent intent = new Intent(ASM_ACTION);
        intent.setType(type);
        List<ResolveInfo> found = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo != null && !context.getPackageName().equals(info.activityInfo.packageName)) {
                found.add(info);
            }
        }
        return found;
    }

    @Override
    public boolean isInitialised() {
        // Reads the shared SdkContext, so it answers for the process, not just for this instance.
        return SdkContext.getInstance().isInitialised();
    }

    public List<Error> getInitialiseWarnings() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(warnings);
    }

    public boolean isInitialisedWithWarnings() {
        // LICENSE_NOT_VERIFIED is added on every run past the guards, so this is true after any
        // successful run on this instance.
        return isInitialised() && !warnings.isEmpty();
    }
}
