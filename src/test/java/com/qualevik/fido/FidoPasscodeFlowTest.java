/*
 * Runs full UAF operations with the passcode authenticator, through the SDK and server that
 * FidoServerTest supplies. App plays the application: it picks the first authenticator set and the
 * first account, confirms transactions unchanged, and stores either the final message or the
 * error, which done() polls. For passcode operations, enterPasscode waits for the capture screen
 * the SDK starts, builds it and types the passcode. register fetches a request, runs registerWith
 * and checks that the server accepts the response. Tests then pass the server's verdict to the SDK
 * with notifyUafResult and inspect registrations, keys, resets and OTPs.
 */
package com.qualevik.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.state.StatusEntry;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.OOTPGenerationParams;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Register, authenticate and deregister with the passcode authenticator against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FidoPasscodeFlowTest extends FidoServerTest {
    /**
     * Typed into every capture screen, so the registration and later authentications use the same
     * value.
     */
    private static final String PASSCODE = "739152";

    /** The app's side of a UAF operation: it takes the first authenticator set offered. */
    private static class App implements IUafRegistrationCallback, IUafAuthenticationCallback, OOTPGenerationCallback {
        String response;
        Error error;

        @Override
        public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            // Always takes the first set, so the order of the offered sets decides which
            // authenticator is used; an empty sets array would throw here.
            callback.onChooseAuthenticatorComplete(new Authenticator[][] { sets[0] });
        }

        @Override
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
        }

        @Override
        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            // Takes the first account offered.
            callback.onChooseAccountComplete(accounts[0]);
        }

        @Override
        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
            // Confirms the transaction exactly as received, without showing it.
            callback.onDisplayTransactionComplete(transaction);
        }

        @Override
        public void onUafRegistrationComplete(String message) {
            // Registration and authentication results share one field, so each App instance serves
            // a single operation.
            response = message;
        }

        @Override
        public void onUafRegistrationFailed(Error e) {
            error = e;
        }

        @Override
        public void onUafAuthenticationComplete(String message) {
            response = message;
        }

        @Override
        public void onUafAuthenticationFailed(Error e) {
            error = e;
        }

        @Override
        public void onServerData(String message, IServerDataAuthenticateCallback callback) {
        }

        @Override
        public void onAuthenticationAttemptFailed(Authenticator authenticator, android.os.Bundle info) {
        }

        @Override
        public void onChooseBackupAuthenticator(BackupAuthenticatorInfo info) {
        }

        @Override
        public void onOtpGenerated(String otp, String transactionData, Authenticator[] authenticators, android.os.Bundle extras) {
            // The generated OTP also goes into response, where done() and the OTP test read it.
            response = otp;
        }

        boolean done() {
            // True once any success or failure callback has stored its value.
            return response != null || error != null;
        }
    }

    /** Types the passcode into the capture screen the authenticator opened (twice when enrolling) and submits it. */
    private static void enterPasscode(App app, boolean twice) throws Exception {
        final Intent[] started = {null};
        // Stops waiting when the operation has already ended or a started activity is found; the
        // assignment runs only while done() is false, because || short-circuits.
        FidoTestSupport.await(() -> app.done() || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // A failure before the capture screen opened ends the test here.
        assertEquals(null, app.error);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(type, started[0]).setup().get();
        EditText pin = capture.findViewById(com.qualevik.sdk.authenticator.R.id.pin);
        pin.setText(PASSCODE);
        EditText submit = pin;
        EditText confirm = capture.findViewById(com.qualevik.sdk.authenticator.R.id.confirm);
        // A passcode already enrolled on the device is only verified, with a single field.
        if (twice && confirm != null) {
            submit = confirm;
            submit.setText(PASSCODE);
        }
        // Enter on the last filled field submits the screen; when enrolling this is the confirm
        // field, so both fields already hold the same passcode.
        submit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static short status(String serverAnswer) {
        JsonObject answer = JsonParser.parseString(serverAnswer).getAsJsonObject();
        // Reads statusCode as a short; the tests compare it with 1200, the UAF success status.
        return answer.get("statusCode").getAsShort();
    }

    /** Registers the user's passcode and has the stand-in server check the response. */
    private String register(String user) throws Exception {
        // The username is appended without encoding, so test usernames must be URL-safe.
        return registerWith(FidoTestSupport.get(server, "/fido/uaf/regRequest?username=" + user));
    }

    private String registerWith(String request) throws Exception {
        App registration = new App();
        sdk.register(request, registration);
        enterPasscode(registration, true);
        FidoTestSupport.await(registration::done);
        assertEquals(null, registration.error);
        // The server must accept the signed response before it is returned; callers still decide
        // what to pass to notifyUafResult.
        assertEquals(1200, status(FidoTestSupport.post(server, "/fido/uaf/regResponse", registration.response)));
        return registration.response;
    }

    @Test
    public void registerAuthenticateAndDeregisterWithThePasscode() throws Exception {
        String registered = register("alice");
        // Passing the server's 1200 back confirms the registration on the device; the registration
        // and key checks below depend on it.
        sdk.notifyUafResult(registered, (short) 1200);
        assertTrue(sdk.isRegistered(PASSCODE_AAID, "alice", FidoTestSupport.APP_ID));
        assertTrue(sdk.hasValidKeys(FidoTestSupport.APP_ID, "alice"));

        App authentication = new App();
        sdk.authenticate(FidoTestSupport.get(server, "/fido/uaf/authRequest?username=alice"), authentication);
        // Authentication only verifies the passcode, so a single field is filled.
        enterPasscode(authentication, false);
        FidoTestSupport.await(authentication::done);
        assertEquals(null, authentication.error);
        assertEquals(1200, status(FidoTestSupport.post(server, "/fido/uaf/authResponse", authentication.response)));

        // -1 marks that no answer has arrived; the recording callback writes the result code, and
        // 0 is expected.
        final int[] deregistered = {-1};
        sdk.deregister(FidoTestSupport.get(server, "/fido/uaf/deregRequest?username=alice"), FidoTestSupport.recording(deregistered));
        FidoTestSupport.await(() -> deregistered[0] != -1);
        assertEquals(0, deregistered[0]);
        assertFalse(sdk.isRegistered(PASSCODE_AAID, "alice", FidoTestSupport.APP_ID));
    }

    /** A request may carry its message in each protocol version the server speaks (1.0 and 1.1); the client answers one. */
    @Test
    public void requestsInTwoProtocolVersionsAreAnswered() throws Exception {
        // Registration and authentication both receive the two-version request.
        sdk.notifyUafResult(registerWith(inTwoVersions("/fido/uaf/regRequest?username=kate")), (short) 1200);

        App authentication = new App();
        sdk.authenticate(inTwoVersions("/fido/uaf/authRequest?username=kate"), authentication);
        enterPasscode(authentication, false);
        FidoTestSupport.await(authentication::done);
        assertEquals(null, authentication.error);
        assertEquals(1200, status(FidoTestSupport.post(server, "/fido/uaf/authResponse", authentication.response)));
    }

    /** The server's request with its message copied as UAF 1.1 beside the 1.0 one. */
    private String inTwoVersions(String path) throws Exception {
        JsonArray request = JsonParser.parseString(FidoTestSupport.get(server, path)).getAsJsonArray();
        // Copies the first message so the original keeps its 1.0 version; without the deep copy,
        // the same object would be changed and then added a second time.
        JsonObject newer = request.get(0).getAsJsonObject().deepCopy();
        newer.getAsJsonObject("header").getAsJsonObject("upv").addProperty("minor", 1);
        // The array now holds the 1.0 message followed by its 1.1 copy.
        request.add(newer);
        return request.toString();
    }

    @Test
    public void aRegistrationTheServerRejectsIsDeletedOnTheDevice() throws Exception {
        String registered = register("dave");
        // Reporting a status other than 1200 for the registration makes the device drop it.
        sdk.notifyUafResult(registered, (short) 1498);
        assertFalse(sdk.isRegistered(PASSCODE_AAID, "dave", FidoTestSupport.APP_ID));
    }

    /** The app's config, a non-String value among it (the time server's timeout), goes to the server with the registration. */
    @Test
    public void registrationSendsTheInitParamsToTheServer() throws Exception {
        // The flag is set in the SDK's shared bundle; the only check is the 1200 status asserted
        // inside register.
        SdkContext.getInstance().getBundle().putString("com.qualevik.sdk.initParamsToServer", "true");
        register("kate");
    }

    @Test
    public void aRegisteredKeyIsHealthyUnlockedAndCanBeReenrolled() throws Exception {
        register("erin");
        assertTrue(sdk.hasValidKeys(FidoTestSupport.APP_ID, "erin"));
        // Takes the first key entry; erin has only the one passcode registration.
        StatusEntry entry = sdk.getKeys(FidoTestSupport.APP_ID, "erin").iterator().next();
        assertEquals(PASSCODE_AAID, entry.getAaid());
        assertTrue(entry.isValid());
        assertEquals(IFidoSdk.LockStatus.Unlocked, sdk.getLockStatus(PASSCODE_AAID));
        // Unlock and reenrol act on the record just created; after one reenrol, the first stored
        // record's counter must read 1.
        sdk.unlock(PASSCODE_AAID, "erin", FidoTestSupport.APP_ID);
        sdk.reenrol(PASSCODE_AAID, "erin", FidoTestSupport.APP_ID);
        assertEquals(1, SdkContext.getInstance().getSettings()
                .getRecords(PASSCODE_AAID, FidoTestSupport.APP_ID, "erin")[0].getReenrolCounter());
    }

    @Test
    public void resetForTheAppAndUserDeletesOnlyThatUsersKeys() throws Exception {
        register("frank");
        register("grace");
        final int[] done = {-1};
        // The reset is scoped to APP_ID and frank, so grace's registration must survive it.
        sdk.reset(FidoTestSupport.APP_ID, "frank", FidoTestSupport.recording(done));
        FidoTestSupport.await(() -> done[0] != -1);
        assertEquals(0, done[0]);
        assertFalse(sdk.isRegistered(PASSCODE_AAID, "frank", FidoTestSupport.APP_ID));
        assertTrue(sdk.isRegistered(PASSCODE_AAID, "grace", FidoTestSupport.APP_ID));
    }

    @Test
    public void hardResetWipesEveryRegistration() throws Exception {
        register("henry");
        final int[] done = {-1};
        // The reset without an app or user clears the registrations of every user.
        sdk.reset(FidoTestSupport.recording(done));
        FidoTestSupport.await(() -> done[0] != -1);
        assertEquals(0, done[0]);
        assertFalse(sdk.isRegistered(PASSCODE_AAID, "henry", FidoTestSupport.APP_ID));
    }

    /** The device keeps one OTP seed for its OTP authenticator: the first of two users' offline OTP passes the server's check. */
    @Test
    public void offlineOtpOfTheFirstOfTwoUsersIsTheServersOtp() throws Exception {
        for (String user : new String[] {"ivan", "judy"}) {
            App registration = new App();
            // %23 encodes '#', so this asks for the authenticator D409#0801; no capture screen is
            // filled here, and the test only waits for completion.
            sdk.register(FidoTestSupport.get(server, "/fido/uaf/regRequest?aaid=D409%230801&username=" + user), registration);
            FidoTestSupport.await(registration::done);
            assertEquals(null, registration.error);
            assertEquals(1200, status(FidoTestSupport.post(server, "/fido/uaf/regResponse", registration.response)));
            // Each registration is confirmed on the device before the next user registers.
            sdk.notifyUafResult(registration.response, (short) 1200);
        }
        App generation = new App();
        // Asks for ivan's OTP with no authenticator filter; onOtpGenerated stores it in response.
        sdk.generateOOTP(new OOTPGenerationParams(FidoTestSupport.APP_ID, "ivan", IFidoSdk.AuthenticatorFilter.None,
                IFidoSdk.OOTPGenerationMode.IdentifyWithOTP), generation);
        FidoTestSupport.await(generation::done);
        assertEquals(null, generation.error);
        // The server checks the OTP for ivan; the OTP is appended to the query without encoding.
        assertEquals(1200, status(FidoTestSupport.get(server, "/fido/uaf/otpCheck?username=ivan&otp=" + generation.response)));
    }
}
