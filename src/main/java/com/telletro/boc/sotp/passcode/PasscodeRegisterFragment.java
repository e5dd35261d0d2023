/*
 * Runs passcode registration: the user types a PIN twice into two PIN entry views, and the confirm
 * button copies both into the EditText fields that submit() reads. submit() checks that the
 * passcode is not empty, that both entries match, that it is not in the weak-code list and that it
 * is six characters long. It then stores a salted scrypt hash through enrollWithPasscode() and
 * hands over to runAuthentication(). onCreateView() must run first, since it assigns every view
 * field, the weak-code list and the tips URL that the other methods use.
 */
package com.telletro.boc.sotp.passcode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.brilalix.com.R;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.capture.RegisterPasscodeFragment;
import com.qualevik.sdk.authenticator.support.KeyboardUtils;
import com.qualevik.sdk.authenticator.support.PasscodeWeakChecker;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.lambdaworks.crypto.SCrypt;
import com.telletro.boc.sotp.ui.RegistrationActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import me.philio.pinentry.OnPinEnteredListener;
import me.philio.pinentry.PinEntryView;

public class PasscodeRegisterFragment extends RegisterPasscodeFragment {

    /**
     * Holds the first passcode that submit() validates; it is filled from pinEntry only when the
     * confirm button is tapped, so typing in the PIN view alone does not change it.
     */
    private EditText passcodeInput;
    private EditText confirmInput;
    private TextView errorMessage;
    private Button confirmButton;
    private Button cancelButton;
    private TextView titleView;
    private TextView infoView;
    private TextView info2View;
    private TextView info3View;
    private LinearLayout registerLayout;
    /**
     * Set in onCreateView from RegistrationActivity and loaded into the tips dialog's WebView by
     * showTips().
     */
    private String pcdUrl;

    /**
     * Weak-code list handed to PasscodeWeakChecker; it comes from the "weakcodes" extension or,
     * when that is empty, from the authenticator's storage.
     */
    private String weakCodes;

    private PinEntryView pinEntry;
    private PinEntryView pinEntryConfirm;
    private TextView pinHeader;

    /**
     * Set only when a six-character passcode passes every check, so later taps on the confirm
     * button are ignored while enrolment and authentication run.
     */
    private boolean submitting = false;

    /**
     * Shows a dialog with a WebView for the tips page, dimmed behind at 0.7 and closable only
     * through its close button.
     */
    public void showTips() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.tlk_pre_auth_tips);
        WebView webView = dialog.findViewById(R.id.tips);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(pcdUrl);

        ImageView closeDialog = dialog.findViewById(R.id.closeBtn);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.7f); // adjust dimming level (0.0 for no dim, 1.0 for full dim)
        dialog.show();

        // The window is resized after show(): full width and 80% of the screen height, so a 2000
        // px tall display gives a 1600 px tall dialog.
        DisplayMetrics metrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = (int) (metrics.heightPixels * 0.8f);
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    protected void onVisibilityChanged(boolean changeVisibility) {
        // When the fragment is being hidden, the soft keyboard attached to the passcode field is
        // closed as well.
        if (!changeVisibility) {
            KeyboardUtils.hideKeyboard(getActivity(), passcodeInput);
        }
    }

    @Override
    protected void clearFields() {
        // Re-enables the inputs that submit() disables and empties them, so the user can try again
        // after a rejected passcode.
        passcodeInput.setEnabled(true);
        passcodeInput.setText("");
        confirmInput.setEnabled(true);
        confirmInput.setText("");
        registerLayout.clearFocus();
    }

    @Override
    protected void submit() {
        // Disables both inputs while the passcode is checked; on every path except a successful
        // hand-off, clearFields() at the end enables them again.
        passcodeInput.setEnabled(false);
        confirmInput.setEnabled(false);

        String passcode = passcodeInput.getText().toString();
        String confirmPasscode = confirmInput.getText().toString();

        // The checks run in a fixed order: empty, mismatch, weak, then length. For example,
        // "12345" entered twice that is not in the weak list reaches the final else branch and
        // shows the length error.
        if (passcode.length() == 0) {
            errorMessage.setText(getResources().getString(R.string.reg_error_passcode_is_empty));
            pinEntry.clearText();
            pinEntryConfirm.clearText();
        } else if (!passcode.equals(confirmPasscode)) {
            errorMessage.setText(getResources().getString(R.string.reg_error_passcode_not_match));

            pinEntry.clearText();
            pinEntryConfirm.clearText();
        } else if (PasscodeWeakChecker.isWeak(weakCodes, passcode)) {
            errorMessage.setText(getResources().getString(R.string.reg_error_passcode_is_too_weak));

            pinEntry.clearText();
            pinEntryConfirm.clearText();
        } else if (passcode.length() == 6) {
            try {
                submitting = true;
                enrollWithPasscode(passcode);
                runAuthentication(getEnrollCompleteMessageId(), getEnrollFailedMessageId());
                // Returning here skips clearFields(), so the inputs stay disabled and keep their
                // text while authentication runs.
                return;
            } catch (Exception e) {
                // Reports failure code 2002 with the exception message after 500 ms, then falls
                // through to clearFields().
                failAfterDelay(2002, e.getMessage(), 500L);
            }
        } else {
            errorMessage.setText(getResources().getString(R.string.reg_error_passcode_length_not_match));

            pinEntry.clearText();
            pinEntryConfirm.clearText();
        }

        clearFields();
    }


    /**
     * Draws a 64-byte random salt, derives a 32-byte scrypt key (N=64, r=4, p=1) from the passcode
     * bytes, and stores salt plus key (96 bytes) as Base64. With Base64.DEFAULT this gives 128
     * characters plus a line break.
     */
    protected void enrollWithPasscode(String passcode) throws SecurityFactoryException, IOException, GeneralSecurityException {
        int SALT_HASH_SIZE = 64;
        byte[] salt = new byte[SALT_HASH_SIZE];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(salt);

        int N = 64;
        int r = 4;
        int p = 1;
        int dkLen = 32;
        byte[] hashBytes = SCrypt.scrypt(passcode.getBytes(), salt, N, r, p, dkLen);

        // stored value is the salt followed by the scrypt hash
        byte[] valueBytes = new byte[SALT_HASH_SIZE + dkLen];
        System.arraycopy(salt, 0, valueBytes, 0, SALT_HASH_SIZE);
        System.arraycopy(hashBytes, 0, valueBytes, SALT_HASH_SIZE, dkLen);

        // The value is kept in the storage opened for the current authenticator id, under a fixed
        // key.
        StorageUtils.openStorageFor(getContext(), getAuthenticatorId()).put("daon.passcode2", Base64.encodeToString(valueBytes, Base64.DEFAULT));
    }



    @Override
    protected void onCaptureStart() {

        // When the fragment is not managed, the keyboard is shown after a 100 ms delay posted on
        // the main thread; otherwise it is shown at once.
        if (!isManaged()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    KeyboardUtils.showKeyboard(getActivity(), passcodeInput);
                }
            }, 100);
        } else {
            KeyboardUtils.showKeyboard(getActivity(), passcodeInput);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.daon_register_passcode, container, false);

        passcodeInput = (EditText) view.findViewById(com.belnoro.sdk.R.id.pin);
        confirmInput = (EditText) view.findViewById(R.id.confirm);
        // The Enter key on the confirm field triggers submit() only on key-up, so a single press
        // submits once. Returning false lets the event continue to other handlers.
        confirmInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        submit();

                    }
                }

                return false;
            }
        });


        // Numeric keyboard by default; the "type" extension set to ALPHANUMERIC replaces this with
        // a text keyboard without suggestions.
        passcodeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        confirmInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Both fields share one length filter, whose limit comes from the "length.max" extension
        // and defaults to 8.
        int maxLength = getIntExtension("length.max", 8);
        InputFilter inputFilters[] = new InputFilter[1];
        inputFilters[0] = new InputFilter.LengthFilter(maxLength);
        passcodeInput.setFilters(inputFilters);
        confirmInput.setFilters(inputFilters);

        String type = getStringExtension("type", "NUMERIC");
        if ("ALPHANUMERIC".equals(type)) {
            passcodeInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            confirmInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // A non-empty "weakcodes" extension is saved to storage, and an empty one is replaced by
        // the stored list, so a later run without the extension reuses the last list. Any failure
        // is only printed, leaving weakCodes at whatever it last held.
        try {
            weakCodes = getStringExtension("weakcodes", "");
            if (weakCodes.length() == 0) {
                weakCodes = StorageUtils.openStorageFor(getContext(), getAuthenticatorId()).getString("weak.codes");
            } else {
                StorageUtils.openStorageFor(getContext(), getAuthenticatorId()).put("weak.codes", weakCodes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.reg_title));

        registerLayout = view.findViewById(R.id.reglinearlayout);
        // Taps on the background layouts, the PIN header and the toolbar all close the soft
        // keyboard using the confirm PIN view's window token.
        registerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inm.hideSoftInputFromWindow(pinEntryConfirm.getWindowToken(), 0);

            }
        });

        RelativeLayout regRelativeLayout = (RelativeLayout) view.findViewById(R.id.regRelativeLayout);
        regRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inm.hideSoftInputFromWindow(pinEntryConfirm.getWindowToken(), 0);

            }
        });

        pinEntry = view.findViewById(R.id.pin_entry);
        pinEntryConfirm = view.findViewById(R.id.pin_entry_confirm);

        pinHeader = view.findViewById(R.id.pin_header);

        titleView = view.findViewById(com.belnoro.sdk.R.id.title);
        infoView = view.findViewById(com.belnoro.sdk.R.id.info);
        info2View = view.findViewById(R.id.info2);
        info3View = view.findViewById(R.id.info3);

        pinHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inm.hideSoftInputFromWindow(pinEntryConfirm.getWindowToken(), 0);

            }
        });

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inm.hideSoftInputFromWindow(pinEntryConfirm.getWindowToken(), 0);

            }
        });
        toolbar.setNavigationIcon(R.mipmap.ic_navigate_before_red_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }

        });

        // After six characters in the first PIN view, focus moves to the confirm view; after six
        // there, the keyboard is closed.
        pinEntry.addTextChangedListener(new OnPinEnteredListener(6) {
            @Override
            public void onPinEntered(String str) {
                pinEntryConfirm.requestFocus();
            }
        });

        pinEntryConfirm.addTextChangedListener(new OnPinEnteredListener(6) {
            @Override
            public void onPinEntered(String str) {
                InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inm.hideSoftInputFromWindow(pinEntryConfirm.getWindowToken(), 0);
            }
        });

        pcdUrl = RegistrationActivity.getPcdUrl();

        info3View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTips();
            }
        });


        errorMessage = view.findViewById(R.id.regerrormsg);
        confirmButton = view.findViewById(R.id.confirmBtn);
        // Copies both PIN views into the EditText fields and calls submit(), unless a submission
        // is already under way.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!submitting) {
                    passcodeInput.setText(pinEntry.getText());
                    confirmInput.setText(pinEntryConfirm.getText());
                    submit();
                }
            }

        });

        cancelButton = view.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Clears the fullscreen flag on the host activity's window, so the status bar shows while
        // this screen is up.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getActivity().getWindow().getAttributes());
        lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getActivity().getWindow().setAttributes(lp);

        // Starts with both fields enabled and empty.
        clearFields();

        return view;
    }

}
