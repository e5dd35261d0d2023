/*
 * Wraps an AsmRequest and converts it into the FIDO operation intent an ASM app receives, with the
 * request serialized to JSON in the "message" extra that UafActivity later reads back.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import android.content.Intent;

import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.google.gson.Gson;

public class AsmOperation {

    private AsmRequest request;

    public AsmOperation(AsmRequest request){
        this.request = request;
    }

    public AsmRequest getRequest(){
        return request;
    }

    public Intent toIntent(){
        Intent intent = new Intent();
        intent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_asm+json");
        Gson gson = new Gson();
        // With a null request, the intent carries only the action and the type, with no message
        // extra.
        if (request != null) {
            String asmRequestJson = gson.toJson(request);
            intent.putExtra("message", asmRequestJson);
        }
        return intent;
    }
}
