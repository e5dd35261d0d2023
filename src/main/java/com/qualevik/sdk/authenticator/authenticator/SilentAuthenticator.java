/*
 * Runs an authenticator that, unless the request bundle sets "ui" to true, does its work without
 * showing any screen. The key-list path keeps only the caller's key aliases that their key store
 * reports as valid, and returns them through onKeys. The key-id path creates an EC key pair on a
 * background thread and returns the key id through onMessage. Both paths first reset per-run state
 * (listener, request, a fresh result bundle, stopwatch) and clear stored "extensions."
 * preferences. Both then finish in sendResult, which persists the result bundle and posts the
 * listener call to the main thread. With "ui" true, calls go to the base class flow instead.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.DelayedCaptureFragment;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;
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
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class SilentAuthenticator extends BaseAuthenticator {

    /**
     * Started by each init method; sendResult writes the elapsed time into the result bundle
     * through putElapsed.
     */
    private Stopwatch timeInfo = new Stopwatch("info.time");

    private Bundle requestBundle;
    /**
     * Replaced with a new Bundle at the start of every run, so keys from an earlier run never
     * carry over; during registration it is filled on the background thread.
     */
    private Bundle resultBundle;
    private Authenticator.AuthenticatorListener callback;
    /**
     * Set only by the registration path and read by notifyResult for onMessage; keyIds below is
     * set only by the key-list path and read for onKeys.
     */
    private String keyId;
    private String[] keyIds;

    public SilentAuthenticator(Context context, ClassResolver classResolver) {
        super(context, classResolver);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.SILENT;
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.SOFTWARE;
    }

    @Override
    public String getId() {
        return "c4d5cf90-d912-4c17-a80a-3a595ccea0ff";
    }

    @Override
    public String getName() {
        return "Acme Silent";
    }

    @Override
    public String getDescription() {
        return "Acme Silent Authenticator";
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVersion() {
        return "1.1.0.0";
    }

    @Override
    protected Class<?> getDefaultActivityClass() {
        return DelayedCaptureFragment.class;
    }

    @Override
    protected Class<?> getDefaultFragmentClass() {
        return DelayedCaptureFragment.class;
    }

    @Override
    public Bitmap getCaptureImage() {
        return BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.ic_authenticator_silent);
    }

    @Override
    public void authenticate(final Authenticator.KeyEntry[] keys, final Bundle requestBundle, final Authenticator.AuthenticatorListener callback)
            throws Exception {
        // When "ui" is true the base class handles the whole request, including its own result
        // reporting.
        if (isUiRequested(requestBundle)) {
            super.authenticate(keys, requestBundle, callback);
        } else {
            // Key selection happens first and reports its own failures through sendResult; the
            // success result follows straight away on this thread only when no failure was reported.
            initKeyAuthentication(keys, requestBundle, callback);
            // sendResult writes "info.error.code" only for a nonzero code, so the presence of that
            // key in this run's fresh bundle is the failure signal.
            if (!resultBundle.containsKey("info.error.code")) {
                sendResult(false, 0, null);
            }
        }
    }

    @Override
    public void authenticate(String keyId, final Bundle requestBundle, final Authenticator.AuthenticatorListener callback) throws Exception {
        if (isUiRequested(requestBundle)) {
            super.authenticate(keyId, requestBundle, callback);
        } else {
            initAuthentication(keyId, requestBundle, callback);
            // Registration runs on its own thread, so this method returns before the key exists
            // and the listener is called later.
            startRegistration();
        }
    }

    /**
     * Returns the live bundle, not a copy, which the registration thread may still be writing to.
     */
    protected Bundle getResultBundle() {
        return this.resultBundle;
    }

    @Override
    protected String[] getAllowedFiles() {
        return new String[0];
    }

    @Override
    protected boolean usesFragmentFlow() throws SecurityFactoryException, FileNotFoundException {
        return true;
    }

    protected boolean isUiRequested(Bundle requestBundle) {
        // A missing "ui" entry counts as false, so silent operation is the default.
        return BundleUtils.getBoolean(requestBundle, "ui", false);
    }

    protected void initAuthentication(String keyId, Bundle requestBundle, Authenticator.AuthenticatorListener callback) {
        this.keyId = keyId;
        this.requestBundle = requestBundle;
        this.callback = callback;

        this.resultBundle = new Bundle();

        // Started here so the elapsed value written in sendResult covers key work plus result
        // preparation.
        this.timeInfo.start();

        // Clears every preference whose name starts with "extensions.", so loadBundle later sees
        // only this run's values.
        StorageUtils.clearBundle(getContext(), "extensions");
    }

    protected void initKeyAuthentication(Authenticator.KeyEntry[] keys, final Bundle requestBundle, final Authenticator.AuthenticatorListener callback) {
        this.requestBundle = requestBundle;
        this.callback = callback;

        this.resultBundle = new Bundle();

        this.timeInfo.start();

        StorageUtils.clearBundle(getContext(), "extensions");

        try {
            // A null keys array fails in the for-each of selectKeyIds and lands in the Throwable
            // branch as code 2001; an empty one yields code 2005.
            keyIds = selectKeyIds(keys);
        } catch (FragmentInitializationException e) {
            Log.e("ACME", "Silent authentication exception: " + e.getMessage(), e);
            // Uses the exception's own code, for example 2005 when no key was valid.
            sendResult(false, e.getCode(), e.getLocalizedMessage());
            return;
        } catch (Throwable e) {
            Log.e("ACME", "Silent authentication exception: " + e.getMessage(), e);
            sendResult(false, 2001, e.getLocalizedMessage());
            return;
        }
    }

    protected void startRegistration() {
        // Key generation runs off the caller's thread; sendResult's Handler brings the listener
        // call back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Calls invalidate on the shared storage entry named by this authenticator's
                    // id before a new key pair is created.
                    StorageUtils.getStorage(getContext()).invalidate(getId());

                    registerKey();
                } catch (Exception e) {
                    Log.e("ACME", "Silent registration exception: " + e.getMessage(), e);
                    // Code 2002 marks a registration failure, and the return stops the success
                    // result from also being sent.
                    sendResult(true, 2002, e.getLocalizedMessage());
                    return;
                }
                sendResult(true, 0, null);
            }
        }).start();
    }

    /**
     * Stamps a token (the current time in milliseconds, as a string), the elapsed time and any
     * nonzero error into the result bundle. It then saves the bundle under "extensions" before
     * notifying, so stored values are in place by the time the listener runs.
     */
    protected void sendResult(final boolean registration, final int errorCode, final String errorMessage) {
        try {
            resultBundle.putString("token", String.valueOf(System.currentTimeMillis()));
            timeInfo.putElapsed(resultBundle);
            if (errorCode != 0) {
                resultBundle.putInt("info.error.code", errorCode);
                resultBundle.putString("info.error.message", errorMessage);
            }
            // Each entry is stored as a string under "extensions.<key>", for example error code
            // 2005 becomes "extensions.info.error.code" = "2005".
            StorageUtils.saveBundle(getContext(), "extensions", resultBundle);

            // Posting to the main looper means listener callbacks from this path always run on the
            // main thread, even when sendResult is called from the registration thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyResult(errorCode, errorMessage, registration);
                }
            });

        } catch (Exception e) {
            // Fallback when storing or posting fails: the listener gets 2002 or 2001 directly on
            // the current thread, which on the registration path is the background thread.
            int code = registration ? 2002 : 2001;
            Log.e("ACME", "Unexpected " + (registration ? "registration" : "authentication") + " error: " + e.getMessage(), e);
            callback.onError(SilentAuthenticator.this, code, e.getLocalizedMessage());
        }
    }

    @Override
    public void cancel() {
        // A silent run has nothing to cancel here, and an already started registration thread
        // keeps running.
        if (isUiRequested(requestBundle)) {
            super.cancel();
        }
    }

    private void notifyResult(final int errorCode, final String errorMessage, final boolean registration) {
        // A nonzero code always wins; otherwise the registration flag picks onMessage with the
        // single key id or onKeys with the selected aliases.
        if (errorCode != 0) {
            callback.onError(SilentAuthenticator.this, errorCode, errorMessage);
        } else {
            if (registration) {
                callback.onMessage(SilentAuthenticator.this, keyId);
            } else {
                callback.onKeys(SilentAuthenticator.this, keyIds);
            }
        }
    }

    /**
     * Creates an EC key pair under keyId and records where it was stored in the result bundle.
     * When the request carries "key.attestation.challenge", it also passes the decoded challenge
     * to key creation and reads attestation data back from the key store.
     */
    private void registerKey() throws SecurityFactoryException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException, InvalidKeySpecException, NoSuchPaddingException, JSONException {

        Bundle keyProperties = new Bundle();
        keyProperties.putString("key.property.algorithm", "EC");
        // Passed to the key store factory only when the caller supplied it; otherwise the
        // factory's own default order applies.
        String keyStoreOrder = BundleUtils.getString(this.requestBundle, "keyStoreOrder", null);
        if (keyStoreOrder != null) {
            keyProperties.putString("keyStoreOrder", keyStoreOrder);
        }
        KeyStoreManager keyStoreManager = SecureStorageFactory.createKeyStore(this.getContext(), keyProperties);
        String attestationChallenge = BundleUtils.getString(this.requestBundle, "key.attestation.challenge", null);
        Bundle props = new Bundle();
        if (attestationChallenge != null) {
            // Convert to a byte[]
            props.putByteArray("key.property.attestation.challenge", Base64.decode(attestationChallenge, Base64.DEFAULT));
        }
        keyStoreManager.createKeyPair(keyId, props);
        // The attestation is read back only when a challenge was given, so "key.attestation" is
        // absent from the result otherwise.
        if (attestationChallenge != null) {
            // Read attestation info back from key-store
            String attestationJson = keyStoreManager.getKeyInfoJson(keyId);
            if (attestationJson != null) {
                this.resultBundle.putString("key.attestation", attestationJson);
            } else {
                // Key store returned no attestation data
                this.resultBundle.putString("key.attestation", "p");
            }
        }

        // Both entries are written only after key creation succeeds; any exception earlier skips
        // them and the thread reports 2002.
        resultBundle.putString("keyStoreType", keyStoreManager.getKeyAlias());
        resultBundle.putString("dataStoreType", getDataStoreType());
    }

    private String getDataStoreType() throws SecurityFactoryException, FileNotFoundException {
        String dsType = StorageUtils.readKey(getContext(), getId());
        // readKey looks up the getId() value plus "-a006" in shared storage; when nothing is
        // stored the result reports "None".
        if (dsType == null) {
            dsType = "None";
        }

        return dsType;
    }

    /**
     * Opens the key store for each entry's user id and keeps the alias when isKeyValid is true.
     * Input order is kept and duplicates are not removed. For example, three entries whose second
     * key is invalid give an array of the first and third aliases.
     */
    private String[] selectKeyIds(Authenticator.KeyEntry[] keys) throws FragmentInitializationException, SecurityFactoryException, IOException, CertificateException {

        List<String> selectedKeys = new ArrayList<String>();
        for (Authenticator.KeyEntry keyEntry : keys) {
            KeyStoreManager keyStore = getKeyStore(keyEntry.getUserId());
            if (keyStore.isKeyValid(keyEntry.getKeyAlias())) {
                selectedKeys.add(keyEntry.getKeyAlias());
            }
        }
        if (selectedKeys.isEmpty()) {
            throw new FragmentInitializationException(2005, "No keys");
        }

        return selectedKeys.toArray(new String[selectedKeys.size()]);
    }

}
