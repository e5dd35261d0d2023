/*
 * Both notifyUafResult overloads run the same process step and differ only in how they report. One
 * passes the callback a code and message, the other passes the Error; a null callback gets no
 * report. process checks that the SDK is initialised, then parses the message as a UAF response.
 * If it is a registration that was not accepted, process decodes each assertion to get its AAID
 * and key ID and asks KeyDeleter to remove that key. A UafProcessingException keeps its own Error;
 * any other exception is logged and becomes UNEXPECTED_ERROR.
 */
package com.qualevik.fido.client.sdk.notification;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.NotifyResultCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.dereg.KeyDeleter;
import com.qualevik.fido.client.sdk.dereg.KeyDeletionPolicy;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.tlv.ByteReader;
import com.qualevik.fido.client.sdk.tlv.ParsedAssertion;
import com.qualevik.fido.client.sdk.tlv.SignAssertionParser;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

/**
 * The server's verdict (UAF status code) on a response: when the server did not accept a
 * registration (any code but 1200 OK), the keys that response registered are deleted again, as
 * UAF requires of a client whose registration the server rejected.
 */
public class UafResultNotifierImpl implements UafResultNotifier, IUafClientOperation {
    /**
     * Only this exact value counts as accepted; every other status code on a Reg response leads to
     * key deletion.
     */
    static final short OK = 1200;

    @Override
    public void notifyUafResult(String uafMessage, short statusCode, INotifyUafResultCallback callback) {
        // The work is done even when the callback is null; only the report is skipped.
        Error error = process(uafMessage, statusCode);
        if (callback != null) {
            if (error == null) {
                callback.onNotifyUafResultComplete();
            } else {
                callback.onNotifyUafResultFailed(error.getCode(), error.getMessage());
            }
        }
    }

    @Override
    public void notifyUafResult(String uafMessage, short statusCode, NotifyResultCallback callback) {
        Error error = process(uafMessage, statusCode);
        if (callback != null) {
            if (error == null) {
                callback.onNotifyResultComplete();
            } else {
                callback.onNotifyResultFailed(error);
            }
        }
    }

    private Error process(String uafMessage, short statusCode) {
        // Checked first, so an uninitialised SDK reports SDK_NOT_INITIALISED even when the message
        // is also null.
        if (!SdkContext.getInstance().isInitialised()) {
            return Error.SDK_NOT_INITIALISED;
        }
        // A null message gives PROTOCOL_ERROR without any parsing.
        if (uafMessage == null) {
            return Error.PROTOCOL_ERROR;
        }
        try {
            // An empty array would throw at messages[0] below and end as UNEXPECTED_ERROR.
            UafProtocolMessageBase[] messages = UafMessageUtils.validateUafMessage(uafMessage, UafMessageUtils.OpDirection.Response, null);
            // The first message's operation decides for the whole array, and every element is then
            // handled as a RegistrationResponse; Auth and Dereg responses, or a 1200 code, change
            // nothing.
            if (statusCode != OK && messages[0].header.op == Operation.Reg) {
                for (UafProtocolMessageBase message : messages) {
                    deleteRegisteredKeys((RegistrationResponse) message);
                }
            }
            // Null means success to both overloads.
            return null;
        } catch (UafProcessingException e) {
            // The exception's own Error is passed on unchanged, not mapped to UNEXPECTED_ERROR.
            return e.getError();
        } catch (Exception e) {
            SdkLogger.error("Failed to process the UAF result.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            return Error.UNEXPECTED_ERROR;
        }
    }

    /**
     * The app ID is the header's appID, or this app's facet ID when that is null or empty; for
     * example, an appID of "" falls back to the facet ID.
     */
    private void deleteRegisteredKeys(RegistrationResponse response) throws Exception {
        String appId = response.header.appID != null && response.header.appID.length() != 0
                ? response.header.appID : UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
        // A response with no assertions deletes nothing and still counts as success.
        if (response.assertions == null) {
            return;
        }
        for (AuthenticatorRegistrationAssertion assertion : response.assertions) {
            // Each assertion is base64url-decoded and read as tags.
            ParsedAssertion parsed = new SignAssertionParser().parse(new ByteReader(UafMessageUtils.decodeBase64URL(assertion.assertion)), false);
            // The AAID tag's bytes become a String through the platform default charset.
            String aaid = new String(parsed.getTags().get(TagType.TAG_AAID.id).value);
            // The key ID bytes are turned into the text form that UafMessageUtils produces.
            String keyId = UafMessageUtils.uafEncodeKeyId(parsed.getTags().get(TagType.TAG_KEYID.id).value);
            SdkLogger.info("Server rejected registration; delete key of AAID " + aaid);
            // Keys are deleted one assertion at a time; if a later assertion fails, keys already
            // deleted stay deleted, and the error goes back through process.
            KeyDeleter.deleteKey(aaid, keyId, appId, KeyDeletionPolicy.COULD_DELETE);
        }
    }
}
