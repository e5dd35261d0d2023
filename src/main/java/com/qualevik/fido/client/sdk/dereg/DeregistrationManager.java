/*
 * Runs a deregistration or full reset as a chain of Android AsyncTasks that all report to one
 * IUafDeregistrationCallback. Both deregister overloads go through startDeregistration, which
 * refuses a second run while inProgress is set, clears the shared fields and starts ResetTask.
 * ResetTask wipes client state and preferences off the main thread and, for a normal reset, fills
 * deregistrationRequest and authenticators. Back on the main thread it sends the request through
 * DeregistrationOperation and then runs UnlockTask if local authenticators were collected, or it
 * runs HardResetTask for a hard reset. Every path that ends a run clears inProgress before calling
 * the callback.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.ootp.OotpPolicy;
import com.qualevik.fido.client.sdk.ootp.OotpTimeInterval;
import com.qualevik.fido.client.sdk.operation.PreferenceAaidMidStore;
import com.qualevik.fido.client.sdk.operation.RegisteredAuthenticator;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.reset.SdkResetHelper;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecordStore;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.crypto.CryptoManager;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * One instance carries one run at a time. The three fields below are written on a background
 * thread and read in the main-thread completion steps, so a new run must not start until the
 * previous one has cleared inProgress.
 */
public class DeregistrationManager implements Deregistrar {

    /**
     * Set when a run starts and cleared just before its callback fires. While it is set,
     * startDeregistration returns without calling the new callback.
     */
    private boolean inProgress = false;
    /**
     * Encoded deregistration message from buildDeregistrationRequest. Null means there is nothing
     * to send, and for a hard reset that leads straight to HardResetTask.
     */
    private String deregistrationRequest;
    /**
     * SDK authenticators of local AAIDs, filled lazily by collectAuthenticator. It stays null when
     * no local authenticator was found, and that null makes the run skip UnlockTask after the
     * operation completes.
     */
    private List<Authenticator> authenticators;

    public DeregistrationManager() {
    }

    /**
     * Builds the deregistration request from the stored records: all records on a hard reset,
     * otherwise the records of the facet ID, narrowed to the user when one is given (the keyId
     * argument carries the user id passed to reset(appId, userId)).
     * The local authenticators of the narrowed records are collected for unlocking.
     */
    protected void buildDeregistrationRequest(String facetId, String keyId, boolean hardReset) {
        // Local list of request entries; it shadows the authenticators field, which holds a
        // different type.
        List<DeregisterAuthenticator> authenticators = new ArrayList<>();
        AuthenticatorRecordStore store = SdkContext.getInstance().getSettings();
        // On a hard reset every stored record is added, but no authenticator is collected for
        // unlocking.
        if (hardReset) {
            AuthenticatorRecord[] records = store.getAllRecords();
            for (AuthenticatorRecord record: records) {
                DeregistrationRequestBuilder.addAuthenticator(authenticators, record.getAaid(), record.getKeyId());
            }
        } else if (keyId == null || keyId.isEmpty()) {
            // A null or empty keyId selects every record stored under the facet ID. For example,
            // deregister(null, "", cb) uses the facet ID derived in ResetTask and lists all of its
            // records.
            AuthenticatorRecord[] records = store.getRecords(facetId);
            for (AuthenticatorRecord record: records) {
                DeregistrationRequestBuilder.addAuthenticator(authenticators, record.getAaid(), record.getKeyId());
                collectAuthenticator(record.getAaid());
            }
        } else {
            // Otherwise keyId narrows the records to one user. For example, deregister("app",
            // "u1", cb) asks the store for the records of app under u1.
            AuthenticatorRecord[] records = store.getRecordsForUser(facetId, keyId);
            for (AuthenticatorRecord record: records) {
                DeregistrationRequestBuilder.addAuthenticator(authenticators, record.getAaid(), record.getKeyId());
                collectAuthenticator(record.getAaid());
            }
        }

        // Check to see if there are any authenticators to dereg.
        if(authenticators.size() == 0) {
            // With no records there is no request, so onResetResult ends a normal reset at once
            // without running DeregistrationOperation.
            deregistrationRequest = null;
            return;
        }

        // One request covers all collected entries under the single facet ID.
        deregistrationRequest = DeregistrationRequestBuilder.buildRequest(authenticators, facetId);
    }

    /**
     * Adds one entry per call, so an AAID with several records is added several times. An AAID
     * that is not local, or that has no registry entry, is skipped.
     */
    protected void collectAuthenticator(String aaId) {
        AuthenticatorRegistry registry = AuthenticatorRegistry.getInstance();
        // Only pass deregistration to local authenticators
        if (registry.isLocalAaid(aaId)) {

            RegisteredAuthenticator auth = registry.getEntryByAaid(aaId);
            if (auth != null) {

                // The cast requires each local registry entry to wrap an SdkAuthenticator. Any
                // other type throws ClassCastException, which performReset turns into
                // UNEXPECTED_ERROR.
                SdkAuthenticator sdkAuth = (SdkAuthenticator) auth.getAuthenticator();
                // The list is created only on the first local match, so null still means that none
                // were found.
                if(authenticators == null) {
                    authenticators = new ArrayList<>();
                }
                authenticators.add(sdkAuth.getSdkAuthenticator());
            }
        }
    }

    @Override
    public void deregister(@NonNull IUafDeregistrationCallback callback) {
        startDeregistration(null, null, true, callback);
    }

    @Override
    public void deregister(String registeredAppId, String registeredKeyId, @NonNull IUafDeregistrationCallback callback) {
        startDeregistration(registeredAppId, registeredKeyId, false, callback);
    }

    /**
     * Public entry used by both overloads. When hardReset is true, facetId and keyId play no part
     * in record selection, and all stored keys are wiped instead.
     */
    public void startDeregistration(String facetId, String keyId, boolean hardReset, @NonNull IUafDeregistrationCallback callback) {

        // If the SDK is not initialised, the run fails at once through the callback and leaves
        // inProgress untouched.
        if (!SdkContext.getInstance().isInitialised()){
            callback.onUafDeregistrationFailed(
                    Error.SDK_NOT_INITIALISED.getCode(),
                    Error.SDK_NOT_INITIALISED.getMessage());
            return;
        }

        int code;
        String message;
        try {
            // Check for already operating
            if (inProgress) {
                // A concurrent request is dropped, and its callback is never invoked.
                return;
            }

            // The flag is set before the task starts, so a call that arrives while the task runs
            // is rejected.
            inProgress = true;
            // Fields from a previous run are cleared so that its request or authenticators cannot
            // carry into this one.
            deregistrationRequest = null;
            authenticators = null;
            // execute returns at once; the results arrive later through ResetTask.onPostExecute on
            // the main thread.
            new ResetTask(facetId, keyId, hardReset, callback).execute();
            return;

        } catch (UafProcessingException e) {
            inProgress = false;
            SdkLogger.error("Deregistration failed. Error: [" + e.getError() + "]");
            code = e.getError().getCode();
            message = e.getError().getMessage();
        } catch (Exception e) {
            inProgress = false;
            SdkLogger.error("Exception thrown during deregistration");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            code = Error.UNEXPECTED_ERROR.getCode();
            message = e.getLocalizedMessage();
        }

        callback.onUafDeregistrationFailed(code, message);
    }

    /**
     * Walks the collected authenticators and calls hasValidKey on each STANDARD one, passing the
     * decimal string of a fresh random long. The returned value is not used, and other types are
     * skipped. Any exception ends the loop and is passed to performUnlock.
     */
    protected void unlockAuthenticators() throws SecurityFactoryException, IOException, NoSuchPaddingException, InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException {

        if (authenticators != null) {

            SecureRandom random = new SecureRandom();
            for (Authenticator auth: authenticators) {
                if (auth.getType() == Authenticator.Type.STANDARD) {
                    auth.hasValidKey(new Long(random.nextLong()).toString());
                }
            }
        }
    }

    /**
     * First stage: runs the local cleanup off the main thread, then picks the next stage from the
     * error and the built request.
     */
    private class ResetTask extends AsyncTask<Void, Void, Error> {

        private boolean hardReset;
        private final IUafDeregistrationCallback callback;
        private final String facetId;
        private final String keyId;

        ResetTask(String facetId, String keyId, boolean hardReset, IUafDeregistrationCallback callback) {
            // A null or empty facetId is replaced by the facet ID derived from the SDK context, so
            // record lookups use the application's own facet ID.
            if(facetId == null || facetId.length() == 0) {
                this.facetId = UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
            } else {
                this.facetId = facetId;
            }
            this.keyId = keyId;
            this.hardReset = hardReset;
            this.callback = callback;
        }

        /**
         * Runs on the background thread and returns null on success, or the Error to report. Local
         * state is cleared before the request is built, so a failure while building still leaves
         * that state cleared.
         */
        protected Error performReset(Void... voids) {

            SdkLogger.debug("Process reset");
            Error error = null;
            try {
                // Reset state
                SdkResetHelper.resetClientState();
                clearSdkParameters();
                PreferenceAaidMidStore.clearMids();
                /* Clear OOTP data. */
                OotpPolicy.clearOotpPolicy();
                // A hard reset builds no request here, so deregistrationRequest stays null and
                // onResetResult goes on to HardResetTask.
                if (!hardReset) {
                    buildDeregistrationRequest(facetId, keyId, hardReset);
                }
            } catch (UafProcessingException e) {
                SdkLogger.error("Get dereg request failed. Error: [" + e.getError() + "]");
                error = e.getError();
            } catch (Exception e) {
                SdkLogger.error("Exception thrown during get dereg request");
                SdkLogger.error(SdkLogger.getStackTrace(e));
                error = Error.UNEXPECTED_ERROR;
            }
            return error;
        }

        /**
         * Removes four SDK keys from the default shared preferences. apply writes to disk
         * asynchronously, so the removal may not be on disk yet when this returns.
         */
        protected void clearSdkParameters() {
            Context context = SdkContext.getInstance().getContext();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("com.qualevik.sdk.friendlyName");
            editor.remove("com.qualevik.sdk.deleteEnrollmentData");
            editor.remove("com.qualevik.sdk.location.updateTime");
            editor.remove("com.qualevik.sdk.supportNativeAuthenticators");
            editor.apply();
        }

        /**
         * Main-thread dispatcher for the next stage. It checks in this order: an error first, then
         * a built request, then a hard reset, then plain completion.
         */
        protected void onResetResult(Error error) {
            if (error != null) {
                // A hard reset carries on past a cleanup error and lets HardResetTask decide the
                // final result.
                if (hardReset) {
                    SdkLogger.warn("Hard Reset clear SDK parameters error: " + error + ". Continue anyway.");
                    new HardResetTask(callback).execute();
                } else {
                    inProgress = false;
                    callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
                }
                return;
            }
            // The inner callback decides whether unlocking is needed once DeregistrationOperation
            // reports success.
            if (deregistrationRequest != null) {
                DeregistrationOperation operation = new DeregistrationOperation();
                operation.deregister(deregistrationRequest,
                        new IUafDeregistrationCallback() {
                            @Override
                            public void onUafDeregistrationComplete() {
                                // No local authenticators were collected, so the run ends here.
                                if (authenticators == null) {
                                    inProgress = false;
                                    SdkLogger.debug("Reset completed successfully");
                                    callback.onUafDeregistrationComplete();
                                } else {
                                    // inProgress stays set until UnlockTask finishes.
                                    new UnlockTask(callback).execute();
                                }
                            }

                            @Override
                            public void onUafDeregistrationFailed(int error, String message) {
                                inProgress = false;
                                SdkLogger.debug("Reset failed");
                                callback.onUafDeregistrationFailed(error, message);
                            }
                });
            } else if (hardReset) {
                new HardResetTask(callback).execute();
            } else {
                // A normal reset with no matching records counts as success.
                inProgress = false;
                callback.onUafDeregistrationComplete();
            }
        }

        @Override
        protected Error doInBackground(Void... voids) {

            return performReset();
        }

        @Override
        protected void onPostExecute(Error error) {

            onResetResult(error);
        }

        /**
         * Clears the flag and reports failure, so a cancelled task does not leave the manager
         * refusing every later run.
         */
        @Override
        protected void onCancelled() {

            inProgress = false;
            SdkLogger.error("Unexpected cancellation of ResetTask");
            callback.onUafDeregistrationFailed(
                    Error.UNEXPECTED_ERROR.getCode(),
                    "Unexpected reset cancellation");
        }
    }

    /**
     * Last stage of a normal reset that found local authenticators. It runs unlockAuthenticators
     * off the main thread and maps any exception to UNEXPECTED_ERROR.
     */
    private class UnlockTask extends AsyncTask<Void, Void, Error> {

        private final IUafDeregistrationCallback callback;

        UnlockTask(IUafDeregistrationCallback callback) {
            this.callback = callback;
        }

        protected Error performUnlock(Void... voids) {

            SdkLogger.debug("Process unlock");

            Error error = null;
            try {
                unlockAuthenticators();
            } catch (Exception e) {
                SdkLogger.error("Exception thrown while unlocking authenticators");
                SdkLogger.error(SdkLogger.getStackTrace(e));
                error = Error.UNEXPECTED_ERROR;
            }

            return error;
        }

        /**
         * Clears inProgress before calling back, so the callback itself may start a new run.
         */
        protected void onUnlockResult(Error error) {

            inProgress = false;

            if (error != null) {
                callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
            } else {
                SdkLogger.debug("Reset completed successfully");
                callback.onUafDeregistrationComplete();
            }
        }

        @Override
        protected Error doInBackground(Void... voids) {

            return performUnlock();
        }

        @Override
        protected void onPostExecute(Error error) {

            onUnlockResult(error);
        }

        @Override
        protected void onCancelled() {

            inProgress = false;
            SdkLogger.error("Unexpected cancellation of UnlockTask");
            callback.onUafDeregistrationFailed(
                    Error.UNEXPECTED_ERROR.getCode(),
                    "Unexpected reset cancellation");
        }
    }

    /**
     * Final stage of a hard reset. It removes each stored key from its key store, then clears the
     * record store, the counter store, the authenticator registry data and the crypto state.
     */
    private class HardResetTask extends AsyncTask<Void, Void, Error> {

        private final IUafDeregistrationCallback callback;

        HardResetTask(IUafDeregistrationCallback callback) {
            this.callback = callback;
        }

        /**
         * Returns null on success, or UNEXPECTED_ERROR if a step outside the per-key loop throws.
         * Steps after the throw are skipped, but the crypto state is still cleared in finally.
         */
        protected Error performHardReset(Void... voids) {

            SdkLogger.debug("Process hard reset");

            Error error = null;
            try {
                /* Clear OOTP data. */
                OotpTimeInterval.clearInterval();

                AuthenticatorRecordStore store = SdkContext.getInstance().getSettings();
                for (AuthenticatorRecord record: store.getAllRecords()) {
                    // remove all the keys.
                    String keyId = UafMessageUtils.uafDecodeKeyId(record.getKeyId());
                    // A per-key failure is only logged, so one key that cannot be removed does not
                    // stop the rest. A keyId that fails to decode is outside this try and aborts
                    // to the outer catch.
                    try {
                        SdkLogger.debug("Remove key with ID: " + record.getKeyId() + ", AAID: " + record.getAaid());
                        getKeyStore(record.getKeyStore()).removeKey(keyId);
                    } catch (Exception e) {
                        SdkLogger.warn("Failed to remove key: " + keyId
                                + " Error: " + e.getMessage());
                    }
                }
                // Clear the persistent storage.
                SdkLogger.debug("Clear keys table");
                // Records are cleared only after every key removal has been attempted, because the
                // loop needs each record's key store name.
                store.clearRecords();
                // Clear counters
                SdkLogger.debug("Clear counters table");
                SdkContext.getInstance().getStore().clear();
                // Clean authenticator records
                SdkLogger.debug("Remove authenticator data");
                com.qualevik.sdk.authenticator.AuthenticatorRegistry.resetAll(SdkContext.getInstance().getContext());
            } catch (Exception e) {
                SdkLogger.error("Exception thrown while performing hard reset");
                SdkLogger.error(SdkLogger.getStackTrace(e));
                error = Error.UNEXPECTED_ERROR;
            }
            finally {
                // Runs even when an earlier step failed. Its own failure is logged and does not
                // change the returned error.
                try {
                    SdkLogger.debug("Remove crypto data");
                    // Clean crypto key store
                    CryptoManager.getInstance().clearState(SdkContext.getInstance().getContext());
                } catch (Exception e) {
                    SdkLogger.warn("Failed to remove crypto data: " + e.getMessage());
                }
            }
            return error;
        }

        /**
         * Builds an EC key store from the record's key store order, defaulting to "Software" when
         * the record has none.
         */
        protected KeyStoreManager getKeyStore(String keyStoreOrder) throws SecurityFactoryException {
            if (keyStoreOrder == null) {
                keyStoreOrder = "Software";
            }
            Bundle bundle = new Bundle();
            bundle.putString("key.property.algorithm", "EC");
            bundle.putString("keyStoreOrder", keyStoreOrder);
            bundle.putBoolean("useSpecifiedKeyStore", true);
            return SecureStorageFactory.createKeyStore(
                    SdkContext.getInstance().getContext(), bundle);
        }

        /**
         * Ends the run: clears inProgress, then reports success or the error from
         * performHardReset.
         */
        protected void onHardResetResult(Error error) {
            inProgress = false;
            if (error != null) {
                SdkLogger.debug("Hard Reset failed: " + error);
                callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
            } else {
                SdkLogger.debug("Hard Reset completed successfully");
                callback.onUafDeregistrationComplete();
            }
        }

        @Override
        protected Error doInBackground(Void... voids) {
            return performHardReset();
        }

        @Override
        protected void onPostExecute(Error error) {

            onHardResetResult(error);
        }

        @Override
        protected void onCancelled() {

            inProgress = false;
            SdkLogger.error("Unexpected cancellation of HardResetTask");
            callback.onUafDeregistrationFailed(
                    Error.UNEXPECTED_ERROR.getCode(),
                    "Unexpected reset cancellation");
        }
    }
}
