/*
 * Declares the SDK's public entry points: discovery and location tracking, initialisation and its
 * warnings, key and registration queries, the register, authenticate and deregister flows, key
 * lock and reenrol handling, one-time-password generation, reset, policy matching, and sending a
 * server result back through notifyUafResult. Methods that return IUafClientOperation take a
 * callback and hand back an operation object, while the rest return their answer directly. Most
 * operations come as overload families that differ only in which optional inputs the caller
 * supplies, such as appId, username, a context Bundle, a filter, a ClassResolver or the callback
 * type.
 */
package com.qualevik.fido.client.sdk.core;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.state.StatusList;
import com.qualevik.sdk.authenticator.ClassResolver;

import java.util.List;

public interface IFidoSdk {

    /**
     * Nested enums in an interface are implicitly static; this filter is an optional argument
     * accepted by some authenticate and checkPolicy overloads.
     */
    enum AuthenticatorFilter { None, UnregisteredEmbedded, Unregistered }

    /**
     * Interface fields are implicitly public static final, so these are fixed key strings sharing
     * the SDK_STATUS_ prefix; changing a value changes the key that every user of the constant
     * reads or writes.
     */
    static final String SDK_STATUS_APP_ID = "appId";
    static final String SDK_STATUS_DEVICE_ID = "deviceId";
    static final String SDK_STATUS_DEVICE = "device";
    static final String SDK_STATUS_SDK_VERSION = "sdkVersion";
    static final String SDK_STATUS_NAME = "name";
    static final String SDK_STATUS_ENVIRONMENT = "environment";
    static final String SDK_STATUS_MAKE = "make";
    static final String SDK_STATUS_MODEL = "model";
    static final String SDK_STATUS_OS_VERSION = "osVersion";
    static final String SDK_STATUS_NOTIFICATION_TOKEN = "notificationToken";

    enum AuthenticatorChoiceUI { Standard, Paged, PagedMultipleChoice }

    /**
     * Setter and getter for the AuthenticatorChoiceUI value held by the implementation.
     */
    void setAuthenticatorChoiceUI(AuthenticatorChoiceUI choiceUI);
    AuthenticatorChoiceUI getAuthenticatorChoiceUI();

    enum LockStatus { Unknown, Locked, Unlocked }

    enum OOTPGenerationMode {
        IdentifyWithOTP,
        SignWithOTP
    }

    /**
     * Blocking form that returns DiscoveryData; the overload below instead returns an operation
     * and reports through IUafDiscoverCallback.
     */
    DiscoveryData discover();
    IUafClientOperation discover(IUafDiscoverCallback callback);
    boolean startLocator(ILocationListener callback);
    void stopLocator();
    Bundle getStatus();

    /**
     * Warnings come back as Error objects, the same type used for failures.
     */
    List<Error> getInitialiseWarnings();
    boolean isInitialisedWithWarnings();

    /**
     * Each initialise overload adds one input over the previous one: first a config Bundle, then a
     * ClassResolver.
     */
    IUafClientOperation initialise(IUafInitialiseCallback callback);
    IUafClientOperation initialise(Bundle config, IUafInitialiseCallback callback);
    IUafClientOperation initialise(Bundle config, ClassResolver classResolver, IUafInitialiseCallback callback);
    boolean isInitialised();

    boolean isSdkAuthenticator(String aaid);
    boolean hasValidKeys(String appId, String username);
    /**
     * The one-argument forms of hasValidKeys and getKeys take only a username, with no appId.
     */
    boolean hasValidKeys(String username);
    
    StatusList getKeys(String appId, String username);
    StatusList getKeys(String username);

    IUafClientOperation checkForRegistrations(String appId, String username, String aaid, final IUafCheckForRegistrationsCallback callback);
    IUafClientOperation register(String appId, Bundle regContext, IUafRegistrationExCallback callback);
    IUafClientOperation register(String appId, IUafRegistrationCallback callback);
    IUafClientOperation register(String appId, IUafRegistrationExCallback callback);
    IUafClientOperation deregister(String appId, IUafDeregistrationCallback callback);
    IUafClientOperation authenticate(String title, Bundle authContext, AuthenticationCallback callback);
    IUafClientOperation authenticate(String title, Bundle authContext, AuthenticatorFilter filter, AuthenticationCallback callback);
    IUafClientOperation authenticate(String title, AuthenticationCallback callback);
    IUafClientOperation authenticate(String title, AuthenticatorFilter filter, AuthenticationCallback callback);
    IUafClientOperation authenticate(String title, AuthenticatorFilter filter, IUafAuthenticationCallback callback);
    IUafClientOperation authenticate(String title, AuthenticatorFilter filter, IUafAuthenticationExCallback callback);
    IUafClientOperation authenticate(String title, IUafAuthenticationCallback callback);
    IUafClientOperation authenticate(String title, IUafAuthenticationExCallback callback);
    boolean isRegistered(String appId, String aaid, String username);

    void unlock(String appId, String keyId, String aaid);
    void reenrol(String appId, String keyId, String aaid);
    LockStatus getLockStatus(String keyId);
    IUafClientOperation generateOOTP(OOTPGenerationParams params, OOTPGenerationCallback callback);
    int getOOTPTimeToLive();

    void reset(@NonNull IUafDeregistrationCallback callback);
    void reset(String appId, @NonNull IUafDeregistrationCallback callback);
    void reset(String appId, String userId, @NonNull IUafDeregistrationCallback callback);

    /**
     * The List form returns a flat array, while getMatchingAuthenticators returns an array of
     * arrays of AuthenticatorReg.
     */
    AuthenticatorReg[] getMatchingAuthenticatorList(String appId, String username, String policy);
    AuthenticatorReg[][] getMatchingAuthenticators(String appId, String username, String policy);
    Authenticator[] checkForUnsupportedAuthenticators(String[] aaids);
    IUafClientOperation checkPolicy(String title, AuthenticatorFilter filter, IUafCheckPolicyCallback callback);
    IUafClientOperation checkPolicy(String title, IUafCheckPolicyCallback callback);
    /**
     * All three overloads take the same response string and short code and differ only in the
     * callback type, or in having none.
     */
    IUafClientOperation notifyUafResult(String regResp, short code, NotifyResultCallback callback);
    IUafClientOperation notifyUafResult(String regResp, short code, INotifyUafResultCallback callback);
    IUafClientOperation notifyUafResult(String regResp, short code);
}
