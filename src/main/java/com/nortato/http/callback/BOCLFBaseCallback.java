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

    protected boolean isOtherError;
    private boolean certMatchFailDialog;
    private boolean certNonExistDialog;
    private boolean nonConnectNetDialog;

    public BOCLFBaseCallback(Context context, JsonToObject<T> jsonToObject) {
        super(context, jsonToObject);
    }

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
        } else if (e instanceof UnknownHostException || !BOCLFNetUtil.activeNetworkIsAvailable(context)) {
            onNonConnectNet(e);
        } else {
            isOtherError = true;
        }
    }

    public void onNonConnectNet(Exception e) {
        if (nonConnectNetDialog) {
            showPrompt(LangString.network_prompt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onNonConnectNetAfterDialog();
                }
            });
        }
    }

    public void onNonConnectNetAfterDialog() {
    }

    public void onCertMatchFail(Exception e) {
        if (certMatchFailDialog) {
            showPrompt(LangString.certs_failed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCertMatchFailAfterClickDialog();
                }
            });
        }
    }

    public void onCertMatchFailAfterClickDialog() {
    }

    public void onCertNonExist() {
        if (certNonExistDialog) {
            showPrompt(LangString.certs_failed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCertNonExistAfterClickDialog();
                }
            });
        }
    }

    public void onCertNonExistAfterClickDialog() {
    }

    private void showPrompt(String message, DialogInterface.OnClickListener listener) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            BOCLFDialogUtils.getInstance().showWithOneBtn(context, null, message, LangString.common_affirm, listener);
        }
    }
}
