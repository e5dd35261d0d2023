package com.qualevik.fido.client.sdk.operation;

import android.content.pm.ResolveInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.uaf.UafActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmLogger;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;

/**
 * Asks each installed ASM for its authenticators (GetInfo) and registers an ASM manager for it.
 */
public class DialogHelper implements UafResponseHandler {
    static final int STATUS = 2;

    private final ResolveInfo[] asms;
    private int index;
    private UafActivity activity;
    private ErrorHandler errorHandler;

    public DialogHelper(ResolveInfo[] asms) {
        this.asms = asms;
    }

    @Override
    public void process(UafActivity activity, ErrorHandler errorHandler) {
        this.activity = activity;
        this.errorHandler = errorHandler;
        this.index = 0;
        AsmLogger.logAaidRetrievalStart();
        requestInfo();
    }

    private void requestInfo() {
        activity.sendUafAsmIntent(AsmRequest.Type.GetInfo, AsmRequestFactory.createGetInfoRequest(null).toIntent(), asms[index]);
    }

    @Override
    public void reportError(String reason, Error error) {
        try {
            if (error != null && error.getCode() == Error.NO_ERROR.getCode() && reason != null) {
                JsonObject data = JsonParser.parseString(reason).getAsJsonObject().getAsJsonObject("responseData");
                AsmAuthenticatorInfo[] infos = new Gson().fromJson(data.get("Authenticators"), AsmAuthenticatorInfo[].class);
                AsmLogger.logAaidRetrievalUpdate(index, infos);
                AsmAuthenticatorManager manager = new AsmAuthenticatorManager(infos, asms[index]);
                com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry.getInstance().addManager(manager);
                for (AsmAuthenticatorInfo info : infos) {
                    RegisteredAuthenticator<BaseAuthenticator> entry =
                            new RegisteredAuthenticator<>(manager, new BaseAuthenticator(info.toAuthenticator()));
                    manager.registerAuthenticator(entry);
                    AuthenticatorRegistry.getInstance().register(entry);
                }
            }
            index++;
            if (index < asms.length) {
                AsmLogger.logAaidRetrievalContinue(index);
                requestInfo();
            } else {
                AsmLogger.logAaidRetrievalEnd();
                errorHandler.onError(STATUS, error == null || error.getCode() == 0 ? null : error.getMessage(), null);
            }
        } catch (RuntimeException e) {
            errorHandler.onError(STATUS, e.getMessage(), e);
        }
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
