package com.qualevik.fido.client.sdk.uaf.client;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Version;

/**
 * Intents of the FIDO UAF client API (FIDO UAF Application API, Android intents): a UAF_OPERATION
 * request carrying a UAFMessage, and the UAF_OPERATION_RESULT with its errorCode and message.
 */
public class ClientResponseParser {
    public static final String ACTION = "org.fidoalliance.intent.FIDO_OPERATION";
    public static final String TYPE = "application/fido.uaf_client+json";

    private static boolean clientMode;
    private static Version lastVersion;

    private ClientResponseParser() {
    }

    public static Intent createIntent(ClientOperation operation, String uafProtocolMessage) {
        Intent intent = new Intent(ACTION);
        intent.setType(TYPE);
        if (operation == ClientOperation.Discover) {
            intent.putExtra("UAFIntentType", "DISCOVER");
            return intent;
        }
        intent.putExtra("UAFIntentType", "UAF_OPERATION");
        JsonObject message = new JsonObject();
        message.addProperty("uafProtocolMessage", uafProtocolMessage);
        intent.putExtra("message", message.toString());
        intent.putExtra("channelBindings", "{}");
        return intent;
    }

    /** Reads the result's error code; a client error becomes the matching SDK error. */
    public static synchronized void parseResult(Intent data) {
        clientMode = true;
        short errorCode = data.getShortExtra("errorCode", (short) 0);
        if (errorCode != 0) {
            throw new UafProcessingException(new Error(errorCode, "UAF client error " + errorCode));
        }
    }

    /** The UAF protocol message the client returned for the operation. */
    public static synchronized String parseResult(ClientOperation operation, Intent data) {
        parseResult(data);
        if (operation == ClientOperation.Discover) {
            return data.getStringExtra("discoveryData");
        }
        String message = data.getStringExtra("message");
        if (message == null) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        String uafMessage;
        try {
            uafMessage = JsonParser.parseString(message).getAsJsonObject().get("uafProtocolMessage").getAsString();
            JsonObject header = JsonParser.parseString(uafMessage).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("header");
            JsonObject upv = header.getAsJsonObject("upv");
            lastVersion = new Version(upv.get("major").getAsInt(), upv.get("minor").getAsInt());
        } catch (RuntimeException e) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        return uafMessage;
    }

    /** Whether the last answer came from a UAF client rather than an ASM. */
    public static synchronized boolean isClientMode() {
        return clientMode;
    }

    /** Whether the last client's protocol version is one this SDK supports. */
    public static synchronized boolean isVersionSupported() {
        Version[] supported = SdkContext.getInstance().getSupportedVersions();
        if (lastVersion == null || supported == null) {
            return true;
        }
        for (Version v : supported) {
            if (v.compareTo(lastVersion) == 0) {
                return true;
            }
        }
        return false;
    }

    /** "1.0" to version 1.0. */
    public static Version parseUpv(String version) {
        String[] parts = version.split("\\.");
        return new Version(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }
}
