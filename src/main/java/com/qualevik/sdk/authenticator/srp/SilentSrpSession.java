/*
 * Runs one passcode SRP exchange in the background and reports its outcome to an Authenticator
 * listener. A start method stores the listener, the request and a fresh result bundle, then calls
 * runSrpStep. On a worker thread, runSrpStep picks a client by authenticator id, builds
 * credentials, prepares a device key when registering, and encrypts the data into the result
 * bundle. reportResult saves that bundle to the "extensions" store and posts notifyResult to the
 * main thread. After a server check, continueAfterCheck either reports a failure or clears the
 * stored capture entries and completes; cancel silences any later result.
 */
package com.qualevik.sdk.authenticator.srp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.capture.support.AuthErrorMessages;
import com.qualevik.sdk.authenticator.capture.support.CdemEncryptor;
import com.qualevik.sdk.authenticator.capture.support.EncryptionScheme;
import com.qualevik.sdk.authenticator.capture.support.ErrorMessageProvider;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.BundleUtils;
import com.qualevik.sdk.authenticator.support.Stopwatch;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class SilentSrpSession {

    /**
     * SILENT_ENROL makes the client build a new verifier and sets 2002 as the failure code;
     * SILENT_VERIFY builds login credentials and sets 2001.
     */
    public enum Mode {
        SILENT_ENROL,
        SILENT_VERIFY
    }


    private Authenticator authenticator;
    /**
     * Independent of mode: it decides whether a device key is prepared and whether success calls
     * onMessage or onKeys.
     */
    private boolean registration;
    private Context context;

    private Stopwatch timingInfo = new Stopwatch("info.time");
    private EncryptionScheme cdemStrategy = new CdemEncryptor();
    private ErrorMessageProvider messageProvider = AuthErrorMessages.getInstance();
    private Mode mode;
    private String userId;
    /**
     * Set on the worker thread by runSrpStep; while it is still null, verifyServerProof treats the
     * proof as passed.
     */
    private SrpClient srpStrategy;
    private Bundle requestBundle;
    private String[] additionalKeys;
    private Authenticator.AuthenticatorListener callback;
    /**
     * Replaced by each start method, so results from one run are never mixed into the next.
     */
    private Bundle resultBundle;
    /**
     * Volatile because cancel may run on another thread than the main-thread callback that reads
     * it.
     */
    private volatile boolean cancelled;

    private String getMessage(int errorCode) {
        return messageProvider.getErrorMessage(context, errorCode);
    }

    /**
     * Drops the result once cancelled; otherwise a code of 0 goes to onMessage with the user id
     * when registering, or to onKeys with the additional keys, and any other code goes to onError.
     */
    private void notifyResult(int resultCode, String errorMessage) {
        if (cancelled) {
            return;
        }
        // a result code of 0 means success
        if (resultCode == 0) {
            if (registration) {
                callback.onMessage(authenticator, userId);
            } else {
                callback.onKeys(this.authenticator, additionalKeys);
            }
        } else {
            this.callback.onError(this.authenticator, resultCode, errorMessage);
        }
    }


    /**
     * Also passes when no client was ever created. On failure it writes status 1004 into the given
     * bundle, which handleAuthStatus later merges into the request.
     */
    private boolean verifyServerProof(Bundle resultBundle) {
        if (srpStrategy == null || srpStrategy.verifyMutualAuth(requestBundle, resultBundle)) {
            return true;
        } else {
            Log.e("DAON", "SRP passcode mutual authentication failed");
            resultBundle.putString("authStatusCode", "1004");
            return false;
        }
    }

    /**
     * Requires requestBundle, callback and resultBundle to be set by a start method first.
     */
    private void runSrpStep() {

        String passcode = BundleUtils.getString(requestBundle, "value", null);
        // A missing passcode is reported synchronously on the caller's thread, with no timing info
        // or saved bundle.
        if (passcode == null) {
            callback.onError(authenticator, 1009, "No passcode provided");
            return;
        }

        // The crypto and key store work runs off the calling thread; every outcome comes back
        // through reportResult, which moves to the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An unknown id gives a null client, and the exception from the next line is
                    // caught below like any other failure.
                    srpStrategy = SrpStrategyFactory.createStrategy(authenticator.getId());
                    byte[] data = srpStrategy.generateCredentials(passcode, requestBundle, isSilentEnrol());
                    // The device key is made before encryption, so its keyStoreType and
                    // dataStoreType entries sit in resultBundle when it is saved.
                    if (registration) {
                        prepareDeviceKey();
                    }
                    cdemStrategy.encrypt(data, requestBundle, resultBundle);
                } catch (Exception e) {
                    Log.e("DAON", "SRP passcode registration exception: " + e.getMessage(), e);
                    // Any failure is reported with the mode's code (2002 when enrolling, 2001 when
                    // verifying) and the exception's message.
                    reportResult(isSilentEnrol() ? 2002 : 2001, e.getMessage());
                    return;
                }
                reportResult(0, null);
            }

        }).start();
    }

    public SilentSrpSession(Authenticator authenticator, Context context, boolean registration, Mode mode) {
        this.authenticator = authenticator;
        this.context = context;
        this.mode = mode;
        this.registration = registration;
    }

    /**
     * Opens an EC key store, honouring a requested keyStoreOrder. It returns early when a valid
     * key already exists for userId, and then adds nothing to the result. Otherwise it creates the
     * key and records attestation, key alias and data store type in resultBundle.
     */
    private void prepareDeviceKey() throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException, JSONException {
        Bundle keyProperties = new Bundle();
        keyProperties.putString("key.property.algorithm", "EC");


        String keystorePriority = BundleUtils.getString(requestBundle, "keyStoreOrder", null);
        if (keystorePriority != null) {
            keyProperties.putString("keyStoreOrder", keystorePriority);
        }


        KeyStoreManager manager = SecureStorageFactory.createKeyStore(context, keyProperties);

        if (manager.isKeyValid(userId)) {
            return;
        }

        Bundle props = new Bundle();
        String challenge = BundleUtils.getString(requestBundle, "key.attestation.challenge", null);
        if (challenge != null) {
            // The challenge arrives as base64 text and is passed to the key store as raw bytes.
            props.putByteArray("key.property.attestation.challenge", Base64.decode(challenge, Base64.DEFAULT));
        }

        manager.createSecretKey(userId, props);


        // Attestation is reported only when a challenge was requested; a fixed fallback string
        // stands in when the key store returns no JSON.
        if (challenge != null) {
            String attestationJson = manager.getKeyInfoJson(userId);
            if (attestationJson != null) {
                resultBundle.putString("key.attestation", attestationJson);
            } else {
                resultBundle.putString("key.attestation", "p");
            }
        }

        resultBundle.putString("keyStoreType", manager.getKeyAlias());

        String dataStore = getDataStoreType();
        resultBundle.putString("dataStoreType", dataStore);
    }


    /**
     * Returns "None" when no stored name exists for this authenticator id.
     */
    private String getDataStoreType() throws SecurityFactoryException, FileNotFoundException {
        String name = StorageUtils.readKey(context, authenticator.getId());

        return name == null ? "None" : name;
    }

    /**
     * Removes these four capture entries from the same "extensions" store that reportResult saves
     * into.
     */
    private void clearExtensions() {
        String[] attributesToRemove = new String[]{
                "capture.schemeId",
                "capture.iv",
                "capture.data",
                "capture.cdek"
        };

        StorageUtils.removeKeys(context, "extensions", attributesToRemove);
    }

    /**
     * Stamps the bundle with the current time in milliseconds and the elapsed time, and adds the
     * error code and message for non-zero codes. It persists the bundle and then posts the
     * notification to the main looper. If saving fails, the listener still hears once, with the
     * mode's failure code and the exception message in place of the original result.
     */
    protected void reportResult(final int resultCode, final String resultMessage) {
        try {

            resultBundle.putString("token", String.valueOf((System.currentTimeMillis())));

            timingInfo.putElapsed(resultBundle);


            if (resultCode != 0) {
                resultBundle.putInt("info.error.code", resultCode);
                resultBundle.putString("info.error.message", resultMessage);
            }
            StorageUtils.saveBundle(context, "extensions", resultBundle);

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    notifyResult(resultCode, resultMessage);
                }

            });
        } catch (Exception e) {
            String identifier = "registration";
            if (!registration) {
                identifier = "authentication";
            }

            int overrideResultCode = 2002;
            if (!isSilentEnrol()) {
                overrideResultCode = 2001;
            }

            Log.e("DAON", "Unexpected " + identifier + " error: " + e.getMessage(), e);
            final int finalResultCode = overrideResultCode;
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    notifyResult(finalResultCode, e.getMessage());
                }

            });
        }
    }

    /**
     * A null bundle does nothing. Otherwise the server's values are merged into the request, and
     * an error is always reported: code 2 when authStatusCode is absent, else the mode's code with
     * the message looked up for that status. Requires a start method to have set requestBundle.
     */
    public void handleAuthStatus(@Nullable Bundle resultBundle) {
        if (resultBundle != null) {
            requestBundle.putAll(resultBundle);
            int overrideResultCode;
            String errorMessage;
            int authCheckStatus = BundleUtils.getInt(requestBundle, "authStatusCode", -1);
            if (authCheckStatus == -1) {
                overrideResultCode = 2;
                errorMessage = "ADoS Authentication Status Code is missing.";
                reportResult(overrideResultCode, errorMessage);
                return;
            }

            BundleUtils.getInt(requestBundle, "retriesRemaining", -1);

            errorMessage = getMessage(authCheckStatus);

            if (isSilentEnrol()) {
                overrideResultCode = 2002;
            } else {
                overrideResultCode = 2001;
            }
            reportResult(overrideResultCode, errorMessage);

        }

    }

    public void startRegistration(String userId, Bundle registrationData, Authenticator.AuthenticatorListener listener) {
        this.userId = userId;
        this.cancelled = false;
        this.requestBundle = registrationData;
        this.callback = listener;
        this.resultBundle = new Bundle();

        timingInfo.start();
        runSrpStep();
    }

    /**
     * A failure is reported only when the status was fine but the server proof fails. A bad
     * status, or a passing proof, both clear the capture entries and call onComplete.
     */
    public void continueAfterCheck(boolean authStatusOk, @Nullable Bundle result, Authenticator.CompletionCallback completionCallback) {
        if (authStatusOk && !verifyServerProof(result)) {
            handleAuthStatus(result);
        } else {
            clearExtensions();
            completionCallback.onComplete();
        }
    }

    /**
     * Leaves userId unchanged, so any earlier value is still what prepareDeviceKey uses if
     * registration is true.
     */
    public void startAuthentication(String[] additionalKeys, Bundle requestData, Authenticator.AuthenticatorListener listener) {
        this.additionalKeys = additionalKeys;
        this.cancelled = false;
        this.requestBundle = requestData;
        this.callback = listener;
        this.resultBundle = new Bundle();

        timingInfo.start();
        runSrpStep();

    }

    protected boolean isSilentEnrol() {
        return mode == Mode.SILENT_ENROL ? true : false;
    }

    /**
     * The cancellation error reaches the listener because notifyResult runs before the flag is
     * set. After that, every posted result is dropped, and so is a second cancel.
     */
    public void cancel() {
        notifyResult(5, "Silent SRP authentication cancelled");
        cancelled = true;
    }
}
