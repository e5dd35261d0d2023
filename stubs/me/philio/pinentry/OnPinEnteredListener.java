// A stand-in for the pin-entered listener that me.philio:pinentryview 1.0.6 (the only served
// version) does not have: a TextWatcher for PinEntryView.addTextChangedListener that reports the
// pin once the given number of digits has been entered.
package me.philio.pinentry;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class OnPinEnteredListener implements TextWatcher {

    private final int digits;

    public OnPinEnteredListener(int digits) {
        this.digits = digits;
    }

    public abstract void onPinEntered(String pin);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == digits) {
            onPinEntered(s.toString());
        }
    }
}
