package com.qualevik.fido.client.sdk.core.errors;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.config.SdkSettings;
import com.qualevik.fido.client.sdk.config.SdkStore;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.init.InitConfig;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.policy.AuthenticatorRegConverter;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.safetynet.SafetyNet;

/**
 * Holder of global state
 */
public class SdkContext {
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance never
     * returns null and all callers share this object.
     */
    private static SdkContext instance = new SdkContext();

    private Context context;
    private Bundle bundle;
    private SdkSettings settings;
    private SdkStore store;
    private String tag = "FidoClient";
    /**
     * Only initialised is volatile. The other fields have no cross-thread visibility guarantee
     * beyond what their callers provide.
     */
    private volatile boolean initialised = false;
    private AuthenticatorRegConverter authenticatorRegConverter;
    private Version sdkVersion;
    private Version[] supportedVersions;
    private ClassResolver authenticatorKeys;
    private String appId;
    private String userName;
    private GoogleApiClient googleClient;
    private boolean connected;
    /**
     * Standard is used until setAuthenticatorChoiceUI is called. A null passed there is stored as
     * is.
     */
    private IFidoSdk.AuthenticatorChoiceUI choiceUi = IFidoSdk.AuthenticatorChoiceUI.Standard;
    private InitConfig initConfig;

    private SdkContext() {
    }

    /**
     * Get current SdkContext
     * @return SdkContext
     */
    public static SdkContext getInstance() {
        return instance;
    }

    /**
     * Set android context
     * @param ctx Android context
     */
    public void setContext( Context ctx ) {
        this.context = ctx;
    }

    /**
     * Set bundle
     * @param bundle bundle, or null for an empty bundle
     */
    public void setBundle( Bundle bundle ) {
        // A null argument becomes an empty Bundle, so getBundle returns null only before the first
        // setBundle.
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    /**
     * Sets the way the SDK approaches to authenticator selection
     * @param controller the type of authenticator choice UI to use
     */
    public void setAuthenticatorChoiceUI( IFidoSdk.AuthenticatorChoiceUI controller ) {
        this.choiceUi = controller;
    }

    /**
     * Set the SDK store
     * @param store store
     */
    public void setStore( SdkStore store ) {
        this.store = store;
    }

    /**
     * Set the SDK settings
     * @param settings settings
     */
    public void setSettings( SdkSettings settings ) {
        this.settings = settings;
    }

    /**
     * Set the SDK init config
     * @param config config
     */
    public void setInitConfig( InitConfig config ) {
        this.initConfig = config;
    }

    /**
     * Sets the AuthenticatorRegConverter
     * @param converter - the converter to be set
     */
    public void setAuthenticatorRegConverter( AuthenticatorRegConverter converter ) {
        authenticatorRegConverter = converter;
    }

    /**
     * Set the sdk version
     * @param version - sdk version
     */
    public void setSdkVersion( Version version ) {
        sdkVersion = version;
    }

    /**
     * Set the supported versions
     *
     * @param versions - supported versions
     */
    public void setSupportedVersions( Version[] versions ) {
        // The array is stored and returned without copying, so later changes by the caller are
        // seen here.
        supportedVersions = versions;
    }

    /**
     * Sets up the google client
     *
     * @param connectionCallbacks        - for handling connection callbacks
     * @param onConnectionFailedListener - for handling failed connections
     */
    public void connectGoogleClient( GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener ) {
        //Connect the google client
        if ( !this.connected ) {
            // Builds from the context field, so setContext must run first. getInstance() is this
            // same object, because only one instance exists.
            SdkContext.getInstance().setGoogleClient( new GoogleApiClient.Builder( context )
                    .addApi( SafetyNet.API )
                    .addConnectionCallbacks( connectionCallbacks )
                    .addOnConnectionFailedListener( onConnectionFailedListener )
                    .build() );

            //Connect the client.
            SdkContext.getInstance().getGoogleClient().connect();
            // Set as soon as connect() is called, before any success or failure callback. Later
            // calls therefore never rebuild the client, and nothing here clears the flag.
            this.connected = true;
        }
    }

    /**
     * Set the SDK google client
     * @param googleClient client
     */
    public void setGoogleClient( GoogleApiClient googleClient ) {
        this.googleClient = googleClient;
    }

    /**
     * Sets the application identity for the SDK to reference.
     * @param value - application id
     */
    public void setAppId( String value ) {
        appId = value;
    }

    /**
     * Set the initialised flag
     * @param value - value
     */
    public void setInitialised( boolean value ) {
        initialised = value;
    }

    /**
     * Set the authenticator keys
     * @param authenticatorKeys authenticator keys
     */
    public void setAuthenticatorKeys(ClassResolver authenticatorKeys) {
        this.authenticatorKeys = authenticatorKeys;
    }

    /**
     * @return The Authenticator choice UI to use
     */
    public IFidoSdk.AuthenticatorChoiceUI getAuthenticatorChoiceUI() {
        return choiceUi;
    }

    /**
     * Set userName for the application.
     * @param userId - user name
     */
    public void setUserName( String userId ) {
        userName = userId;
    }

    /**
     * @return whether the google client connection has been started
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return Initialisation config
     */
    public InitConfig getInitConfig() {
        return initConfig;
    }

    /**
     * @return android context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns the set application identity on the SDK
     * @return appId the application identity
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Get the SDK settings
     *
     * @return sdk settings
     */
    public SdkSettings getSettings() {
        return settings;
    }

    /**
     * Get the SDK store
     *
     * @return store
     */
    public SdkStore getStore() {
        return store;
    }

    /**
     * Is initialised?
     *
     * @return yes or no
     */
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * @return logging tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Get the sdk version
     * @return Version
     */
    public Version getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Get the supported Authenticator versions
     * @return The supported versions
     */
    public Version[] getSupportedVersions() {
        return supportedVersions;
    }

    /**
     * @return bundle
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Returns the current AuthenticatorRegConverter
     * @return the AuthenticatorRegConverter
     */
    public AuthenticatorRegConverter getAuthenticatorRegConverter() {
        return authenticatorRegConverter;
    }

    /**
     * Returns a Google client
     * @return googleClient
     */
    public GoogleApiClient getGoogleClient() {
        return googleClient;
    }

    /**
     * Get the user id
     *
     * @return user id
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Get the authenticator keys
     * @return authenticator keys
     */
    public ClassResolver getAuthenticatorKeys() {
        return authenticatorKeys;
    }
}
