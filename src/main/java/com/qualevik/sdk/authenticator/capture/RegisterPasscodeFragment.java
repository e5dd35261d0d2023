/*
 * Lets the user register a passcode by typing it twice. The pin and confirm fields get their input
 * rules from the delegate. submit runs the delegate's checks on the pin before comparing the two
 * entries, and a match starts enrollment. Any rejection shows a snackbar and resets both fields,
 * and failures reported later through showFailureMessage clear them too.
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

public class RegisterPasscodeFragment extends PasscodeFragment {

    private EditText pinField;
    private EditText confirmField;

    protected ViewGroup inflateView(LayoutInflater inflater, @Nullable ViewGroup root, @Nullable Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(R.layout.daon_register_passcode, root, false);
        if (root != null) {
            pinField = (EditText) root.findViewById(R.id.pin);
            confirmField = (EditText) root.findViewById(R.id.confirm);
            // Releasing Enter on the confirm field submits. Returning false lets the key event
            // continue to other handlers.
            confirmField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        submit();
                    }
                    return false;
                }
            });

            // Both fields get the same maximum length and keyboard type from the delegate.
            getDelegate().bindInput(pinField);
            getDelegate().bindInput(confirmField);
        }
        return root;
    }

    @Override
    protected void showFailureMessage(int errorCode, String message) {
        super.showFailureMessage(errorCode, message);
        clearFields();
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        if(pinField != null && !visible) {
            KeyboardUtils.hideKeyboard(getActivity(), pinField);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup root, @Nullable Bundle savedInstanceState) {
        return inflateView(inflater, root, savedInstanceState);
    }

    protected void clearFields() {
        if(pinField != null && confirmField != null) {
            pinField.setEnabled(true);
            pinField.setText("");
            confirmField.setEnabled(true);
            confirmField.setText("");
            pinField.requestFocus();
        }
    }

    protected void submit() {
        if(pinField != null && confirmField != null) {
            // The fields are disabled while the entry is judged. They stay disabled during
            // enrollment and are re-enabled only by clearFields.
            pinField.setEnabled(false);
            confirmField.setEnabled(false);
            String pass = pinField.getText().toString();

            PasscodeInput.InputText result = getDelegate().createInput(pass);

            String message = null;

            // A non-null result is the delegate's rejection message, so the confirm field is
            // compared only once the pin passes. A too-short pin is therefore reported even when
            // both entries match.
            if (result != null) {
                message = result.getText();
            } else {
                String pass2 = confirmField.getText().toString();
                if (pass.equals(pass2)) {
                    showMessageResource(R.string.passcode_enroll, false);
                    tryEnrollPasscode(pass);
                    return;
                } else {
                    message = getString(R.string.passcode_mismatch);
                }
            }
            showSnackbar(message, false);
            clearFields();
        }
    }

    @Override
    protected void onCaptureStart() {
        if(pinField != null) {
            pinField.requestFocus();

            // When unmanaged, the keyboard is shown 100 ms later through a new Handler; a managed
            // fragment shows it at once.
            if(!isManaged()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard(getActivity(), pinField);
                    }
                }, 100);
            }
            else {
                KeyboardUtils.showKeyboard(getActivity(), pinField);
            }
        }
    }
}
