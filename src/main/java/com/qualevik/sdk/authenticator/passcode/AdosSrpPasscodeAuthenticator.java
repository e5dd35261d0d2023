/*
 * Passcode authenticator that adds a silent ADoS flow, run by a SilentSrpSession, next to the
 * inherited capture flow. When the options Bundle has silent set to true, authenticate clears
 * stored extension data, applies lock settings and, unless the lock check handles the request,
 * maps the ADoS mode string to an enrol or verify session mode. It hands verify-and-reenrol to an
 * activity instead, and without the silent flag it defers to the parent. The adosActive flag
 * records which flow was started last. cancel, completeCapture and onResult consult it to route
 * either to the session or to the parent.
 */
package com.qualevik.sdk.authenticator.passcode;

import static com.qualevik.sdk.authenticator.AuthenticatorKeys.ENROL_MODE;
import static com.qualevik.sdk.authenticator.AuthenticatorKeys.VERIFY_AND_REENROL_MODE;
import static com.qualevik.sdk.authenticator.AuthenticatorKeys.VERIFY_MODE;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.AuthenticatorErrorCodes;
import com.qualevik.sdk.authenticator.srp.SilentSrpSession;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.capture.PasscodeFallbackFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPasscodeAltFragment;
import com.qualevik.sdk.authenticator.capture.VerifyReenrolPasscodeFragment;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class AdosSrpPasscodeAuthenticator extends PasscodeAuthenticator {

    /**
     * The session of the last silent run. It is replaced on each silent authenticate and kept
     * afterwards, so later calls made while adosActive is set still reach it.
     */
    private SilentSrpSession session;
    /**
     * Set true when a silent session is started. Set false by a standard authenticate or by any
     * getCaptureFragment call.
     */
    private boolean adosActive;

    @Override
    protected Class<?> getDefaultFragmentClass() {
        return PasscodeFallbackFragment.class;
    }

    @Override
    protected Class<?> getDefaultReenrolFragmentClass() {
        return VerifyReenrolPasscodeFragment.class;
    }

    @Override
    protected Class<?> getDefaultActivityClass() {
        return RegisterPasscodeAltFragment.class;
    }

    @Override
    public String getId() {
        return "c2a5f125-9c4e-48ac-8b39-afe948c0e251";
    }

    @Override
    public String getName() {
        return "Acme ADoS SRP Passcode";
    }

    @Override
    public String getDescription() {
        return "Acme ADoS SRP Passcode Authenticator";
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVersion() {
        return "2.0.0.0";
    }

    @Override
    public void cancel() {

        // In silent mode a missing session makes cancel do nothing, and the parent's cancel is not
        // called either.
        if (adosActive) {
            if (session != null) {
                session.cancel();
            }
        } else {
            super.cancel();
        }
    }

    @Override
    public void authenticate(String userId, Bundle bundle, AuthenticatorListener listener) throws Exception {

        // A missing silent entry defaults to false, which sends the call to the standard parent
        // flow.
        if (isSilent(bundle)) {

            if (!isAvailable()) {
                throw new Exception("Not supported");
            }

            // Stored extension data is cleared at the start of every silent run, ahead of the lock
            // check and mode selection.
            StorageUtils.clearBundle(getContext(), "extensions");

            applyLockSettings(bundle);

            SilentSrpSession.Mode mode = null;
            String ados = getAdosMode(bundle);

            // The mode switch runs only when handleLockState returns false.
            if (!handleLockState(bundle, listener)) {
                // Switching on a String throws NullPointerException if getAdosMode returns null.
                // Any other unrecognized value is rejected by the default branch.
                switch (ados) {
                    case ENROL_MODE:
                        mode = SilentSrpSession.Mode.SILENT_ENROL;
                        break;
                    case VERIFY_MODE:
                        mode = SilentSrpSession.Mode.SILENT_VERIFY;
                        break;
                    case VERIFY_AND_REENROL_MODE:
                        // Verify-and-reenrol does not run silently. The listener is registered, a
                        // registration activity is started, and the method returns without
                        // creating a session or changing adosActive.
                        registerHandler(listener);
                        startActivityForRegistration(getVerifyAndReenrolClass(), userId, bundle, listener);
                        return;
                    default:
                        throw new Exception("Unrecognized ADoS mode: " + ados);
                }
            }

            adosActive = true;
            // Passes true here and calls startRegistration. The key-array overload passes false
            // and calls startAuthentication instead.
            session = new SilentSrpSession(this, getContext(), true, mode);
            session.startRegistration(userId, bundle, listener);

        } else {
            adosActive = false;
            super.authenticate(userId, bundle, listener);
        }

    }

    /**
     * Makes the same silent-or-standard choice and mode selection as the user-id overload. The
     * session is then given only the aliases found in their entry's user key store.
     */
    @Override
    public void authenticate(KeyEntry[] keys, Bundle bundle, AuthenticatorListener listener) throws Exception {

        if (isSilent(bundle)) {

            if (!isAvailable()) {
                throw new Exception("Not supported");
            }

            StorageUtils.clearBundle(getContext(), "extensions");

            applyLockSettings(bundle);

            SilentSrpSession.Mode mode = null;
            String ados = getAdosMode(bundle);

            if (!handleLockState(bundle, listener)) {
                switch (ados) {
                    case ENROL_MODE:
                        mode = SilentSrpSession.Mode.SILENT_ENROL;
                        break;
                    case VERIFY_MODE:
                        mode = SilentSrpSession.Mode.SILENT_VERIFY;
                        break;
                    case VERIFY_AND_REENROL_MODE:
                        registerHandler(listener);
                        startActivityForKeys(getVerifyAndReenrolClass(), keys, bundle, listener);
                        return;
                    default:
                        throw new Exception("Unrecognized ADoS mode: " + ados);
                }
            }

            // Only aliases that already exist in the key store of each entry's user are passed on.
            // Entries with no stored key are dropped. isKeyValid is the key store's existence
            // check; its removeKey deletes the key, which dropped and destroyed every entry.
            List<String> allKeys = new ArrayList<>();
            for (KeyEntry keyEntry : keys) {
                if (getKeyStore(keyEntry.getUserId()).isKeyValid(keyEntry.getKeyAlias())) {
                    allKeys.add(keyEntry.getKeyAlias());
                }
            }

            // When no alias is left, onError reports ERROR_NO_KEYS (2005) and no session is
            // created. For example, this happens for two entries whose keys were never created.
            if (allKeys.isEmpty()) {
                listener.onError(this, AuthenticatorErrorCodes.ERROR_NO_KEYS, "No keys");
                return;
            }

            // toArray with a zero-length array returns a new String array sized to the list, in
            // the original entry order.
            String[] keyAliases = allKeys.toArray(new String[0]);

            adosActive = true;
            session = new SilentSrpSession(this, getContext(), false, mode);
            session.startAuthentication(keyAliases, bundle, listener);
        } else {
            adosActive = false;
            super.authenticate(keys, bundle, listener);
        }

    }

    @Override
    public void completeCapture(boolean success, @Nullable Bundle bundle, CompletionCallback callback) {

        // Passes the caller's verdict to the silent session when one is active. If the session is
        // null the call is swallowed, and the callback is never invoked.
        if (adosActive) {
            if (session != null) {
                session.continueAfterCheck(success, bundle, callback);
            }
        } else {
            super.completeCapture(success, bundle, callback);
        }

    }

    private boolean isSilent(Bundle bundle) {
        return BundleUtils.getBoolean(bundle, "silent", false);
    }

    @Override
    public CaptureFragment getCaptureFragment(String userId, Bundle bundle, AuthenticatorListener listener) {
        // Leave silent mode; this request goes through the standard capture flow
        adosActive = false;
        return super.getCaptureFragment(userId, bundle, listener);
    }

    @Override
    public CaptureFragment getCaptureFragment(KeyEntry[] keys, Bundle bundle, AuthenticatorListener listener) {
        // Leave silent mode; this request goes through the standard capture flow
        adosActive = false;
        return super.getCaptureFragment(keys, bundle, listener);
    }

    @Override
    public void onResult(@Nullable Bundle bundle) {
        // In silent mode, result bundles go to the session's status handling. Otherwise they go to
        // the parent.
        if (adosActive) {
            if (session != null) {
                session.handleAuthStatus(bundle);
            }
        } else {
            super.onResult(bundle);
        }
    }

}
