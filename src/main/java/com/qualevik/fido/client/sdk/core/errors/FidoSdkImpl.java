/*
 * Implements IFidoSdk as a facade that mostly forwards each call to one of fifteen collaborator
 * objects created with the instance. Asynchronous calls start work on a collaborator, passing the
 * caller's callback, and then return that same collaborator cast to IUafClientOperation.
 * Synchronous queries return the collaborator's result directly. Shorter overloads fill in
 * defaults (the UnregisteredEmbedded filter, or null for params, filter, resolver or user) before
 * reaching the fuller form. The constructor stores the Android context in the SdkContext
 * singleton, which ErrorMapper, startLocator and stopLocator later read, and the authenticator
 * choice UI setting also lives in that singleton rather than in this object.
 */
package com.qualevik.fido.client.sdk.core.errors;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.auth.AuthenticationLauncher;
import com.qualevik.fido.client.sdk.auth.UafAuthenticationClient;
import com.qualevik.fido.client.sdk.authenticator.Discoverable;
import com.qualevik.fido.client.sdk.authenticator.DiscoveryOperation;
import com.qualevik.fido.client.sdk.authenticator.ExcludingAuthenticatorFilter;
import com.qualevik.fido.client.sdk.authenticator.UnsupportedAuthenticatorFilter;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.ILocationListener;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;
import com.qualevik.fido.client.sdk.core.IUafCheckForRegistrationsCallback;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafDiscoverCallback;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.NotifyResultCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationParams;
import com.qualevik.fido.client.sdk.dereg.Deregistrable;
import com.qualevik.fido.client.sdk.dereg.Deregistrar;
import com.qualevik.fido.client.sdk.dereg.DeregistrationManager;
import com.qualevik.fido.client.sdk.dereg.DeregistrationOperation;
import com.qualevik.fido.client.sdk.extension.LocationTracker;
import com.qualevik.fido.client.sdk.init.AuthenticatorInitialiser;
import com.qualevik.fido.client.sdk.init.DefaultInitialiser;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.notification.UafResultNotifier;
import com.qualevik.fido.client.sdk.notification.UafResultNotifierImpl;
import com.qualevik.fido.client.sdk.ootp.OotpGenerationOperation;
import com.qualevik.fido.client.sdk.ootp.OotpGenerator;
import com.qualevik.fido.client.sdk.policy.PolicyChecker;
import com.qualevik.fido.client.sdk.policy.PolicyCheckerImpl;
import com.qualevik.fido.client.sdk.policy.RegistrationChecker;
import com.qualevik.fido.client.sdk.policy.RegistrationCheckerImpl;
import com.qualevik.fido.client.sdk.reg.Registrable;
import com.qualevik.fido.client.sdk.reg.UafRegistrationClient;
import com.qualevik.fido.client.sdk.state.AuthenticatorStatusStore;
import com.qualevik.fido.client.sdk.state.BundleSupplier;
import com.qualevik.fido.client.sdk.state.DeviceInfoProvider;
import com.qualevik.fido.client.sdk.state.KeyStatusStore;
import com.qualevik.fido.client.sdk.state.ReenrolProcessor;
import com.qualevik.fido.client.sdk.state.StatusCallback;
import com.qualevik.fido.client.sdk.state.StatusList;
import com.qualevik.fido.client.sdk.state.StatusUpdater;
import com.qualevik.fido.client.sdk.state.UnlockProcessor;
import com.qualevik.sdk.authenticator.ClassResolver;

import java.util.List;

/**
 * The FIDO SDK implementation.
 */
public class FidoSdkImpl implements IFidoSdk {
    /**
     * Typed as the interface, but getInitialiseWarnings and isInitialisedWithWarnings cast it to
     * DefaultInitialiser. Swapping in another implementation would make those two calls throw
     * ClassCastException.
     */
    private AuthenticatorInitialiser initialiser = new DefaultInitialiser();
    private Registrable registrar = new UafRegistrationClient();
    /**
     * The same instance is also handed to the OOTP generator in generateOOTP, so OOTP generation
     * runs through this authentication client.
     */
    private AuthenticationLauncher authenticator = new UafAuthenticationClient();
    private Deregistrable deregistrar = new DeregistrationOperation();
    private UafResultNotifier resultNotifier = new UafResultNotifierImpl();
    private PolicyChecker checker = new PolicyCheckerImpl();
    private Discoverable discovery = new DiscoveryOperation();
    /**
     * Serves both the asynchronous checkForRegistrations and the synchronous isRegistered,
     * isSdkAuthenticator and matching-authenticator queries.
     */
    private RegistrationChecker registrationChecker = new RegistrationCheckerImpl();
    /**
     * One object backs both getLockStatus and unlock, so a status change passed to unlock goes to
     * the same processor that later answers lock-status queries.
     */
    private StatusCallback unlockProcessor = new UnlockProcessor();
    private StatusUpdater statusUpdater = new ReenrolProcessor();
    private UnsupportedAuthenticatorFilter unsupportedAuthenticatorFilter = new ExcludingAuthenticatorFilter();
    private BundleSupplier statusReader = new DeviceInfoProvider();
    /**
     * Kept separate from deregistrar: deregister works by account and returns an operation handle,
     * whereas every reset variant goes here and returns nothing.
     */
    private Deregistrar resetter = new DeregistrationManager();
    private KeyStatusStore keyStore = new AuthenticatorStatusStore();
    private OotpGenerator ootpGenerator = new OotpGenerationOperation();

    /**
     * Class constructor
     * @param androidContext android context
     */
    public FidoSdkImpl( Context androidContext ) {
        // Fails fast before the singleton is touched, so this constructor never stores a null
        // context in SdkContext.
        if ( androidContext == null ) {
            throw new NullPointerException( "androidContext is null" );
        }
        // SdkContext is process-wide, so constructing a second FidoSdkImpl replaces the context
        // that every instance and ErrorMapper use.
        SdkContext.getInstance().setContext( androidContext );
    }

    @Override
    public IUafClientOperation authenticate(String accountId, Bundle params, AuthenticationCallback cb) {
        // Keeps the caller's params and fills in only the default UnregisteredEmbedded filter.
        return authenticate( accountId, params, AuthenticatorFilter.UnregisteredEmbedded, cb );
    }

    @Override
    public IUafClientOperation authenticate(String accountId, Bundle params, AuthenticatorFilter filter, AuthenticationCallback cb) {
        authenticator.authenticate( accountId, params, filter, cb );

        // The cast succeeds only because the concrete client also implements IUafClientOperation.
        // Each call returns the same object, so successive authentications share one operation
        // handle.
        return (IUafClientOperation) authenticator;
    }

    @Override
    public IUafClientOperation authenticate(String accountId, AuthenticationCallback cb) {
        // Passes through the overload below, which adds null params, so this call ends up with
        // both the default filter and no params.
        return authenticate( accountId, AuthenticatorFilter.UnregisteredEmbedded, cb );
    }

    @Override
    public IUafClientOperation authenticate(String accountId, AuthenticatorFilter filter, com.qualevik.fido.client.sdk.core.AuthenticationCallback cb) {
        authenticator.authenticate( accountId, null, filter, cb );

        return (IUafClientOperation) authenticator;
    }

    @Override
    public IUafClientOperation authenticate(String accountId, AuthenticatorFilter filter, IUafAuthenticationCallback cb) {
        // Overload resolution at compile time picks the launcher method matching this callback
        // type; the arguments are otherwise identical to the overloads around it.
        authenticator.authenticate( accountId, null, filter, cb );

        return (IUafClientOperation) authenticator;
    }

    @Override
    public IUafClientOperation authenticate(String accountId, AuthenticatorFilter filter, IUafAuthenticationExCallback cb) {
        authenticator.authenticate( accountId, null, filter, cb );

        return (IUafClientOperation) authenticator;
    }

    @Override
    public IUafClientOperation authenticate(String accountId, IUafAuthenticationCallback cb) {
        return authenticate( accountId, AuthenticatorFilter.UnregisteredEmbedded, cb );
    }

    @Override
    public IUafClientOperation authenticate(String accountId, IUafAuthenticationExCallback cb) {
        return authenticate( accountId, AuthenticatorFilter.UnregisteredEmbedded, cb );
    }

    @Override
    public IUafClientOperation checkForRegistrations(String appId, String userId, String uafMessage, IUafCheckForRegistrationsCallback cb) {
        // Starts the check and returns at once; the result arrives through cb, not through the
        // returned handle.
        registrationChecker.checkForRegistrations( appId, userId, uafMessage, cb );

        return (IUafClientOperation) registrationChecker;
    }

    @Override
    public Authenticator[] checkForUnsupportedAuthenticators(String[] uafMessages) {
        // Runs synchronously and returns the filtered array directly, with no callback or
        // operation handle.
        return unsupportedAuthenticatorFilter.filterAuthenticators( uafMessages );
    }

    @Override
    public IUafClientOperation checkPolicy(String appId, AuthenticatorFilter filter, IUafCheckPolicyCallback cb) {
        checker.checkPolicy( appId, filter, cb );

        return (IUafClientOperation) checker;
    }

    @Override
    public IUafClientOperation checkPolicy(String appId, IUafCheckPolicyCallback cb) {
        // Passes a null filter to the checker.
        checker.checkPolicy( appId, null, cb );

        return (IUafClientOperation) checker;
    }

    @Override
    public IUafClientOperation deregister(String accountId, IUafDeregistrationCallback cb) {
        deregistrar.deregister( accountId, cb );

        return (IUafClientOperation) deregistrar;
    }

    @Override
    public IUafClientOperation discover(IUafDiscoverCallback cb) {
        // Asynchronous discovery reporting through cb. The discover() overload below asks the same
        // object for DiscoveryData synchronously.
        discovery.startDiscovery( cb );

        return (IUafClientOperation) discovery;
    }

    @Override
    public DiscoveryData discover() {
        return discovery.discover();
    }

    @Override
    public IUafClientOperation generateOOTP( OOTPGenerationParams params, OOTPGenerationCallback cb ) {
        // params is dereferenced here, so a null params throws NullPointerException before any
        // work starts.
        ootpGenerator.generateOotp( authenticator, params.getAppID(), params.getUsername(), params.getAuthenticatorFilter(), params.getMode(), cb );

        return (IUafClientOperation) ootpGenerator;
    }

    @Override
    public AuthenticatorChoiceUI getAuthenticatorChoiceUI() {
        // Reads the singleton, so the value reflects the last setAuthenticatorChoiceUI call made
        // through any instance.
        return SdkContext.getInstance().getAuthenticatorChoiceUI();
    }

    @Override
    public List<com.qualevik.fido.client.sdk.core.Error> getInitialiseWarnings() {
        // Depends on initialiser holding a DefaultInitialiser, as set in its field declaration.
        return ((DefaultInitialiser)initialiser).getInitialiseWarnings();
    }

    @Override
    public StatusList getKeys( String appId ) {
        return keyStore.getStatuses( appId );
    }

    @Override
    public StatusList getKeys( String appId, String userId ) {
        // The two-argument form narrows the key statuses to one user; the form above asks for the
        // whole appId.
        return keyStore.getStatusesFor( appId, userId );
    }

    @Override
    public LockStatus getLockStatus( String appId ) {
        return unlockProcessor.getLockStatus( appId );
    }

    @Override
    public AuthenticatorReg[] getMatchingAuthenticatorList(String accountId, String userId, String uafMessage) {
        return registrationChecker.getMatchingAuthenticatorList( accountId, userId, uafMessage );
    }

    @Override
    public AuthenticatorReg[][] getMatchingAuthenticators(String accountId, String userId, String uafRequest) {
        return registrationChecker.getMatchingAuthenticators( accountId, userId, uafRequest );
    }

    @Override
    public int getOOTPTimeToLive() {
        // Returns whatever interval the generator reports.
        return ootpGenerator.getTimeInterval();
    }

    @Override
    public Bundle getStatus() {
        return statusReader.getBundle();
    }

    @Override
    public boolean hasValidKeys(String appId) {
        return keyStore.isAvailable( appId );
    }

    @Override
    public boolean hasValidKeys( String appId, String userId ) {
        return keyStore.isAvailableFor( appId, userId );
    }

    @Override
    public IUafClientOperation initialise(Bundle androidParams, IUafInitialiseCallback cb) {
        // Starts initialisation with no authenticator ClassResolver; the Bundle-only and
        // callback-only overloads both pass null for it.
        initialiser.initialise( androidParams, null, cb );

        return (IUafClientOperation) initialiser;
    }

    @Override
    public IUafClientOperation initialise(Bundle androidParams, ClassResolver authenticatorKeys, IUafInitialiseCallback cb) {
        initialiser.initialise( androidParams, authenticatorKeys, cb );

        return (IUafClientOperation) initialiser;
    }

    @Override
    public IUafClientOperation initialise(IUafInitialiseCallback cb) {
        initialiser.initialise( null, null, cb );

        return (IUafClientOperation) initialiser;
    }

    @Override
    public boolean isInitialised() {
        // Asked through the interface, unlike isInitialisedWithWarnings below, which needs the
        // DefaultInitialiser cast.
        return initialiser.isInitialised();
    }

    @Override
    public boolean isInitialisedWithWarnings() {
        return ((DefaultInitialiser)initialiser).isInitialisedWithWarnings();
    }

    @Override
    public boolean isRegistered(String appId, String userId, String uafMessage) {
        return registrationChecker.isRegistered( appId, userId, uafMessage );
    }

    @Override
    public boolean isSdkAuthenticator(String authenticatorId) {
        return registrationChecker.isSdkAuthenticator( authenticatorId );
    }

    @Override
    public IUafClientOperation notifyUafResult(String uafMessage, short uafStatusCode) {
        // The explicit cast of null picks the INotifyUafResultCallback overload, because a bare
        // null would be ambiguous between it and the NotifyResultCallback overload.
        resultNotifier.notifyUafResult( uafMessage, uafStatusCode, (INotifyUafResultCallback) null );

        return (IUafClientOperation) resultNotifier;
    }

    @Override
    public IUafClientOperation notifyUafResult(String uafMessage, short uafStatusCode, INotifyUafResultCallback cb) {
        resultNotifier.notifyUafResult( uafMessage, uafStatusCode, cb );

        return (IUafClientOperation) resultNotifier;
    }

    @Override
    public IUafClientOperation notifyUafResult(String uafMessage, short uafStatusCode, NotifyResultCallback cb) {
        resultNotifier.notifyUafResult( uafMessage, uafStatusCode, cb );

        return (IUafClientOperation) resultNotifier;
    }

    @Override
    public void reenrol(String accountId, String userId, String uafMessage) {
        // Re-enrolment has no callback and no handle; it only passes the three values to the
        // status updater.
        statusUpdater.updateStatus( accountId, userId, uafMessage );
    }

    @Override
    public IUafClientOperation register(String accountId, Bundle params, IUafRegistrationExCallback cb) {
        // The Bundle-taking overload forwards params as given; the two shorter register overloads
        // pass null instead.
        registrar.register( accountId, params, cb );

        return (IUafClientOperation) registrar;
    }

    @Override
    public IUafClientOperation register(String accountId, IUafRegistrationCallback cb) {
        registrar.register( accountId, null, cb );

        return (IUafClientOperation) registrar;
    }

    @Override
    public IUafClientOperation register(String accountId, IUafRegistrationExCallback cb) {
        registrar.register( accountId, null, cb );

        return (IUafClientOperation) registrar;
    }

    @Override
    public void reset(@NonNull IUafDeregistrationCallback cb) {
        resetter.deregister( cb );
    }

    @Override
    public void reset( String appId, @NonNull IUafDeregistrationCallback cb ) {
        // The appId-only reset passes null as the userId.
        resetter.deregister( appId, null, cb );
    }

    @Override
    public void reset( String appId, String userId, @NonNull IUafDeregistrationCallback cb ) {
        resetter.deregister( appId, userId, cb );
    }

    @Override
    public void setAuthenticatorChoiceUI( AuthenticatorChoiceUI controller ) {
        // Stored in the shared SdkContext, so the choice applies to every FidoSdkImpl in the
        // process.
        SdkContext.getInstance().setAuthenticatorChoiceUI( controller );
    }

    @Override
    public boolean startLocator( ILocationListener callback ) {
        LocationTracker.getInstance().startUpdates( SdkContext.getInstance().getContext(), callback );

        // Reports success only when the tracker's latitude no longer equals the float maximum
        // named in the trailing comment. The value is read as soon as startUpdates returns.
        return LocationTracker.getInstance().getLatitude() != 3.4028234663852886E38; //Float.MAX_VALUE;
    }

    @Override
    public void stopLocator() {
        // Uses the context stored by the constructor, so it stops updates for the context most
        // recently set in SdkContext.
        LocationTracker.getInstance().stopUpdates( SdkContext.getInstance().getContext() );
    }

    @Override
    public void unlock(String appId, String userId, String uafMessage) {
        // Feeds the same processor whose getLockStatus is exposed above.
        unlockProcessor.onStatusChanged( appId, userId, uafMessage );
    }

}
