/*
 * Process-wide singleton that relays initialisation outcomes to one callback through an Android
 * Handler. setCallback must run before postComplete or postError, since posts made while no
 * handler exists are dropped. Message 0 signals completion and message 1 carries an Error whose
 * code and message are passed on to the callback.
 */
package com.qualevik.fido.client.sdk.init;

import android.os.Handler;
import android.os.Message;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;

public class InitialiseCallbackDispatcher {

    private static InitialiseCallbackDispatcher instance = new InitialiseCallbackDispatcher();

    /**
     * Null until setCallback runs; both post methods check it.
     */
    private Handler handler;

    public static InitialiseCallbackDispatcher getInstance() {
        return instance;
    }

    private InitialiseCallbackDispatcher() {
    }

    public void postError(Error e) {
        if (handler != null) {
            handler.obtainMessage(1, e).sendToTarget();
        }
    }

    public void setCallback(IUafInitialiseCallback callback) {
        // The Handler binds to the Looper of the thread calling setCallback, so callback methods
        // run on that thread; each call replaces the earlier handler and callback.
        handler = new Handler(new CallbackMessageHandler(callback));
    }

    public void postComplete() {
        if (handler != null) {
            handler.obtainMessage(0).sendToTarget();
        }
    }

    class CallbackMessageHandler implements Handler.Callback {

        IUafInitialiseCallback callback;

        public CallbackMessageHandler(IUafInitialiseCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean handleMessage(Message message) {
            boolean result = false;
            // Any other message code is left unhandled and reported as not consumed by returning
            // false.
            switch (message.what) {
                case 0:
                    callback.onUafInitialiseComplete();
                    result = true;
                    break;
                case 1:
                    callback.onUafInitialiseFailed(((Error)message.obj).getCode(), ((Error)message.obj).getMessage());
                    result = true;
                    break;
            }
            return result;
        }
    }
}
