/*
 * Supplies passcode rules for a capture fragment. The constructor reads the lengths, input type
 * and weak codes once from the fragment's extensions, using the public defaults as fallbacks.
 * createInput judges a typed passcode against the minimum length and the weak codes. bindInput
 * applies the maximum length and the keyboard type to an edit field, so the field enforces the
 * maximum rather than createInput.
 */
package com.qualevik.sdk.authenticator.capture;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.PasscodeWeakChecker;

public class DefaultPasscodeRules extends CaptureFragmentHolder {

    /**
     * Fallbacks read only by the constructor, so changing them after construction does not alter
     * the rules in use.
     */
    public int defaultMinLength = 4;
    public int defaultMaxLength = 8;
    public String defaultType = "NUMERIC";
    public String defaultWeakCodes = "";

    private int minLength;
    private int maxLength;
    private String type;
    private String weakCodes;

    public DefaultPasscodeRules(CaptureFragment fragment) {
        super(fragment);
        minLength = getFragment().getIntExtension("length.min", defaultMinLength);
        maxLength = getFragment().getIntExtension("length.max", defaultMaxLength);
        type = getFragment().getStringExtension("type", defaultType);

        try {
            weakCodes = getFragment().getStringExtension("weakcodes",
                    defaultWeakCodes);
            // An empty extension falls back to the codes saved earlier for this authenticator,
            // while a non-empty value overwrites the saved one. Any failure here is swallowed,
            // leaving weakCodes with whatever value it held when the exception occurred.
            if(weakCodes.length() == 0) {
                weakCodes = StorageUtils
                        .openStorageFor(getFragment().getContext(), getFragment().getAuthenticatorId()).getString("weak.codes");
            }
            else {
                StorageUtils
                        .openStorageFor(getFragment().getContext(), getFragment().getAuthenticatorId()).put("weak.codes", weakCodes);
            }
        } catch(Exception e) {
            // Ignore
        }
    }

    @Override
    public PasscodeInput.InputText createInput(String pass) {
        // Returns null when the passcode is acceptable, otherwise an InputText carrying the
        // message to show. The checks run in order, so with minLength 4 an empty entry gets only
        // the empty message and "123" only the too-short message.
        PasscodeInput.InputText result = null;

        if(pass.length() == 0) {
            result = new PasscodeInput.InputText();
            result.setText(getFragment().getString(R.string.passcode_empty));
        } else if(pass.length() < minLength) {
            result = new PasscodeInput.InputText();
            result.setText(getFragment().getString(R.string.passcode_too_short));
        } else if(PasscodeWeakChecker.isWeak(weakCodes, pass)) {
            result = new PasscodeInput.InputText();
            result.setText(getFragment().getString(R.string.passcode_too_weak));
        }
        return result;
    }

    @Override
    public void bindInput(EditText view) {
        // The numeric keyboard is set first and replaced only for the ALPHANUMERIC type. The
        // single length filter replaces any filters already on the view.
        view.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        view.setFilters(filterArray);
        if("ALPHANUMERIC".equals(type)) {
            view.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getType() {
        return type;
    }

    public String getWeakCodes() {
        return weakCodes;
    }
}
