/*
 * Static helpers around UAF protocol messages. validateUafMessage turns a JSON array string into
 * typed request or response objects after checking each header, getMostPreferredMessageIndex then
 * picks one of them by protocol version, and processOneShotMessage checks the field limits of the
 * picked request. The remaining helpers build the base64url final challenge from the app's facet
 * id, encode and decode key ids, and check that chosen authenticator sets are ones the policy
 * offers. Every refusal is a UafProcessingException carrying an Error constant.
 */
package com.qualevik.fido.client.sdk.uaf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.model.Version;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for UAF protocol messages (FIDO UAF Protocol, section 3): parsing and checks, the final
 * challenge, key id and base64url encodings, and the facet id of this app.
 */
public class UafMessageUtils {

    public enum OpDirection { Request, Response }

    /**
     * Shared instance, used by createFinalChallenge when the caller passes no Gson.
     */
    private static final Gson GSON = new Gson();

    private UafMessageUtils() {
    }

    public static UafProtocolMessageBase[] validateUafMessage(String message, OpDirection direction, Operation operation) {
        return validateUafMessage(message, direction, operation, false);
    }

    /**
     * Parses a UAF message array. Every message must carry a header whose op matches the given
     * operation (when one is given) and the direction; with checkVersion, messages of a protocol
     * version this client does not support are refused.
     */
    public static UafProtocolMessageBase[] validateUafMessage(String message, OpDirection direction, Operation operation,
                                                              boolean checkVersion) {
        JsonArray array;
        try {
            // Bad JSON, or a root that is not an array, both end as PROTOCOL_ERROR; an empty array
            // is refused as well.
            JsonElement root = JsonParser.parseString(message);
            array = root.getAsJsonArray();
        } catch (RuntimeException e) {
            SdkLogger.error("UAF message is not a JSON array: " + e.getMessage());
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        if (array.size() == 0) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        // With no operation given, the first message's op sets it and every later message must
        // match: ops Reg then Auth fail on the second message.
        Operation op = operation;
        for (JsonElement element : array) {
            JsonObject header = element.isJsonObject() ? element.getAsJsonObject().getAsJsonObject("header") : null;
            if (header == null || !header.has("op") || !header.has("upv")) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            Operation messageOp;
            try {
                // The op text must equal an Operation constant name exactly, so a name in other
                // letter case is refused.
                messageOp = Operation.valueOf(header.get("op").getAsString());
            } catch (RuntimeException e) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            if (op == null) {
                op = messageOp;
            } else if (op != messageOp) {
                SdkLogger.error("Unexpected UAF operation: " + messageOp);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
        }
        // Every element is parsed into one class, and the array is created with that runtime type
        // so callers can cast it to, say, RegistrationRequest[].
        Class<? extends UafProtocolMessageBase> type = messageType(op, direction);
        UafProtocolMessageBase[] messages = (UafProtocolMessageBase[]) Array.newInstance(type, array.size());
        for (int i = 0; i < array.size(); i++) {
            try {
                messages[i] = GSON.fromJson(array.get(i), type);
            } catch (RuntimeException e) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            // With checkVersion, the first message of an unsupported version aborts the whole call
            // with UNSUPPORTED_VERSION.
            if (checkVersion && !isSupported(messages[i].header.upv)) {
                SdkLogger.error("Unsupported UAF version: " + messages[i].header.upv);
                throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
            }
        }
        return messages;
    }

    private static Class<? extends UafProtocolMessageBase> messageType(Operation op, OpDirection direction) {
        switch (op) {
            case Reg:
                return direction == OpDirection.Request ? RegistrationRequest.class : RegistrationResponse.class;
            case Auth:
                return direction == OpDirection.Request ? AuthenticationRequest.class : AuthenticationResponse.class;
            // Any operation other than Reg and Auth maps to DeregistrationRequest, for either
            // direction.
            default:
                return DeregistrationRequest.class;
        }
    }

    private static boolean isSupported(Version version) {
        // A message without a version is never supported. Without a configured list only major
        // version 1 passes, e.g. 1.1 does and 2.0 does not; with a list the version must compare
        // equal to one entry.
        if (version == null) {
            return false;
        }
        Version[] supported = SdkContext.getInstance().getSupportedVersions();
        if (supported == null) {
            return version.major == 1;
        }
        for (Version v : supported) {
            if (v.compareTo(version) == 0) {
                return true;
            }
        }
        return false;
    }

    /** The message of the highest protocol version this client supports. */
    public static int getMostPreferredMessageIndex(UafProtocolMessageBase[] messages) {
        int best = -1;
        for (int i = 0; i < messages.length; i++) {
            Version v = messages[i].header == null ? null : messages[i].header.upv;
            // The strict greater-than keeps the earliest of equal versions: for 1.0, 1.1, 1.1, all
            // supported, index 1 wins. Messages with no header or an unsupported version are
            // passed over, and if none is left UNSUPPORTED_VERSION is thrown.
            if (isSupported(v) && (best < 0 || v.compareTo(messages[best].header.upv) > 0)) {
                best = i;
            }
        }
        if (best < 0) {
            throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
        }
        return best;
    }

    /**
     * Field limits of a single request message (UAF Protocol 3.1 and 3.4.1). The challenge is not
     * required: requests the SDK builds on the device (offline OTP) carry none.
     */
    public static void processOneShotMessage(RegistrationRequest request) {
        checkHeader(request);
        // A null username fails, as does one of 129 characters or more.
        if (request.username == null || request.username.length() > 128 || request.policy == null) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }

    public static void processOneShotMessage(AuthenticationRequest request) {
        checkHeader(request);
        if (request.policy == null) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }

    private static void checkHeader(UafProtocolMessageBase message) {
        // A null appID or serverData passes; a present appID may have up to 512 characters and a
        // present serverData 1 to 1536, so an empty serverData is refused.
        if (message.header.appID != null && message.header.appID.length() > 512) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        if (message.header.serverData != null && (message.header.serverData.isEmpty() || message.header.serverData.length() > 1536)) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }

    /** base64url of the FinalChallengeParams JSON (appID, challenge, facetID, channelBinding). */
    public static String createFinalChallenge(String appId, String challenge, Gson gson) {
        // The map is serialized as one JSON object, with channelBinding as an empty object {}, and
        // its UTF-8 bytes are base64url-encoded without padding.
        Map<String, Object> params = new HashMap<>();
        params.put("appID", appId);
        params.put("challenge", challenge);
        params.put("facetID", getFacetId(SdkContext.getInstance().getContext()));
        params.put("channelBinding", new HashMap<String, String>());
        return encodeBase64URLSafeString((gson == null ? GSON : gson).toJson(params).getBytes(StandardCharsets.UTF_8));
    }

    /** android:apk-key-hash:&lt;base64 SHA-1 of the signing certificate&gt;, as FIDO AppID and Facet defines. */
    public static String getFacetId(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0) {
                // Only the first signing certificate is hashed, and the hash uses the standard
                // base64 alphabet without padding rather than base64url, so the 20-byte SHA-1
                // gives 27 characters.
                byte[] hash = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
                return "android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
            }
        } catch (Exception e) {
            SdkLogger.error("Facet ID: " + e.getMessage());
        }
        // When the signatures are missing or any step throws, the id falls back to the package
        // name after the same prefix.
        return "android:apk-key-hash:" + context.getPackageName();
    }

    public static String uafEncodeKeyId(byte[] keyId) {
        return encodeBase64URLSafeString(keyId);
    }

    public static String uafEncodeKeyId(String keyId) {
        // Encodes the key id's UTF-8 bytes; uafDecodeKeyId reverses it, e.g. "abc" to "YWJj" and
        // back. Byte key ids that are not valid UTF-8 do not come back unchanged through
        // uafDecodeKeyId.
        return encodeBase64URLSafeString(keyId.getBytes(StandardCharsets.UTF_8));
    }

    public static String uafDecodeKeyId(String encodedKeyId) {
        return new String(decodeBase64URL(encodedKeyId), StandardCharsets.UTF_8);
    }

    public static byte[] decodeBase64URL(String data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String encodeBase64URLSafeString(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String encodeBase64URLSafeStringWithPadding(byte[] data) {
        // Keeps the padding: one byte gives four characters ending in "==", where
        // encodeBase64URLSafeString gives two.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Each chosen set must be one of the allowed sets (same AAIDs in the same order). */
    public static void validateAuthenticatorSets(Authenticator[][] chosen, Authenticator[][] allowed) {
        // A null or empty choice is refused with NO_SUITABLE_AUTHENTICATOR; otherwise each set is
        // checked in turn, and the first that fits no allowed set throws.
        if (chosen == null || chosen.length == 0) {
            throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
        }
        for (Authenticator[] set : chosen) {
            validateAuthenticatorSet(set, allowed);
        }
    }

    public static void validateAuthenticatorSet(Authenticator[] chosen, Authenticator[][] allowed) {
        // A null chosen set or a null allowed list always fails.
        if (chosen != null && allowed != null) {
            for (Authenticator[] set : allowed) {
                if (sameAaids(chosen, set)) {
                    return;
                }
            }
        }
        SdkLogger.error("Chosen authenticator set is not one the policy allows.");
        throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
    }

    private static boolean sameAaids(Authenticator[] a, Authenticator[] b) {
        if (b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            // Order matters, so chosen A,B does not match allowed B,A; a null entry on either
            // side, or a null AAID on the allowed side, never matches.
            if (a[i] == null || b[i] == null || !String.valueOf(a[i].getAaid()).equals(b[i].getAaid())) {
                return false;
            }
        }
        return true;
    }
}
