/*
 * Drives a fingerprint capture that signs a fixed challenge with an auth key, or only creates the
 * key pair during silent registration. onCaptureStart or onResume calls authenticate, which checks
 * enrollment and the canary key, assembles option flags and starts the prompt. The prompt's
 * callbacks route through handleResult, reportResult and the base class's delayed success or
 * failure calls. The flags isAuthenticated, ignorePause and isAuthenticationComplete are shared
 * with the lifecycle methods, which use them to avoid double starts and to cancel on pause or
 * hide. When an initial registration is left unfinished, the key is deleted again.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorManager;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AuthFlags;
import com.qualevik.sdk.authenticator.support.PasscodePrefs;
import com.qualevik.sdk.crypto.KeyStoreManager;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.fingerprint.AuthCallback;
import com.qualevik.sdk.fingerprint.FingerprintAuthenticator;
import com.qualevik.sdk.fingerprint.FingerprintDialog;
import com.qualevik.sdk.fingerprint.KeyPairManager;
import com.qualevik.sdk.device.DeviceRegistry;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.InvalidKeyException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class FingerprintFragment2 extends CaptureFragment {

    public static final String CUSTOM_FRAGMENT_KEY = "custom.finger.capture.fragment";

    /**
     * isAuthenticated marks a started run and blocks another start. isAuthenticationComplete is
     * set on success or silent registration, which stops onStop and onPause from treating the run
     * as unfinished.
     */
    protected boolean isAuthenticated = false;
    protected boolean isAuthenticationComplete = false;
    private boolean authVisible = false;
    /**
     * Set whenever a run starts so that the first onPause afterwards is skipped; only a later
     * pause can end the run.
     */
    private boolean ignorePause = true;
    private boolean allowWeak;
    private Delay delay = Delay.DEFAULT;
    /**
     * Holds the latest code passed to onError rather than a running count; reportResult publishes
     * it as the attempt value.
     */
    protected int failureCount;

    /**
     * Null until checkCanaryKey first asks the key store; the answer is then reused for the life
     * of this fragment instance.
     */
    private Boolean canaryValid = null;
    /**
     * True when a key alias is set but the canary key was not valid at start. removeKey and onStop
     * delete the auth key only in this case.
     */
    private boolean initialRegistration;

    protected boolean checkCanaryKey() throws SecurityFactoryException, IOException, CertificateException, UnrecoverableKeyException {
        if (canaryValid == null) {
            canaryValid = getKeyManager().isKeyValid(
                    com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()));
        }

        return canaryValid;
    }

    /**
     * Asks the factory on every call for a key store configured with the EC algorithm property.
     */
    protected KeyStoreManager getKeyManager() throws SecurityFactoryException {
        Bundle bundle = new Bundle();
        bundle.putString("key.property.algorithm",
                "EC");
        return SecureStorageFactory.createKeyStore(getContext(),
                bundle);
    }

    public Delay getDelay() {
        return delay;
    }

    protected void failAuthAttempt() {
        reportResult(false, 0);
    }

    /**
     * Setup failures all end in failAfterDelay: 1001 when no prints are enrolled, 1002 when the
     * device lock is unavailable, and 2 for anything else. After setup, outcomes arrive through
     * the AuthCallback below.
     */
    protected void authenticate() {
        Log.d("fingerfragment", "authenticate()");

        setMessagingEnabled(true);

        boolean hasPrints = FingerprintAuthenticator.isEnrolled(getContext());

        if (!hasPrints) {
            failAfterDelay(1001, getString(R.string.error_no_prints), 0);
            return;
        }

        try {
            this.initialRegistration = getKeyAlias() != null && !this.checkCanaryKey();
        }
        catch (UnrecoverableKeyException e)
        {
            Log.w("DAON", "Canary key corrupted. Continue processing.");
        }
        catch (Exception e)
        {
            failAfterDelay(2, "", 0);
            return;
        }

        // Option flags passed to the fingerprint authenticator
        int flags = 24;

        if(getKeyAlias() == null) {
            flags = 26;
        }

        int vers = Build.VERSION.SDK_INT;
        try {
            if (vers < 21) {
                flags |= 0x1;
            }

            if (getBooleanExtension("platformApiOnly", false)) {
                flags |= 0x20;
            }

            // Defaults to true, so this bit is added unless the extension explicitly turns it off.
            if (getBooleanExtension("enrollment.invalidate", true))
            {
                flags |= KeyPairManager.FLAG_BIOMETRIC_INVALIDATE;
            }

            if (allowWeak) {
                flags |= 0x80;
            }

            Boolean active = AuthFlags.getInstance().isActive();

            if (DeviceRegistry.isPieOrLater() && !active) {
                flags |= 0x100;
            }

            if (isSilentRegistration()) {
                // Silent registration: only create the key pair
                try {
                    // Constructing the manager is the whole job here, with FLAG_AUTH_REQUIRED
                    // added. If the alias is rejected, a fresh alias is created and construction
                    // is retried once; a second failure reaches the outer handlers.
                    new KeyPairManager(
                            getActivity(),
                            com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()),
                            null,
                            (flags | KeyPairManager.FLAG_AUTH_REQUIRED),
                            null);
                }
                catch (InvalidKeyException e){
                    com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.createAuthKeyAlias(getContext());

                    new KeyPairManager(
                            getActivity(),
                            com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()),
                            null,
                            (flags | KeyPairManager.FLAG_AUTH_REQUIRED),
                            null);
                }

                // Set before authenticateNow so that onStop does not delete the key just created
                // for this registration.
                isAuthenticationComplete = true;
                authenticateNow(0);
            } else {
                try {
                    fingerprintAuth =
                            new FingerprintAuthenticator(
                                    getActivity(),
                                    com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()),
                                    null,
                                    flags,
                                    null);
                }
                catch (InvalidKeyException e)
                {
                    // Without a key alias no new alias is created, and the rejection is reported
                    // as code 1002 instead.
                    if (getKeyAlias() == null)
                    {
                        failAfterDelay(1002, getString(R.string.error_device_lock_disabled), 0);
                        return;
                    }

                    com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.createAuthKeyAlias(getContext());

                    fingerprintAuth =
                            new FingerprintAuthenticator(
                                    getActivity(),
                                    com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()),
                                    null,
                                    flags,
                                    null);
                }

                setupAuthenticator(fingerprintAuth);

                if (isManaged()) {
                    fingerprintAuth.setContainerId(R.id.fragment);
                }
                fingerprintAuth.setData("challenge".getBytes());

                fingerprintAuth.signWithCallback(new AuthCallback() {
                    @Override
                    public void onStatus(int errorCode) {
                        Log.d("fingerfragment","onAuthenticationFailed(" + errorCode + ")");
                        // Retry is refused only for a managed fragment receiving code 5 or 10, the
                        // two cancel codes in getErrorMessage. Below SDK 21, a status arriving
                        // while no run is active is dropped entirely.
                        boolean retry = !isManaged() || (errorCode != 5 && errorCode != 10);
                        if (Build.VERSION.SDK_INT < 21) {
                            if (!isAuthenticated) return;
                            handleResult(new AuthResult(errorCode));
                        } else {
                            handleResult(new AuthResult(errorCode));
                        }

                        reportResult(true, errorCode);

                        failWithDelayed(errorCode, getErrorMessage(errorCode), getDelay(), retry);
                    }

                    @Override
                    public void onData(byte[] bytes) {
                        Log.d("fingerfragment","onAuthenticationComplete()");
                        isAuthenticationComplete = true;
                        // Removes the counter stored under the same key that getAttemptKey
                        // returns.
                        PasscodePrefs.remove(getContext(), "PREFS_DAON_FingerprintCounter");

                        if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
                            fingerprintAuth.cancelAuth(true);
                        }
                        handleResult(new AuthResult(0));

                        runAuthenticationDelayed(0, 0, getDelay());
                    }

                    @Override
                    public void onError(int code) {
                        Log.d("fingerfragment", "onAuthenticationAttempt(" + code + ")");
                        // Keeps the callback's code as failureCount, then reports one failed try
                        // with setAttempts false, which may increase globalAttempts.
                        failureCount = code;
                        failAuthAttempt();
                     }
                });
            }
        } catch (IllegalStateException | InvalidAlgorithmParameterException ex) {
            failAfterDelay(1002, getString(R.string.error_device_lock_disabled), 0);
        } catch (Exception e) {
            Log.e("DAON", "Finger authenticate exception: " + e.getMessage(), e);
            failAfterDelay(2, "", 0);
        }
    }

    @Override
    protected void failAfterDelay(int code, String message, long delay) {

        // Cancels a running prompt when isPieOrLater holds and the auth flags are inactive, or
        // when shouldCancelOn accepts the code. The cancel happens before the base class schedules
        // the failure.
        Boolean active = AuthFlags.getInstance().isActive();

        if (((DeviceRegistry.isPieOrLater() && !active) || shouldCancelOn(code)) && fingerprintAuth != null) {
            fingerprintAuth.cancelAuth(true);
        }

        super.failAfterDelay(code, message, delay);
    }

    @Override
    protected void onStatusChanged(int errorCode, boolean attempt) {
        if (attempt) {
            showMessageResource(R.string.fingerprint_verify_warning, false);
        }
    }

    public void setDelay(Delay delay) {
        this.delay = delay;
    }

    protected void handleResult(AuthResult result) {
        // Code 0 shows the success message. Any other code calls removeKey, which deletes the key
        // only during an initial registration, and then shows the error text.
        if(result.getCode() == 0) {
            showMessageResource(R.string.fingerprint_enroll_complete, false);
        }
        else {
            removeKey();
            showSnackbar(getErrorMessage(result.getCode()), false);
        }
    }

    protected FingerprintAuthenticator fingerprintAuth;

    /**
     * The resolved class needs a public no-arg constructor and must be a FingerprintDialog.
     * Otherwise the exception reaches authenticate's generic handler (code 2).
     */
    protected void setupAuthenticator(FingerprintAuthenticator fingerprintAuth) throws IllegalAccessException, java.lang.InstantiationException {
        ClassResolver resolver = AuthenticatorManager.getInstance().getClassResolver();
        if (resolver != null) {
            Class clazz = resolver.getFragmentClass(Authenticator.Factor.FINGERPRINT, Authenticator.Type.STANDARD, CUSTOM_FRAGMENT_KEY);
            if (clazz != null) {
                FingerprintDialog dialog = (FingerprintDialog) clazz.newInstance();
                fingerprintAuth.setDialog(dialog);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        Log.d("fingerfragment","onVisible(" + visible + ")");
        // Hiding cancels the prompt and clears isAuthenticated, so the next onCaptureStart or
        // onResume begins a fresh run.
        if (!visible) {
            if (fingerprintAuth != null) {
                Log.d("DAON", "Cancel fingerprint");
                fingerprintAuth.cancelAuth(true);
            }
            authVisible = false;
            isAuthenticated = false;
        } else {
            authVisible = true;
        }
    }

        protected void reportResult(boolean setAttempts, int code) {
            // setAttempts true means a terminal status that carries an error code; false means one
            // failed try. A failed try without sdk.locking increments globalAttempts. With
            // sdk.locking, no key alias and a failed try, the base class retries after the delay.
            // Every other case notifies the handler of a failed attempt.
            boolean supported = getBooleanExtension("sdk.locking", false);
            if(!setAttempts && !supported)
            {
                globalAttempts++;
            }
            getResult().putInt("info.attempts", failureCount);
            Bundle values = new Bundle();
            if(setAttempts) {
                values.putInt("errorCode", code);
            }

            values.putInt("attempt", failureCount);
            values.putInt("globalAttempt", globalAttempts);

            if (getKeyAlias() == null && !setAttempts && supported) {
                retryAttemptWithDelay(values, getDelay());
            } else {
                notifyVerificationAttemptFailed(getHandlerId(), values, 0);
            }
        }

        public boolean isSilentRegistration() {
            // Needs a key alias as well as either extension. Without an alias, a silent request
            // falls through to the normal prompt.
            return (getBooleanExtension("silent.registration", false) || getBooleanExtension("silent", false)) && getKeyAlias() != null;
        }

        public boolean isWeakAllowed() {
            return allowWeak;
        }

    @Override
    protected String getAttemptKey() {
        return "PREFS_DAON_FingerprintCounter";
    }

    protected String getErrorMessage(int errorCode) {

        // Returns null while detached, because getString requires an attached fragment. Code 1010
        // yields an empty string and any unlisted code yields the default message.
        if(getActivity() == null || !isAdded()) {
            return null;
        }

        int error = 0;

        switch (errorCode){
            case 1: {
                error = R.string.error_hw_unavailable;
                break;
            }
            case 5: {
                error = R.string.error_cancel;
                break;
            }
            case 7: {
                error = R.string.error_lockout;
                break;
            }
            case 10: {
                error = R.string.error_cancel;
                break;
            }
            case 9: {
                error = R.string.error_permanent_lockout;
                break;
            }
            case 3:
                error = R.string.error_timeout;
                break;
            case 1001:
                error = R.string.error_no_prints;
                break;

            case 1002:
                error = R.string.error_device_lock_disabled;
                break;

            case 1003:
                error = R.string.error_no_private_key;
                break;

            case 1004:
                error = R.string.error_no_challenge;
                break;

            case 1005:
                error = R.string.error_no_keys;
                break;

            case 1006:
                error = R.string.error_sign;
                break;

            case 1007:
                error = R.string.error_keys_invalidated;
                break;

            case 1008:
                error = R.string.error_user_not_authenticated;
                break;

            case 1009:
                error = R.string.error_permission_denied;
                break;

            case 1010:
                return "";

            default: {
                error = R.string.error_default;
            }
        }

        return getString(error);
    }

        protected void removeKey() {
            // Only a key created for an initial registration is deleted. Removal errors are logged
            // and not rethrown.
            if (initialRegistration) {
                try {
                    getKeyManager().removeKey(com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()));
                }
                catch (Exception e) {
                    Log.e("DAON", "Failed to remove " + com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()) + ".", e);
                }
            }
        }

        protected boolean shouldCancelOn(int errorCode) {
            boolean shouldCancel = false;
            // Consulted only when cancelFragmentOnAuthComplete is set. Codes outside the listed
            // three never cancel.
            if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
                switch (errorCode) {
                    case 7:
                    case 9:
                    case 2003:
                        shouldCancel = true;
                        break;
                }
            }
            return shouldCancel;
        }

        public void setAllowWeak(boolean allow) {
            allowWeak = allow;
        }

    @Override
    protected void onCaptureStart() {
        Log.d("fingerfragment", "start(). isAuthenticated: " + isAuthenticated);
        isAuthenticationComplete = false;
        // Starts a run only when none is active. ignorePause is set so that the first onPause
        // after this start does not end it.
        if (!isAuthenticated) {
            isAuthenticated = true;
            ignorePause = true;
            authenticate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daon_fingerprint, container, false);
    }

        @Override
        public void onPause() {
            Log.d("fingerfragment","onPause(). isAuthenticated: " + isAuthenticated + ", ignorePause: " + ignorePause + ", isAuthenticationComplete: "+ isAuthenticationComplete + ", isCancelledByParentActivity: " + isCapturing());
            super.onPause();

            // The first pause after a run starts only clears ignorePause. A later pause ends the
            // run. If cancelOnLoseFocus is set, the run is not complete and isCapturing is false,
            // the run is also failed as a cancel with code 5.
            if (isAuthenticated) {
                if (!ignorePause) {
                    isAuthenticated = false;
                    ignorePause = true;

                    if (getBooleanExtension("cancelOnLoseFocus", false) && !isAuthenticationComplete && !isCapturing()) {
                        Log.d("fingerfragment", "Cancel on pause");
                        handleResult(new AuthResult(5));
                        reportResult(true, 5);
                        failWithDelay(5, getErrorMessage(5), getDelay());
                        return;
                    }
                }
                ignorePause = false;
            }

        }

        @Override
        public void onResume() {
            Log.d("fingerfragment","onResume(). isAuthenticationComplete: " + isAuthenticationComplete + ", isAuthenticated: " + isAuthenticated + ", isManaged: " + isManaged() + ", isAuthVisible: " + authVisible +", isFragmentUIActive: " + isViewReady());
            super.onResume();

            // Restarts a run for a managed, visible, ready fragment whose previous run ended
            // without completing. The flags are set after authenticate returns.
            if (!isAuthenticationComplete && !isAuthenticated && isManaged() && isViewReady() && authVisible) {
                authenticate();
                ignorePause = true;
                isAuthenticated = true;
            }
        }

        @Override
        public void onStop() {
            Log.d("fingerfragment","onStop(). isAuthenticationComplete: " + isAuthenticationComplete + ", initialReg: " + initialRegistration);
            super.onStop();

            // A key made for an initial registration that never completed is deleted when the
            // fragment stops, so an unfinished registration leaves no key behind.
            if (initialRegistration && !isAuthenticationComplete) {
                try {
                    getKeyManager().removeKey(com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()));
                }
                catch (Exception e) {
                    Log.e("DAON", "Failed to remove " + com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator.getAuthKeyAlias(getContext()) + ".", e);
                }
            }
        }
}
