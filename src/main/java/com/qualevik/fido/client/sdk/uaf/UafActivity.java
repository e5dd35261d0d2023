/*
 * Base activity that sends UAF client and ASM requests to other apps through
 * startActivityForResult and routes their replies to a single subclass hook. A send method records
 * the pending operation in a field, points the intent at the resolved component and starts it with
 * request code 1 for a client request or 2 for an ASM request. onActivityResult dispatches on that
 * code to the matching handler, which checks the result code, extracts the reply and reports it
 * through onUafAppCommsComplete. Exceptions raised while handling are caught and reported as
 * errors with a null message. The field set by a send call must be in place before its result
 * arrives.
 */
package com.qualevik.fido.client.sdk.uaf;

import static com.qualevik.fido.client.sdk.core.Error.FIDO_UAF_CLIENT_NOT_FOUND;
import static com.qualevik.fido.client.sdk.core.Error.NO_ERROR;
import static com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.qualevik.resources.R;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.AsmResponse;
import com.qualevik.fido.client.sdk.operation.AsmAuthenticatorManager;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.operation.UafClientManager;
import com.qualevik.fido.client.sdk.uaf.asm.AsmErrorMapper;
import com.qualevik.fido.client.sdk.uaf.asm.AsmLogger;
import com.qualevik.fido.client.sdk.uaf.client.ClientOperation;
import com.qualevik.fido.client.sdk.uaf.client.ClientResponseParser;
import com.google.gson.Gson;

public abstract class UafActivity extends Activity {

    /**
     * Holds the type of the latest ASM request sent by sendUafAsmIntent. It is used only to label
     * the logged ASM result.
     */
    private AsmRequest.Type asmRequestType;
    /**
     * Holds the latest client operation sent. onUafClientActivityResult passes it to
     * ClientResponseParser so the reply is parsed against the request that produced it.
     */
    private ClientOperation clientRequest;
    Gson gson = new Gson();

    /**
     * Returns the raw JSON from the "message" extra after checking that it parses as an
     * AsmResponse whose status equals NO_ERROR's code. Any other statusCode is translated by
     * AsmErrorMapper and thrown as UafProcessingException, which onActivityResult turns into an
     * error callback. Callers get the JSON string, not the parsed object.
     */
    protected String getUafAsmResponse(Intent data) {
        SdkLogger.info("getUafAsmResponse called.");
        AsmLogger.logResult(data, asmRequestType);
        String asmResponseJson = data.getStringExtra("message");
        if (asmResponseJson == null) {
            throw new RuntimeException("UAF ASM response intent is missing the message extra");
        }

        AsmResponse asmResponse = null;
        try {
            asmResponse = gson.fromJson(asmResponseJson, AsmResponse.class);
        } catch(Exception ex) {
            throw new RuntimeException("Failed to parse ASM response.");
        }

        if (asmResponse.statusCode != NO_ERROR.getCode()) {
            throw new UafProcessingException(AsmErrorMapper.map(asmResponse.statusCode));
        }

        return asmResponseJson;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        try {

            super.onActivityResult(requestCode, resultCode, data);
            SdkLogger.info("********************************");
            SdkLogger.info("***** onActivityResult. requestCode = " + requestCode + ". resultCode = " + resultCode + " *********");
            SdkLogger.info("********************************");

            // Request codes other than 1 and 2 match no case, so they produce no callback at all.
            switch (requestCode) {
                case 1: // UAF client request
                    onUafClientActivityResult(requestCode, resultCode, data);
                    break;
                case 2: // UAF ASM request
                    onUafAsmActivityResult(requestCode, resultCode, data);
                    break;
            }

        } catch (UafProcessingException ufpe) {
            // SDK errors keep their own code and message, and the callback receives a null
            // uafMessage together with that error.
            SdkLogger.error("UAF Client Error. Code: " + ufpe.getError().getCode() + ", Message: " + ufpe.getError().getMessage());
            onUafAppCommsComplete(requestCode, null, ufpe.getError());
        } catch (Throwable e) {
            SdkLogger.error("UAF Client Activity Error: " + e.getMessage());
            // Any other throwable, including runtime failures in parsing or in the handlers, is
            // reported as UNEXPECTED_ERROR with its localized message.
            onUafAppCommsComplete(requestCode, null, new com.qualevik.fido.client.sdk.core.Error(UNEXPECTED_ERROR.getCode(), e.getLocalizedMessage()));
        }
    }

    /**
     * Empty hook for subclasses. Each handled result ends here, either with a message and NO_ERROR
     * or with a null message and an error. Calls from the handlers run inside onActivityResult's
     * try, so an exception thrown by an override on those paths is caught and reported through
     * this same hook.
     */
    protected void onUafAppCommsComplete(int requestCode, String uafMessage, com.qualevik.fido.client.sdk.core.Error uafResult) {

    }

    /**
     * RESULT_OK, and RESULT_CANCELED with an intent, both go on to parse the ASM reply. A cancel
     * without an intent, or any other result code, reports an error and returns early. For
     * example, resultCode 5 gives UNEXPECTED_ERROR whose message is the activity_result_error text
     * followed by "5".
     */
    protected void onUafAsmActivityResult(final int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            case RESULT_OK:
                SdkLogger.info("ASM RESULT_OK");
                break;

            case RESULT_CANCELED:
                SdkLogger.info("ASM RESULT_CANCELLED");
                if (data != null) {
                    SdkLogger.info("ASM Intent returned, process it.");
                } else {
                    SdkLogger.error("ASM No intent returned");
                    onUafAppCommsComplete(requestCode, null, new com.qualevik.fido.client.sdk.core.Error(UNEXPECTED_ERROR.getCode(), (String) getText(R.string.os_operation_cancelled)));
                    return;
                }
                break;
            default:
                SdkLogger.error("ASM Unexpected activity result code: " + resultCode);
                onUafAppCommsComplete(requestCode, null, new com.qualevik.fido.client.sdk.core.Error(UNEXPECTED_ERROR.getCode(), getText(R.string.activity_result_error) + Integer.toString(resultCode)));
                return;
        }

        // Reached only for OK or cancel-with-data. If getUafAsmResponse throws, the error goes
        // through onActivityResult's catch instead of this call.
        onUafAppCommsComplete(requestCode, getUafAsmResponse(data), NO_ERROR);
    }

    /**
     * Mirrors the ASM handler, but the reply is parsed by ClientResponseParser against the stored
     * clientRequest instead of being checked as an ASM status.
     */
    protected void onUafClientActivityResult(final int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            case RESULT_OK:
                SdkLogger.info("CLIENT RESULT_OK");
                break;
            case RESULT_CANCELED:
                SdkLogger.info("CLIENT RESULT_CANCELLED");
                if (data != null) {
                    SdkLogger.info("Client Intent returned, process it.");
                    ClientResponseParser.parseResult(data);
                } else {
                    SdkLogger.error("No intent returned");
                    onUafAppCommsComplete(requestCode, null, new com.qualevik.fido.client.sdk.core.Error(UNEXPECTED_ERROR.getCode(), (String) getText(R.string.os_operation_cancelled)));
                    return;
                }
                break;
            default:
                SdkLogger.error("Client Unexpected activity result code: " + resultCode);
                onUafAppCommsComplete(requestCode, null, new com.qualevik.fido.client.sdk.core.Error(UNEXPECTED_ERROR.getCode(), getText(R.string.activity_result_error) + Integer.toString(resultCode)));
                return;
        }
        // A failure thrown while parsing here reaches onActivityResult's catch and becomes an
        // error callback.
        String clientResponse = ClientResponseParser.parseResult(clientRequest, data);
        onUafAppCommsComplete(requestCode, clientResponse, NO_ERROR);
    }

    /**
     * Entry point for when the target is already resolved. It stores the request type before
     * starting so the result can be logged with it, and sets the component explicitly so the
     * intent goes to that ASM's activity.
     */
    public void sendUafAsmIntent(AsmRequest.Type requestType, Intent intent, ResolveInfo resolveInfo) {
        asmRequestType = requestType;
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name));
        // request code 2 identifies an ASM request in onActivityResult
        startActivityForResult(intent, 2);
    }

    /**
     * Looks the ASM up by AAID in the AuthenticatorRegistry. An unknown AAID throws
     * FIDO_UAF_CLIENT_NOT_FOUND straight to the caller, because this runs outside
     * onActivityResult's handler.
     */
    protected void sendUafAsmIntent(AsmRequest.Type requestType, Intent intent, String aaid) {

        AsmAuthenticatorManager manager =
                (AsmAuthenticatorManager) AuthenticatorRegistry.getInstance().getManager(aaid);

        if (manager == null) {
            throw new UafProcessingException(FIDO_UAF_CLIENT_NOT_FOUND);
        }

        sendUafAsmIntent(requestType, intent, manager.getResolveInfo());
    }

    /**
     * Follows the same pattern as sendUafAsmIntent for client requests: it stores the operation
     * for parsing the reply, targets the resolved activity explicitly and starts it with request
     * code 1.
     */
    public void sendUafClientIntent(ClientOperation clientRequest, Intent intent, ResolveInfo resolveInfo) {
        this.clientRequest = clientRequest;
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name));
        // request code 1 identifies a UAF client request in onActivityResult
        startActivityForResult(intent, 1);
    }

    /**
     * Variant keyed by AAID: it resolves the UafClientManager from the registry and throws
     * FIDO_UAF_CLIENT_NOT_FOUND to the caller when none is registered.
     */
    protected void sendUafClientIntent(ClientOperation clientRequest, Intent intent, String aaid) {

        UafClientManager operation =
                (UafClientManager) AuthenticatorRegistry.getInstance().getManager(aaid);

        if (operation == null) {
            throw new UafProcessingException(FIDO_UAF_CLIENT_NOT_FOUND);
        }

        sendUafClientIntent(clientRequest, intent, operation.getResolveInfo());
    }
}
