/*
 * Sets up the SDK fingerprint prompt and reacts to its result. The public static hostActivity
 * picks the description. It is none when hostActivity is null, the registration text for
 * RegistrationActivity, and the authentication text for any other class. Every branch uses a new
 * FingerprintDialog.
 */
package com.telletro.boc.sotp.passcode;

import com.brilalix.com.R;
import com.qualevik.sdk.authenticator.capture.AuthResult;
import com.qualevik.sdk.authenticator.capture.FingerprintFragment;
import com.qualevik.sdk.fingerprint.FingerprintAuthenticator;
import com.qualevik.sdk.fingerprint.FingerprintDialog;
import com.telletro.boc.sotp.ui.RegistrationActivity;

public class FingerprintCapture
        extends FingerprintFragment {
    public static Class hostActivity;

    @Override
    protected void handleResult(AuthResult result) {
        // Any result code other than 0 calls the SDK's removeKey().
        if (result.getCode() != 0) {
            this.removeKey();
        }
    }

    @Override
    protected void setupAuthenticator(FingerprintAuthenticator authenticator) {
        if (hostActivity == null) {
            authenticator.setDialog(new FingerprintDialog());
        } else if (hostActivity == RegistrationActivity.class) {
            authenticator.setDialog(new FingerprintDialog());
            authenticator.setDescription(getString(R.string.fingerprint_description));
        } else {
            authenticator.setDialog(new FingerprintDialog());
            authenticator.setDescription(getString(R.string.fingerprint_auth_description));
        }
    }
}
