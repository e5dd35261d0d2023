/*
 * Builds a screen where the user enters transaction data and a PIN. When confirm is tapped, it
 * checks the PIN through the base PinFragment's tryMatchPasscode. Static fields link it to the
 * rest of the app. resourceSuffix, txnWarning and smsSwitchEnabled must be set before onCreateView
 * reads them, while txnData, forgetPasscodeClicked and switchSmsClicked are written here and
 * exposed as public statics. onCreateView inflates and wires every view and fills the transaction
 * field from other classes. The confirm click copies the PinEntryView text into pinField and calls
 * submitPasscode, which calls resetInput after a failed attempt.
 */
package com.telletro.boc.sotp.passcode;

import static com.telletro.boc.authapp.util.StringUtil.isBlank;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.brilalix.com.R;
import com.qualevik.sdk.authenticator.capture.PasscodeFragment;
import com.qualevik.sdk.authenticator.capture.PinFragment;
import com.qualevik.sdk.authenticator.support.KeyboardUtils;
import com.telletro.boc.sotp.task.DefaultCreateTransactionResponsePostExecute;
import com.telletro.boc.sotp.task.OfflineAuthenticationTask;
import com.telletro.boc.sotp.ui.OfflineAuthenticationActivity;

import me.philio.pinentry.OnPinEnteredListener;
import me.philio.pinentry.PinEntryView;

public class PasscodeCapture extends PinFragment {

    private TextView titleView;
    private TextView forgetPasscodeView;
    private TextView switchSmsView;

    private TextView mismatchView;

    private TextView enterSpecDataView;


    private TextView txnLabel;
    private EditText txnDataField;
    private EditText pinField;
    private LinearLayout pinContainer;
    private Button confirmButton;
    private boolean pinMatched = false;
    private TextView hintView;

    private PinEntryView pinEntryView;

    /**
     * These are static, so every instance shares them. Each time a view is built, onCreateView
     * sets txnData to null and both click flags to false.
     */
    public static boolean forgetPasscodeClicked;
    public static boolean switchSmsClicked;
    public static String txnData;
    public static String resourceSuffix;
    public static String txnWarning;
    public static boolean smsSwitchEnabled;

    public static String getTxnData() {
        return txnData;
    }

    public static boolean isSmsSwitchEnabled() {
        return smsSwitchEnabled;
    }

    public static String getResourceSuffix() {
        return resourceSuffix;
    }

    public static String getTxnWarning() {
        return txnWarning;
    }

    /**
     * Disabling also dims the button to half opacity; enabling restores full opacity.
     */
    private void setButtonEnabled(Button confirmButton, boolean confirmBtn) {
        confirmButton.setEnabled(confirmBtn);
        confirmButton.setAlpha(confirmBtn ? 1.0f : 0.5f);
    }

    /**
     * Only assigns the static txnData. onCreateView sets txnData back to null, so a value stored
     * here before the view is built does not survive.
     */
    public static void enrollWithPasscode(String txnData) {
        PasscodeCapture.txnData = txnData;
    }

    public static void setSmsSwitchEnabled(boolean smsSwitchEnabled) {
        PasscodeCapture.smsSwitchEnabled = smsSwitchEnabled;
    }

    /**
     * Only assigns resourceSuffix, which isPasscodeMatch appends when choosing the title string.
     */
    public static void storePasscodeHash(String resourceSuffix) {
        PasscodeCapture.resourceSuffix = resourceSuffix;
    }

    /**
     * Only assigns txnWarning. onCreateView shows it in red under the transaction hint unless it
     * is blank or the word "null".
     */
    public static void matchPasscode(String txnWarning) {
        PasscodeCapture.txnWarning = txnWarning;
    }

    // Looks up the string resource for the given prefix and suffix, falling back to suffix "01".
    private int isPasscodeMatch(String resString) {
        // Example: prefix "auth_enter_pin_" with suffix "02" tries auth_enter_pin_02 first. A
        // blank suffix or a missing name falls to auth_enter_pin_01. If neither name exists the
        // method returns 0, because getIdentifier returns 0 for unknown names.
        int id = 0;
        if (!isBlank(getResourceSuffix())) {
            id = getResources().
                    getIdentifier(resString + getResourceSuffix(), "string", getContext().getPackageName());
        }
        if (id == 0) {
            id = getResources().
                    getIdentifier(resString + "01", "string", getContext().getPackageName());
        }
        return id;
    }

    @Override
    protected void onStatusChanged(int resourceId, boolean isError) {
        // Every status, error or not, is shown through the base showMessage.
        showMessage(resourceId);
    }

    @Override
    protected void onVisibilityChanged(boolean isErrorMessage) {
        // Only non-error messages hide the keyboard, so it stays open after an error for another
        // try.
        if (!isErrorMessage)
            KeyboardUtils.hideKeyboard(this.getActivity(), this.pinField);
    }

    @Override
    protected void resetInput() {
        // Re-enables the field that submitPasscode() disables during a check, and clears it for the next
        // attempt.
        pinField.setEnabled(true);
        pinField.setText("");
        pinContainer.clearFocus();
    }

    @Override
    protected void showMessageResource(int messageResource, boolean isError) {
    }

    @Override
    protected void submitPasscode() {
        // Each attempt first copies the typed transaction data into the static txnData, then locks
        // pinField while it checks. An empty PIN shows auth_pin_empty and a failed match shows
        // auth_pin_mismatch_1. Both clear pinField and the PinEntryView for another try. Any
        // exception is printed and swallowed.
        try {
            txnData = txnDataField.getText().toString();

            this.pinField.setEnabled(false);
            String passcodeConfirmation = this.pinField.getText().toString();
            String txnData = this.txnDataField.getText().toString();
            if (passcodeConfirmation.length() == 0) {
                mismatchView.setText(this.getResources().getString(R.string.auth_pin_empty));
                resetInput();
                pinEntryView.clearText();

            } else if (tryMatchPasscode(passcodeConfirmation) == PasscodeFragment.MatchResult.MATCH) {
                pinMatched = true;
                return;
            } else {
                mismatchView.setText(this.getResources().getString(R.string.auth_pin_mismatch_1));
                resetInput();
                pinEntryView.clearText();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void retryCapture(int errStringId) {
        showMessage(errStringId);
    }

    @Override
    public void onCaptureStart() {
        pinField.requestFocus();


        // When the fragment is not managed, the keyboard request is posted 100 ms later on a new
        // Handler; when it is managed, the keyboard is shown at once.
        if (!isManaged()) {
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    KeyboardUtils.showKeyboard(PasscodeCapture.this.getActivity(), PasscodeCapture.this.pinField);
                }
            }, 100L);
        } else {
            KeyboardUtils.showKeyboard(this.getActivity(), this.pinField);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.daon_authenticate_passcode, container, false);
        // Clears state left from an earlier view. txnData is rebuilt further down from the
        // transaction sources, and both click flags start false.
        this.txnData = null;
        forgetPasscodeClicked = false;
        switchSmsClicked = false;
        this.pinField = (EditText) view.findViewById(com.belnoro.sdk.R.id.pin);

        // The raw input type set first stays unless the "type" extension reads ALPHANUMERIC. That
        // extension defaults to NUMERIC, and "length.max" defaults to 8 characters.
        this.pinField.setRawInputType(8194);
        int maxLength = this.getIntExtension("length.max", 8);
        this.pinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if ("ALPHANUMERIC".equals(this.getStringExtension("type", "NUMERIC"))) {
            this.pinField.setRawInputType(524289);
        }
        this.txnDataField = (EditText) view.findViewById(R.id.txnData);

        // Transaction data is capped at 8 characters, and the watcher further down needs at least
        // 4 before confirm is enabled.
        txnDataField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        mismatchView = ((TextView) view.findViewById(R.id.mismatch_1));
        enterSpecDataView = ((TextView) view.findViewById(R.id.enter_spec_data));


        pinEntryView = ((PinEntryView) view.findViewById(R.id.pin_entry_border));

        // When the listener built with 6 reports a completed PIN, only the soft keyboard is
        // hidden; submission still waits for the confirm button.
        pinEntryView.addTextChangedListener(new OnPinEnteredListener(6) {

            @Override
            public void onPinEntered(String str) {


                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(pinEntryView.getWindowToken(), 0);
            }


        });


        txnLabel = (TextView) view.findViewById(R.id.txn);
        // The hint defaults to enter_txn_tip_01. A txnWarning that is non-blank and not "null" in
        // any letter case switches it to enter_txn_tip_02, followed by the warning in red on a new
        // line. For example, " NULL " trims to "null" and is ignored.
        String hintText = "<font color=\"black\">" + getResources().getString(R.string.enter_txn_tip_01) + "</font> ";
        if (!(txnWarning == null ||
                txnWarning.trim().length() <= 0 ||
                txnWarning.trim().equalsIgnoreCase("null"))) {
            hintText = "<font color=\"black\">" + getResources().getString(R.string.enter_txn_tip_02) + "</font> " + "<br/><font color=\"#B51A25\">" + txnWarning + "</font>";

        }
        this.txnLabel.setText(Html.fromHtml(hintText));


        this.titleView = ((TextView) view.findViewById(com.belnoro.sdk.R.id.title));
        this.forgetPasscodeView = ((TextView) view.findViewById(R.id.forget_passcode));
        this.switchSmsView = ((TextView) view.findViewById(R.id.switch_sms_otp_auth));
        // At least auth_enter_pin_01 must exist, since a 0 id from isPasscodeMatch makes getString
        // throw Resources.NotFoundException.
        if (this.titleView != null) {
            this.titleView.setText(getResources().getString(isPasscodeMatch("auth_enter_pin_")));
        }

        // Transaction data from DefaultCreateTransactionResponsePostExecute is shown and locked
        // here. The block further down may refill the field from another source.
        if (!isBlank(DefaultCreateTransactionResponsePostExecute.getmTxnData())) {
            this.txnDataField.setText(DefaultCreateTransactionResponsePostExecute.getmTxnData());
            this.txnDataField.setEnabled(false);
        } else {
            this.txnDataField.setEnabled(true);
        }


        Toolbar toolbar = view.findViewById(R.id.toolbar);
        TextView toolbarTitle = view.findViewById(R.id.toolbar_title);

        boolean isPreAuth = false;
        // Pre-auth mode holds when either class's usageCode equals "S", ignoring case. A blank
        // code on one side does not block a match on the other.
        if ((!isBlank(DefaultCreateTransactionResponsePostExecute.usageCode) && DefaultCreateTransactionResponsePostExecute.usageCode.equalsIgnoreCase("S"))
                || (!isBlank(OfflineAuthenticationTask.usageCode) && OfflineAuthenticationTask.usageCode.equalsIgnoreCase("S"))) {

            isPreAuth = true;
        }

        // Pre-auth sets the space below toolbar_bottom to zero height and hides linearLayout.
        // Otherwise linearLayout is shown under the other title.
        if (isPreAuth) {
            toolbarTitle.setText(getResources().getString(R.string.pre_auth_title_2));

            Space space = view.findViewById(R.id.space);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)space.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar_bottom);
            layoutParams.height = 0;
            space.setLayoutParams(layoutParams);


            LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
            linearLayout.setVisibility(View.GONE);
        } else {

            toolbarTitle.setText(getResources().getString(R.string.pre_auth_title_1));

            LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
            linearLayout.setVisibility(View.VISIBLE);
        }



        toolbar.setNavigationIcon(R.mipmap.ic_navigate_before_red_24dp);

        // The navigation icon sends a back press to the activity, the same exit the forget and SMS
        // links use.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Tapping the toolbar, linearLayout, the PIN container or the root layout hides the soft
        // keyboard for the PinEntryView's window.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(pinEntryView.getWindowToken(), 0);
            }
        });
        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(pinEntryView.getWindowToken(), 0);
            }
        });


        pinContainer = view.findViewById(R.id.linearLayout1);

        pinContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(pinEntryView.getWindowToken(), 0);
            }
        });

        RelativeLayout relativeLayout = view.findViewById(R.id.authRelativeLayout);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(pinEntryView.getWindowToken(), 0);
            }
        });

        // Sources are tried in this order: OfflineAuthenticationActivity, then
        // DefaultCreateTransactionResponsePostExecute, then OfflineAuthenticationTask. The first
        // non-blank one wins. If all are blank, txnData stays null from the reset above and the
        // field keeps its earlier state.
        if (!isBlank(OfflineAuthenticationActivity.getmTxnData())) {
            txnData = OfflineAuthenticationActivity.getmTxnData();
        } else if (!isBlank(DefaultCreateTransactionResponsePostExecute.getmTxnData())) {
            txnData = DefaultCreateTransactionResponsePostExecute.getmTxnData();
        } else if (!isBlank(OfflineAuthenticationTask.getTxnData())) {
            txnData = OfflineAuthenticationTask.getTxnData();
        }

        // A found value fills and locks the field. That also keeps the confirm button out of the
        // length check below.
        if (txnData != null && txnData.length() > 0) {
            this.txnDataField.setText(txnData);
            this.txnDataField.setEnabled(false);
        }


        confirmButton = (Button) view.findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a match, clicks do nothing; the PinEntryView text is copied into pinField
                // because submitPasscode() reads pinField.
                if (!pinMatched) {
                    PasscodeCapture.this.pinField.setText(pinEntryView.getText());
                    PasscodeCapture.this.submitPasscode();
                }
            }
        });

        // Only an editable transaction field gates confirm: the button starts disabled and turns
        // on at 4 or more characters. For example, "123" keeps it off and "1234" turns it on. A
        // locked, prefilled field leaves confirm enabled.
        if (this.txnDataField.isEnabled()) {
            setButtonEnabled(confirmButton, false);
            this.txnDataField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void afterTextChanged(Editable editable) {
                    setButtonEnabled(confirmButton, editable.length() >= 4);

                }
            });
        }

        // The static flag stays true until the next onCreateView resets it, so it can still be
        // read after the back navigation.
        this.forgetPasscodeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PasscodeCapture.forgetPasscodeClicked = true;
                PasscodeCapture.this.getActivity().onBackPressed();
            }
        });
        // The SMS switch link is hidden unless setSmsSwitchEnabled(true) was called before the
        // view was built. When shown, a tap sets switchSmsClicked and goes back.
        if (!isSmsSwitchEnabled()) {
            this.switchSmsView.setVisibility(View.GONE);
        } else {
            this.switchSmsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PasscodeCapture.switchSmsClicked = true;
                    PasscodeCapture.this.getActivity().onBackPressed();
                }
            });
        }

        // Copies the activity window's current attributes and clears only FLAG_FULLSCREEN, so
        // every other window setting is kept when they are applied back.
        final WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
        attrs.copyFrom(this.getActivity().getWindow().getAttributes());
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.getActivity().getWindow().setAttributes(attrs);
        return view;
    }
}
