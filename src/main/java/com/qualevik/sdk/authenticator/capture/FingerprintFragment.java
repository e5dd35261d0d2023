/*
 * Runs fingerprint capture and chooses between two paths. When a key alias is set or
 * checkCanaryKey reports true, the inherited implementation in FingerprintFragment2 does the work.
 * Otherwise a FingerprintAuthenticator is built here: bit flags and a Bundle of key parameters
 * come from the extensions, and a fixed payload is signed. The signing outcome comes back through
 * an AuthCallback. Success clears the stored attempt counter and completes capture, and any
 * non-zero status removes the key and fails. In silent registration only the key store is set up,
 * through initKeyStore, and capture completes at once without prompting.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AuthFlags;
import com.qualevik.sdk.authenticator.support.PasscodePrefs;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.fingerprint.AuthCallback;
import com.qualevik.sdk.fingerprint.FingerprintAuthenticator;
import com.qualevik.sdk.fingerprint.KeyPairManager;
import com.qualevik.sdk.device.DeviceRegistry;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public class FingerprintFragment extends FingerprintFragment2 {

    private void initKeyStore(String keyAlias, int flags, Bundle params, String challenge) throws SecurityFactoryException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidKeySpecException, NoSuchPaddingException, JSONException {
        // FLAG_AUTH_REQUIRED is ORed in, so the key manager gets it whatever the caller's flags
        // hold; the provider name and store type are copied into the result bundle.
        KeyPairManager keyManager = new KeyPairManager(getActivity(), keyAlias, null, flags | KeyPairManager.FLAG_AUTH_REQUIRED, params);
        getResult().putString("keyStoreType", keyManager.getProviderName());
        getResult().putString("dataStoreType", keyManager.getType());
        // Attestation is reported only when a challenge was supplied; a null key string is
        // recorded as the placeholder "p" rather than leaving the entry out.
        if(challenge != null) {
            String jwt = keyManager.getKeyString(keyAlias);
            if (jwt != null) {
                getResult().putString("key.attestation", jwt);
            } else {
                getResult().putString("key.attestation", "p");
            }
        }
    }


    /**
     * Decides the capture path, then either delegates to the superclass or drives
     * FingerprintAuthenticator directly; every failure ends in failAfterDelay with an error code
     * and no delay.
     */
    @Override
    protected void authenticate() {
        setMessagingEnabled(true);
        boolean useStandardLib = false;

        try {
            // A non-null alias short-circuits the canary check; only when the alias is null does
            // checkCanaryKey run and possibly throw.
            if (getKeyAlias() != null || checkCanaryKey()) {
                useStandardLib = true;
            } else {
                useStandardLib = false;
            }
        }  catch (UnrecoverableKeyException e) {
            failAfterDelay(1007, getString(R.string.error_keys_invalidated), 0L);
            return;
        } catch (Exception e) {
            failAfterDelay(2, "", 0L);
            return;
        }

        if (useStandardLib) {
            Log.d("DAON", "noFLAM");
            super.authenticate();
        } else {
            Log.d("DAON", "FLAM");
            try {
                // Without enrolled fingerprints capture fails with 1001 before any key work or
                // flag setup.
                if (!FingerprintAuthenticator.isEnrolled(getContext())) {
                    failAfterDelay(1001, getString(R.string.error_no_prints), 0L);
                    return;
                }
                // bit flags passed to the fingerprint authenticator
                int flags = android.os.Build.VERSION.SDK_INT >= 21 ? 16 : 17;
                // Falls back to the alias "daon.fingerprint" when none is configured.
                String keyAlias = getKeyAlias()==null ? "daon.fingerprint" : getKeyAlias();

                Bundle params = new Bundle();
                // The challenge extension is Base64 text; invalid Base64 makes decode throw
                // IllegalArgumentException, which reaches the general catch and fails with code 2.
                String challenge = getStringExtension("key.attestation.challenge", null);
                if(challenge != null) {
                    params.putByteArray("key.property.attestation.challenge", Base64.decode(challenge, Base64.DEFAULT));
                }

                String keyStoreOrder = getStringExtension("keyStoreOrder", null);
                if(keyStoreOrder != null) {
                    params.putString("keyStoreOrder", keyStoreOrder);
                }

                // Extensions add bits by OR, so each step keeps the bits set before it.
                if (getBooleanExtension("platformApiOnly",false)) {
                    flags = flags | 0x20;
                }

                if (getBooleanExtension("enrollment.invalidate",false)) {
                    flags = flags | KeyPairManager.FLAG_BIOMETRIC_INVALIDATE;
                    flags = flags | KeyPairManager.FLAG_USE_CRYPTO_OBJECT;
                }

                if (isWeakAllowed()) {
                    flags = flags | 0x80;
                }

                // Bit 0x100 is added only when DeviceRegistry reports Pie or later and AuthFlags
                // is not active.
                Boolean signing = AuthFlags.getInstance().isActive();
                if (DeviceRegistry.isPieOrLater() && !signing) {
                    flags = flags | 0x100;
                }

                // In silent registration no FingerprintAuthenticator is built. The key
                // store is set up and capture completes at once.
                if (isSilentRegistration()) {
                    // An exception from initKeyStore is handled by the same catches below, so
                    // silent registration fails with 1002 or 2 instead of completing.
                    initKeyStore(keyAlias, flags, params, challenge);
                    completeCapture(0L);
                    return;
                }

                fingerprintAuth = new FingerprintAuthenticator(
                        getActivity(),
                        keyAlias,
                        null,
                        flags,
                        params);

                // Hands the new authenticator to the inherited setup before any container id,
                // result data or payload is set on it.
                setupAuthenticator(fingerprintAuth);

                // In managed mode the authenticator is told which view container to use.
                if (isManaged()) {
                    Log.d("DAON", "Set fragment container " + R.id.fragment);
                    fingerprintAuth.setContainerId(R.id.fragment);

                }

                if (getKeyAlias()!=null) {
                    getResult().putString("keyStoreType", fingerprintAuth.getProviderName());
                    getResult().putString("dataStoreType", fingerprintAuth.getType());
                    if(challenge != null) {
                        String jwt = fingerprintAuth.getKeyString(getKeyAlias());
                        if (jwt != null) {
                            getResult().putString("key.attestation", jwt);
                        } else {
                            getResult().putString("key.attestation", "p");
                        }
                    }
                }

                // The bytes of the literal string "challenge" are the data signed; the outcome
                // arrives only through the callback below.
                fingerprintAuth.setData("challenge".getBytes());
                fingerprintAuth.signWithCallback(new AuthCallback() {
                    @Override
                    public void onStatus(int i) {
                        // Below API 21 a status is ignored until isAuthenticated is set; from 21
                        // on every status is shown at once. Either way a handled status is
                        // reported and ends in failWithDelay.
                        if (android.os.Build.VERSION.SDK_INT < 21) {
                            if (!isAuthenticated) {
                                return;
                            }
                            handleResult(new AuthResult(i));
                        } else {
                            handleResult(new AuthResult(i));
                        }
                        reportResult(true, i);
                        failWithDelay(i, getErrorMessage(i), getDelay());
                    }

                    @Override
                    public void onData(byte[] data) {
                        // Success path: the flag is set, then the fingerprint attempt counter is
                        // removed so earlier failures no longer count.
                        isAuthenticationComplete = true;
                        // reset counter
                        PasscodePrefs.remove(getContext(), "PREFS_DAON_FingerprintCounter");
                        // With cancelFragmentOnAuthComplete set, the authenticator is cancelled
                        // before the success message and the delayed completion.
                        if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
                            fingerprintAuth.cancelAuth(true);
                        }
                        handleResult(new AuthResult(0));
                        completeDelayed(getDelay());

                    }

                    @Override
                    public void onError(int i) {
                        // The error value is stored in failureCount before failAuthAttempt runs.
                        failureCount = i;
                        failAuthAttempt();
                    }
                });



            } catch (IllegalStateException exception ) {
                // IllegalStateException is read as a disabled device lock and fails with 1002; it
                // must stay ahead of the Exception catch.
                failAfterDelay(1002, getString(R.string.error_device_lock_disabled), 0L);
            } catch (Exception exception) {
                Log.e("DAON", "Finger authenticate exception: " + exception.getMessage(), exception);
                failAfterDelay(2, "", 0L);
            }
        }
    }

    /**
     * Code 0 shows the completion message; any other code removes the key first and then shows the
     * message that getErrorMessage maps to that code, so after a status of 1001 the key is already
     * gone when the message appears.
     */
    @Override
    protected void handleResult(AuthResult authResult) {
        if (authResult.getCode() == 0) {
            showMessageResource(R.string.fingerprint_verify_complete, false);
        } else {
            removeKey();
            String message = getErrorMessage(authResult.getCode());
            showSnackbar(message, false);
        }
    }

    /**
     * Inflates the fingerprint layout with attachToRoot false, so the fragment framework attaches
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.daon_fingerprint, container, false);
    }

}
