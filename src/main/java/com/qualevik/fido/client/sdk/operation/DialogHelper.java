/*
 * Discovery step for installed ASMs, run with status 2. It sends a GetInfo request to each ASM and
 * reads responseData.Authenticators from the JSON answer into AsmAuthenticatorInfo. It logs the
 * AAIDs with the ASM's position, then registers one AsmAuthenticatorManager for that ASM and each
 * of its authenticators. process and finished bracket the whole run with start and end log
 * entries.
 */
package com.qualevik.fido.client.sdk.operation;

import android.content.pm.ResolveInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.uaf.asm.AsmLogger;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;

/**
 * Asks each installed ASM for its authenticators (GetInfo) and registers an ASM manager for it.
 */
public class DialogHelper extends ExternalAppDiscovery {

    public DialogHelper(ResolveInfo[] asms) {
        super(asms, 2);
    }

    @Override
    protected void ask(ResolveInfo asm) {
        activity.sendUafAsmIntent(AsmRequest.Type.GetInfo, AsmRequestFactory.createGetInfoRequest(null).toIntent(), asm);
    }

    @Override
    protected void register(String answer, ResolveInfo asm, int index) {
        // A non-JSON answer or a missing responseData object throws a RuntimeException.
        // ExternalAppDiscovery.reportError swallows it for this ASM and goes on to ask the next
        // one.
        JsonObject data = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("responseData");
        AsmAuthenticatorInfo[] infos = new Gson().fromJson(data.get("Authenticators"), AsmAuthenticatorInfo[].class);
        AsmLogger.logAaidRetrievalUpdate(index, infos);
        AsmAuthenticatorManager manager = new AsmAuthenticatorManager(infos, asm);
        AuthenticatorRegistry.getInstance().addManager(manager);
        for (AsmAuthenticatorInfo info : infos) {
            add(manager, info.toAuthenticator());
        }
    }

    @Override
    public void process(com.qualevik.fido.client.sdk.uaf.UafActivity activity, ErrorHandler errorHandler) {
        // Logged before super.process, because super.process sends the first GetInfo request at
        // once.
        AsmLogger.logAaidRetrievalStart();
        super.process(activity, errorHandler);
    }

    @Override
    protected void finished() {
        // Runs once, after the last ASM has answered and before the error handler receives the
        // final status.
        AsmLogger.logAaidRetrievalEnd();
    }
}
