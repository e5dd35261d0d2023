/*
 * Process-wide singleton that forwards SDK errors as Handler messages with what 1 and text
 * messages with what 0. While no handler is held, both notify methods do nothing.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Handler;
import android.os.Message;

public class AuthNotifier {

    private static AuthNotifier instance = new AuthNotifier();
    private Handler handler;

    private AuthNotifier() {
    }

    public static AuthNotifier getInstance() {
        return instance;
    }

    public void notifyError(com.qualevik.fido.client.sdk.core.Error err) {
        if (handler != null) {
            Message msg = handler.obtainMessage(1, err);
            msg.sendToTarget();
        }
    }

    public void notifyMessage(String string) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0, string);
            msg.sendToTarget();
        }
    }
}
