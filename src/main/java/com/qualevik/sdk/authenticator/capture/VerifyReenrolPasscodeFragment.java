/*
 * Shows three passcode fields (current, new, confirmation) and submits a passcode change when
 * Enter is released on the confirmation field. createContentView binds each field to the delegate,
 * and initListener installs that delegate as a PasscodeValidator. submit uses the same delegate to
 * validate only the new passcode. A valid, matching pair starts tryVerifyPasscode with the current
 * and new values. A validation or mismatch failure clears just the new-passcode fields, while a
 * failure reported through showFailureMessage clears all three.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.support.KeyboardUtils;

public class VerifyReenrolPasscodeFragment extends PasscodeFragment {

    private EditText verifyPinField;
    private EditText reenrolPinField;
    private EditText confirmPinField;

    protected void submit() {
        String verifyPin;
        String reenrolPin;
        String confirmPin;
        String resultMessage;

        // The fields are null until createContentView has inflated the layout, so an early submit
        // does nothing.
        if (verifyPinField == null || reenrolPinField == null || confirmPinField == null) {
            return;
        }
        // Fields are disabled while the values are checked; the clear methods re-enable the fields
        // they reset.
        verifyPinField.setEnabled(false);
        reenrolPinField.setEnabled(false);
        confirmPinField.setEnabled(false);

        verifyPin = verifyPinField.getText().toString();
        reenrolPin = reenrolPinField.getText().toString();
        confirmPin = confirmPinField.getText().toString();

        // Only the new passcode goes through the validator; the current passcode is passed on
        // unchecked. A non-null result is a failure message.
        PasscodeInput.InputText result = getDelegate().createInput(reenrolPin);
        if (result != null) {
            resultMessage = result.getText();
        }
        else if (!reenrolPin.equals(confirmPin)) {
            resultMessage = getString(R.string.passcode_mismatch);
        }
        else {
            showMessageResource(R.string.passcode_enroll, false);
            tryVerifyPasscode(verifyPin, reenrolPin);
            return;
        }

        // The current passcode entry is kept; only the new and confirmation fields are cleared,
        // and focus moves to the new one.
        showSnackbar(resultMessage, false);
        clearNewPasscodeFields();
    }

    @Override
    protected void showFailureMessage(int code, String message) {
        super.showFailureMessage(code, message);
        // After the base class shows the failure, all three fields are emptied and re-enabled, and
        // focus returns to the current-passcode field.
        clearFields();
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // Only hiding is handled: the keyboard is dismissed when the fragment becomes invisible,
        // and becoming visible does nothing here.
        if (verifyPinField != null) {
            if (!visible) {
                KeyboardUtils.hideKeyboard(getActivity(), verifyPinField);
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.daon_verify_and_reenrol_passcode, parent, false);
        if (root != null) {
            verifyPinField = root.findViewById(R.id.verifyPin);
            reenrolPinField = root.findViewById(R.id.reenrolPin);
            confirmPinField = root.findViewById(R.id.confirm);

            confirmPinField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    // Only the key-up of Enter submits, so one press calls submit once; returning
                    // false leaves the event to other handlers.
                    if (i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        submit();
                    }
                    return false;
                }
            });

            getDelegate().bindInput(verifyPinField);
            getDelegate().bindInput(reenrolPinField);
            getDelegate().bindInput(confirmPinField);
        }
        return root;
    }

    protected void clearFields() {
        if (verifyPinField != null && reenrolPinField != null && confirmPinField != null) {
            verifyPinField.setEnabled(true);
            verifyPinField.setText("");
            reenrolPinField.setEnabled(true);
            reenrolPinField.setText("");
            confirmPinField.setEnabled(true);
            confirmPinField.setText("");

            verifyPinField.requestFocus();
        }
    }

    /**
     * Clears and re-enables the new passcode fields so they can be entered again.
     */
    protected void clearNewPasscodeFields() {
        if (reenrolPinField != null && confirmPinField != null) {
            reenrolPinField.setEnabled(true);
            reenrolPinField.setText("");
            confirmPinField.setEnabled(true);
            confirmPinField.setText("");

            reenrolPinField.requestFocus();
        }
    }

    @Override
    /**
     * Set the delegate to one that validates the passcode input.
     */
    protected void initListener() {
        this.setDelegate(new PasscodeValidator(this));
    }

    @Override
    protected void onCaptureStart() {
        // An unmanaged fragment shows the keyboard 100 ms after requesting focus, via a Handler on
        // the calling thread's looper; a managed one shows it at once.
        if (verifyPinField != null) {
            verifyPinField.requestFocus();
            if (!isManaged()) {
                // Show the keyboard after a short delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard(getActivity(), verifyPinField);
                    }
                }, 100);
            }
            else {
                KeyboardUtils.showKeyboard(getActivity(), verifyPinField);
            }
        }
    }
}
