/*
 * Registers a passcode like its parent, validating input through PasscodeValidator.
 */
package com.qualevik.sdk.authenticator.capture;

public class RegisterPasscodeAltFragment extends RegisterPasscodeFragment {
    @Override
    protected void initListener() {
        setDelegate(new PasscodeValidator(this));
    }
}
