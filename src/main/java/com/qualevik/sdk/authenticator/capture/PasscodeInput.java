/*
 * Turns typed text into an InputText holder and takes an EditText to bind; InputText is a plain
 * mutable string holder.
 */
package com.qualevik.sdk.authenticator.capture;

import android.widget.EditText;

public interface PasscodeInput {
    InputText createInput(String text);
    void bindInput(EditText view);

    class InputText {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
