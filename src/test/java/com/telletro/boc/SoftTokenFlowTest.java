/*
 * Drives soft-token registration and use against the server held by TokenTestBase. register() is
 * the setup every test calls first: pre-registration, a regRequests round trip, the passcode
 * screen with its tips dialog, then the finishing regResponses post, returning the server's FIO
 * id. The tests use that registration for OTP generation, FIO-key and policy queries,
 * deregistration, passcode-driven offline and online OTPs, and a lockout. OTPs are compared with
 * TokenServerAccess.otp, so the app and the server must derive the same value from the FIO id,
 * "999999" and a timestamp in milliseconds.
 */
package com.telletro.boc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.telletro.boc.TokenTestSupport.decode;
import static com.telletro.boc.TokenTestSupport.encode;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.sotp.task.GenerateOtpTask;
import com.telletro.boc.sotp.task.LockFioIdTask;
import com.telletro.boc.sotp.util.SotpNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import me.philio.pinentry.PinEntryView;
import server.TokenServerAccess;

/** Soft-token pre-registration, registration with a passcode, its finish, the offline and online OTP it gives, and the lock on lockout. */
@RunWith(RobolectricTestRunner.class)
public class SoftTokenFlowTest extends TokenTestBase {
    /**
     * Typed into both the entry and the confirm field at registration, and again on each OTP
     * screen.
     */
    static final String PASSCODE = "739152";

    /**
     * Jobs 13-15 as the page drives them; returns the FIO id the server gave. For a new user the
     * page sends no FIO id and the server asks for the silent authenticator too.
     */
    static String register(SoftTokenFlowTest t, boolean newUser) throws Exception {
        // Static and given the test instance so it can use that instance's host, server and
        // runStarted. Pre-registration uses authType "P" and must end with RESULT_OK.
        SotpNavigator.startPreRegistration("C123", "MBK", null, "P", t.host);
        ShadowActivity pre = t.runStarted();
        assertEquals(Activity.RESULT_OK, pre.getResultCode());
        // The page's server knows the customer's FIO id (made when it relayed the FIO registration).
        String fioId = JsonParser.parseString(TokenTestSupport.post(t.server, "/fiorp/v1/regRequests", "{\"cin\":\"C123\"}"))
                .getAsJsonObject().get("fioId").getAsString();
        // The pre-registration response is decoded into JSON so that the test can check authType
        // and, for an existing user, add fioId before relaying it.
        JsonObject regRequest = JsonParser.parseString(decode(pre.getResultIntent().getStringExtra("response"))).getAsJsonObject();
        assertEquals("P", regRequest.get("authType").getAsString());
        if (!newUser) {
            regRequest.addProperty("fioId", fioId);
        }
        String regRequestResponse = TokenTestSupport.post(t.server, "/sotprp/v1/regRequests", regRequest.toString());

        SotpNavigator.startRegistration("C123", "MBK", "token-1", "com.brilalix.com", encode(regRequestResponse), t.host);
        // As in the FIO flow, the activity started for result is built first, then the capture
        // screen it starts, on which the passcode is typed.
        ActivityController<? extends Activity> controller = TokenTestSupport.build(shadowOf(t.host).getNextStartedActivityForResult().intent);
        Activity screen = TokenTestSupport.build(TokenTestSupport.nextStarted()).get();
        ((PinEntryView) screen.findViewById(com.brilalix.com.R.id.pin_entry)).setText(PASSCODE);
        ((PinEntryView) screen.findViewById(com.brilalix.com.R.id.pin_entry_confirm)).setText(PASSCODE);
        com.brilalix.com.branch.Screens.tap(screen.findViewById(com.brilalix.com.R.id.info3)); // the passcode tips the server names
        android.app.Dialog tips = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The tips dialog's WebView must have loaded the server's passcode terms page; the dialog
        // is closed before confirm is tapped.
        assertTrue(shadowOf((android.webkit.WebView) tips.findViewById(com.brilalix.com.R.id.tips)).getLastLoadedUrl().endsWith("/sotprp/v1/terms?doc=passcode"));
        com.brilalix.com.branch.Screens.tap(tips.findViewById(com.brilalix.com.R.id.closeBtn));
        com.brilalix.com.branch.Screens.tap(screen.findViewById(com.brilalix.com.R.id.confirmBtn));
        // Returns once the registration screen is finishing with its result.
        TokenTestSupport.await(controller.get()::isFinishing);
        ShadowActivity reg = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, reg.getResultCode());

        // The finish reply is applied locally, and its fioId becomes the return value; a reply
        // without fioId throws.
        String finish = TokenTestSupport.post(t.server, "/sotprp/v1/regResponses", decode(reg.getResultIntent().getStringExtra("response")));
        SotpNavigator.processRegistrationResponse(encode(finish));
        return JsonParser.parseString(finish).getAsJsonObject().get("fioId").getAsString();
    }

    @Test
    public void registeredSoftTokenGivesTheServersOtp() throws Exception {
        String fioId = register(this, false);
        // Registration leaves the server's FIO id as the FIO key and sets a passcode key id.
        assertEquals(fioId, AppPreferences.getFioKey());
        assertNotNull(AppPreferences.getPasscodeKeyId());
        long now = System.currentTimeMillis();
        // generateOtp takes "999999" and the current time in milliseconds as strings. The server's
        // OTP for the same id, argument and instant must equal it, and the dummy OTP must differ
        // from it.
        String otp = new GenerateOtpTask().generateOtp("999999", String.valueOf(now));
        assertEquals(TokenServerAccess.otp(fioId, "999999", now), otp);
        assertNotEquals(TokenServerAccess.otp(fioId, "999999", now), new GenerateOtpTask().generateDummyOtp());
    }

    @Test
    public void registeredUserGetsFioKeyAndRegistrationDate() throws Exception {
        String fioId = register(this, false);
        com.telletro.boc.authapp.http.AuthAppLauncher.startGetFioKey(host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        // The FIO-key job hands back the FIO id and a registration date, and lastViewDate must
        // equal that date.
        assertEquals(fioId, done.getResultIntent().getStringExtra("response"));
        assertNotNull(done.getResultIntent().getStringExtra("registrationDate"));
        assertEquals(done.getResultIntent().getStringExtra("registrationDate"), done.getResultIntent().getStringExtra("lastViewDate"));
    }

    @Test
    public void softTokenPolicyCheckPassesForTheRegisteredDevice() throws Exception {
        register(this, false);
        SotpNavigator.startCheckPolicy(host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        // getBooleanExtra defaults to false, so only a checkPolicy extra set to true passes.
        assertEquals(true, done.getResultIntent().getBooleanExtra("checkPolicy", false));
    }

    @Test
    public void deregistrationRemovesTheSoftToken() throws Exception {
        String fioId = register(this, false);
        // Deregistration hands back the FIO id, leaves the credentials incomplete and deletes the
        // encPreOtp file.
        assertEquals(true, SotpNavigator.hasCompleteCredentials(host));
        SotpNavigator.startDeregistration(host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        assertEquals(fioId, done.getResultIntent().getStringExtra("response"));
        assertEquals(false, SotpNavigator.hasCompleteCredentials(host));
        assertEquals(false, host.getFileStreamPath("encPreOtp").exists());
    }

    /** Runs the screen the trampoline started with the passcode entered; checks its OTP against the server's, returns its result. */
    private static Intent passcodeGivesTheServersOtp(Activity trampoline, String fioId) throws Exception {
        ActivityController<? extends Activity> controller = TokenTestSupport.build(shadowOf(trampoline).getNextStartedActivityForResult().intent);
        Intent capture = TokenTestSupport.nextStarted();
        // Times are taken before the screen is built and after it finishes, and the OTP may match
        // the server's value at either one, so a time step falling between them does not fail the
        // test.
        long before = System.currentTimeMillis();
        Activity screen = TokenTestSupport.build(capture).get();
        ((PinEntryView) screen.findViewById(com.brilalix.com.R.id.pin_entry_border)).setText(PASSCODE);
        ((Button) screen.findViewById(com.brilalix.com.R.id.confirmBtn)).performClick();
        TokenTestSupport.await(controller.get()::isFinishing);
        long after = System.currentTimeMillis();
        ShadowActivity done = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        String otp = done.getResultIntent().getStringExtra("otp");
        assertTrue(otp, otp.equals(TokenServerAccess.otp(fioId, "999999", before))
                || otp.equals(TokenServerAccess.otp(fioId, "999999", after)));
        // Returns the whole result intent so the online test can also read its response.
        return done.getResultIntent();
    }

    @Test
    public void offlineOtpAfterThePasscodeIsTheServersOtp() throws Exception {
        String fioId = register(this, false);
        // The offline and online tests call startAuth identically except for the sixth argument,
        // false here and true in the online test.
        SotpNavigator.startAuth("token-1", "", "P", "S", false, false, false, "01", null, null, host);
        Intent trampoline = shadowOf(host).getNextStartedActivityForResult().intent;
        // The trampoline intent is built as OfflineAuthActivity, and passcodeGivesTheServersOtp
        // drives the screens it starts.
        passcodeGivesTheServersOtp(Robolectric.buildActivity(com.telletro.boc.sotp.ui.OfflineAuthActivity.class, trampoline).setup().get(), fioId);
    }

    @Test
    public void onlineOtpAfterTheServersChecksIsTheServersOtp() throws Exception {
        // Registers as a new user, so no fioId is relayed in the request.
        String fioId = register(this, true);
        SotpNavigator.startAuth("token-1", "", "P", "S", false, true, false, "01", null, null, host);
        // The one-element array lets the lambda keep the intent it took. Each poll takes the next
        // intent the host started for result and drops any that is not AuthActivity, until
        // AuthActivity appears.
        final ShadowActivity.IntentForResult[] next = {null};
        TokenTestSupport.await(() -> (next[0] = shadowOf(host).getNextStartedActivityForResult()) != null
                && next[0].intent.getComponent().getClassName().equals(com.telletro.boc.sotp.ui.AuthActivity.class.getName()));
        String response = passcodeGivesTheServersOtp(TokenTestSupport.build(next[0].intent).get(), fioId).getStringExtra("response");
        // The online result also carries a response whose fidoBioResponseCode must be 1200.
        assertEquals(1200, JsonParser.parseString(response).getAsJsonObject().get("fidoBioResponseCode").getAsInt());
    }

    @Test
    public void lockoutLocksTheAccountAtTheServerAndRemovesTheToken() throws Exception {
        String fioId = register(this, true);
        // The credentials are removed after process() rather than within it, hence the wait. The
        // server's device check for that id must then answer code 822.
        new LockFioIdTask(fioId).process();
        TokenTestSupport.await(() -> !SotpNavigator.hasCompleteCredentials(host));
        String verdict = TokenTestSupport.post(server, "/sotp/v1/deviceVerifyRequests", "{\"fioId\":\"" + fioId + "\",\"authType\":\"P\"}");
        assertEquals(822, JsonParser.parseString(verdict).getAsJsonObject().get("code").getAsInt());
    }
}
