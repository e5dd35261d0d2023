/*
 * Captures a numeric passcode from a single text field. createContentView inflates the layout,
 * wires the Enter key to submitPasscode and hands the field to the delegate. submitPasscode
 * disables the field, asks tryMatchPasscode for a verdict and, on failure, shows a message and
 * re-enables and clears the field. onCaptureStart focuses the field and opens the keyboard, and
 * the keyboard is hidden again when the fragment stops being visible.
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

public class PinFragment extends PasscodeFragment {

    private EditText passcodeField;

    protected ViewGroup createPasscodeView(LayoutInflater inflater, @Nullable  ViewGroup container,
                                                            @Nullable Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.daon_authenticate_passcode, container, false);

        // The null check only guards against a missing layout; passcodeField is then used without
        // a check, so the layout must contain R.id.pin.
        if (layout != null) {

            passcodeField = layout.findViewById(R.id.pin);
            // Only the key release submits, so one Enter press submits once; returning false
            // leaves the event to the field's default handling.
            passcodeField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        submitPasscode();
                    }
                    return false;
                }
            });

            // The delegate gets the same field the key listener watches.
            getDelegate().bindInput(passcodeField);
        }

        return layout;
    }

    /**
     * After the inherited message the field is re-enabled, cleared and focused so the user can try
     * again.
     */
    @Override
    protected void showFailureMessage(int failCode, String message) {
        super.showFailureMessage(failCode, message);

        if (passcodeField != null) {
            passcodeField.setEnabled(true);
            passcodeField.setText("");
            passcodeField.requestFocus();
        }
    }

    @Override
    protected void onStatusChanged(int status, boolean isEnroll) {
        if (isEnroll) {
            showMessageResource(R.string.passcode_verify_warning, false);
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // The keyboard is hidden only on becoming invisible; becoming visible does nothing here.
        if (passcodeField!=null && !visible) {
            KeyboardUtils.hideKeyboard(getActivity(), passcodeField);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createPasscodeView(inflater, container, savedInstanceState);
    }

    protected void resetInput() {
        if (passcodeField != null) {
            passcodeField.setEnabled(true);
            passcodeField.setText("");
        }
    }

    protected void submitPasscode() {
        if (passcodeField != null) {
            // disable to prevent repeat taps, re-enabled if pwd is not valid
            passcodeField.setEnabled(false);
            String value = passcodeField.getText().toString();

            // EMPTY_PASSCODE has no break, so an empty entry shows the empty snackbar and then the
            // verify-failed message and reset. Any result handled by default leaves the field
            // disabled.
            switch (tryMatchPasscode(value)) {
                case EMPTY_PASSCODE:
                    showSnackbar(getString(R.string.passcode_empty), false);
                case NO_MATCH:
                case MATCH_FAILED:
                    showMessageResource(R.string.passcode_verify_failed, false);
                    resetInput();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCaptureStart() {
        if (passcodeField != null) {
            passcodeField.requestFocus();
            // Unmanaged screens open the keyboard after 100 ms through a Handler on the current
            // thread's looper; managed screens open it at once.
            if (!isManaged()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard(getActivity(), passcodeField);
                    }
                }, 100);
            }

            else {
                KeyboardUtils.showKeyboard(getActivity(), passcodeField);
            }
        }
    }
}
