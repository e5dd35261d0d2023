/*
 * Adds error sorting to BaseCallback's JSON parsing: onError sends SSL handshake and
 * unverified-peer errors to onCertMatchFail, an unknown host or no active network to
 * onNonConnectNet, and anything else only sets isOtherError. Those two hooks and onCertNonExist
 * all go through prompt, which shows a one-button dialog only when the matching setShowDialog flag
 * is on and mContext is an Activity that is not finishing. The ...After hooks run only when that
 * button is clicked, so with the dialog off they never run. A subclass that overrides a hook
 * without calling super loses its dialog.
 */
package com.nortato.http.callback;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.nortato.string.LangString;
import com.nortato.utils.BOCLFDialogUtils;
import com.nortato.utils.BOCLFNetUtil;

import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Request;

/**
 * BaseCallback for the launch-flow checks run on demand. A certificate or network failure goes to its
 * own hook; where setShowDialog asked for it, a prompt is shown and the ...AfterDialog hook runs when
 * the user closes it.
 */
public abstract class BOCLFBaseCallback<T> extends BaseCallback<T> {

    /**
     * Reset on every onError; true only when the failure matched neither the certificate case nor
     * the network case, so overriders read it after calling super.onError.
     */
    protected boolean isOtherError;
    /**
     * All three flags stay false until setShowDialog, so by default no dialog is shown.
     */
    private boolean certMatchFailDialog;
    private boolean certNonExistDialog;
    private boolean nonConnectNetDialog;

    public BOCLFBaseCallback(Context context, JsonToObject<T> jsonToObject) {
        super(context, jsonToObject);
    }

    /**
     * The order is certificate mismatch, missing certificate, then no network.
     */
    public void setShowDialog(boolean certMatchFailDialog, boolean certNonExistDialog, boolean nonConnectNetDialog) {
        this.certMatchFailDialog = certMatchFailDialog;
        this.certNonExistDialog = certNonExistDialog;
        this.nonConnectNetDialog = nonConnectNetDialog;
    }

    @Override
    public void onError(Request request, Exception e) {
        isOtherError = false;
        if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {
            onCertMatchFail(e);
        } else if (e instanceof UnknownHostException || !BOCLFNetUtil.activeNetworkIsAvailable(mContext)) {
            onNonConnectNet(e);
        } else {
            isOtherError = true;
        }
    }

    public void onNonConnectNet(Exception e) {
        prompt(nonConnectNetDialog, LangString.network_prompt, new Runnable() {
            @Override
            public void run() {
                onNonConnectNetAfterDialog();
            }
        });
    }

    public void onNonConnectNetAfterDialog() {
    }

    public void onCertMatchFail(Exception e) {
        prompt(certMatchFailDialog, LangString.certs_failed, new Runnable() {
            @Override
            public void run() {
                onCertMatchFailAfterClickDialog();
            }
        });
    }

    public void onCertMatchFailAfterClickDialog() {
    }

    /**
     * onError never calls this; it runs only when called directly, and it shows the same
     * certs_failed text as a certificate mismatch.
     */
    public void onCertNonExist() {
        prompt(certNonExistDialog, LangString.certs_failed, new Runnable() {
            @Override
            public void run() {
                onCertNonExistAfterClickDialog();
            }
        });
    }

    public void onCertNonExistAfterClickDialog() {
    }

    /** Where asked for, shows the message on the activity and runs after when the user closes it. */
    private void prompt(boolean wanted, String message, final Runnable after) {
        // The isFinishing check keeps a dialog off an activity that is closing; the dialog has no
        // title and its one button uses common_affirm.
        if (wanted && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            BOCLFDialogUtils.getInstance().showWithOneBtn(mContext, null, message, LangString.common_affirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            after.run();
                        }
                    });
        }
    }
}
