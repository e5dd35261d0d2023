/*
 * Registration page: asks the SDK authenticator for its capture fragment, passing the registration
 * info given at construction with the inherited options and listener.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;

public class RegistrationPagedUIAuthenticator extends PagedUIAuthenticator {

    String registrationInfo;

    public RegistrationPagedUIAuthenticator(Authenticator metadata,
                                            com.qualevik.sdk.authenticator.Authenticator authen,
                                            Bundle options,
                                            com.qualevik.sdk.authenticator.Authenticator.AuthenticatorListener authenticatorListener,
                                            AuthenticatorGroup callback,
                                            String registrationInfo) {

        super(metadata, authen, options, authenticatorListener, callback);
        this.registrationInfo = registrationInfo;
    }

    @Override
    public Fragment getFragment() {
        // When the authenticator cannot start its capture screen, the exception becomes an
        // ErrorFragment, so the page still has a fragment to show and the exception does not
        // propagate to the caller.
        try {
            return authenticator.getCaptureFragment(registrationInfo, options, authenticatorListener);
        } catch (com.qualevik.sdk.authenticator.exception.FragmentInitializationException e) {
            return errorFragment(e);
        }
    }
}
