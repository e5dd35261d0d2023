/*
 * Calls single SDK operations against the server and SDK from FidoServerTest, without entering a
 * passcode. It covers discovery, policy matching and checks on server requests, and result
 * notification with a message that is not UAF. It also covers device status, processing a
 * deregistration request, and the OOTP interval after a hard reset. Requests are fetched from the
 * server as JSON text, and in one case edited with Gson, before being handed to the SDK.
 */
package com.qualevik.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafCheckPolicyCallback;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.ootp.OotpTimeInterval;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class FidoSdkJobsTest extends FidoServerTest {

    @Test
    public void discoverListsThePasscodeAuthenticatorUnregistered() {
        // On a fresh SDK, every available authenticator is unregistered, and the passcode one must
        // be among them.
        DiscoveryData data = sdk.discover();
        assertEquals("FidoClient", data.getClientVendor());
        List<String> aaids = new ArrayList<>();
        for (AuthenticatorReg reg : data.getAvailableAuthenticators()) {
            aaids.add(reg.getAaid());
            assertFalse(reg.isRegistered());
        }
        assertTrue(aaids.contains(PASSCODE_AAID));
    }

    @Test
    public void registrationQueriesMatchTheServerPolicyAndFindNoKeyBeforeRegistering() throws Exception {
        String request = FidoTestSupport.get(server, "/fido/uaf/regRequest?username=alice");
        // The server's registration policy for alice matches exactly one authenticator, the
        // passcode one.
        AuthenticatorReg[] matching = sdk.getMatchingAuthenticatorList(request, "alice", FidoTestSupport.APP_ID);
        assertEquals(1, matching.length);
        assertEquals(PASSCODE_AAID, matching[0].getAaid());
        assertFalse(sdk.isRegistered(PASSCODE_AAID, "alice", FidoTestSupport.APP_ID));
        // An empty iteration means no key exists before registration.
        assertFalse(sdk.getKeys(FidoTestSupport.APP_ID, "alice").iterator().hasNext());
    }

    @Test
    public void aPolicyAskingForFingerprintVerificationDoesNotMatchThePasscode() throws Exception {
        JsonArray request = JsonParser.parseString(FidoTestSupport.get(server, "/fido/uaf/regRequest?username=alice")).getAsJsonArray();
        // Walks to the first criteria of the first accepted set in the first message's policy.
        JsonObject criteria = request.get(0).getAsJsonObject().getAsJsonObject("policy").getAsJsonArray("accepted")
                .get(0).getAsJsonArray().get(0).getAsJsonObject();
        // With userVerification changed to 2, the passcode authenticator matches nothing.
        criteria.addProperty("userVerification", 2);
        assertEquals(0, sdk.getMatchingAuthenticatorList(request.toString(), "alice", FidoTestSupport.APP_ID).length);
    }

    @Test
    public void checkPolicyFailsForAnAuthenticationNobodyRegisteredFor() throws Exception {
        String request = FidoTestSupport.get(server, "/fido/uaf/authRequest?username=bob");
        final Boolean[] result = {null};
        // With the Unregistered filter and no registration for bob, the policy check answers false
        // through its callback.
        sdk.checkPolicy(request, IFidoSdk.AuthenticatorFilter.Unregistered, new IUafCheckPolicyCallback() {
            @Override
            public void onUafCheckPolicyComplete(boolean ok) {
                result[0] = ok;
            }

            @Override
            public void onUafCheckPolicyFailed(int code, String message) {
                throw new AssertionError(message);
            }
        });
        // Read right after the call, so the callback must fire before checkPolicy returns.
        assertEquals(Boolean.FALSE, result[0]);
    }

    @Test
    public void notifyUafResultRejectsAMessageThatIsNotUaf() {
        final int[] failed = {0};
        // Plain text instead of a UAF message must end in onNotifyUafResultFailed with the
        // protocol error code.
        sdk.notifyUafResult("not a uaf message", (short) 1498, new com.qualevik.fido.client.sdk.core.INotifyUafResultCallback() {
            @Override
            public void onNotifyUafResultComplete() {
            }

            @Override
            public void onNotifyUafResultFailed(int code, String message) {
                failed[0] = code;
            }
        });
        // Read without waiting, so the failure callback runs before notifyUafResult returns.
        assertEquals(Error.PROTOCOL_ERROR.getCode(), failed[0]);
    }

    @Test
    public void deviceStatusReportsTheDevice() {
        Bundle status = sdk.getStatus();
        assertNotNull(status.getString(IFidoSdk.SDK_STATUS_MODEL));
        assertNotNull(status.getString(IFidoSdk.SDK_STATUS_DEVICE));
        // Model and device only need to be present, while the SDK version must read exactly 2.5.
        assertEquals("2.5", status.getString(IFidoSdk.SDK_STATUS_SDK_VERSION));
    }

    @Test
    public void deregisterRequestFromTheServerIsProcessed() throws Exception {
        String request = FidoTestSupport.get(server, "/fido/uaf/deregRequest?username=carol");
        // The header op confirms that the request is a deregistration before it is processed.
        assertEquals("Dereg", JsonParser.parseString(request).getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonObject("header").get("op").getAsString());
        // -1 marks that no answer has arrived; 0 is the expected result code.
        final int[] done = {-1};
        sdk.deregister(request, FidoTestSupport.recording(done));
        FidoTestSupport.await(() -> done[0] != -1);
        assertEquals(0, done[0]);
    }

    /** A hard reset clears the OOTP time step a registration set, so OTPs go back to the 60-second default. */
    @Test
    public void hardResetPutsTheOotpIntervalBackToSixty() throws Exception {
        Bundle options = new Bundle();
        // The time step is passed as a string inside a Bundle.
        options.putString("ootpTimeStep", "30");
        OotpTimeInterval.updateFromBundle(options);
        assertEquals(30, OotpTimeInterval.getInterval());
        final int[] done = {-1};
        sdk.reset(FidoTestSupport.recording(done));
        FidoTestSupport.await(() -> done[0] != -1);
        assertEquals(0, done[0]);
        // The hard reset brings the interval back from 30 to its 60-second default.
        assertEquals(60, OotpTimeInterval.getInterval());
    }
}
