/*
 * PIN capture that installs a PasscodeValidator as its input delegate.
 */
package com.qualevik.sdk.authenticator.capture;

public class PasscodeFallbackFragment extends PinFragment {

    @Override
    protected void initListener() {
        setDelegate(new PasscodeValidator(this));
    }
}
