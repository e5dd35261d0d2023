package com.telletro.boc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.sotp.task.GenerateOtpTask;
import com.telletro.boc.sotp.util.SotpNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import me.philio.pinentry.PinEntryView;
import server.TokenServerAccess;

/** Soft-token pre-registration, registration with a passcode, its finish and the OTP it gives. */
@RunWith(RobolectricTestRunner.class)
public class SoftTokenFlowTest extends TokenTestBase {
    static final String PASSCODE = "739152";

    private static String decode(String b64) {
        return new String(Base64.decode(b64, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Jobs 13-15 as the page drives them; returns the FIO id the server gave. */
    static String register(SoftTokenFlowTest t) throws Exception {
        SotpNavigator.startPreRegistration("C123", "MBK", null, "P", t.host);
        ShadowActivity pre = t.runStarted();
        assertEquals(Activity.RESULT_OK, pre.getResultCode());
        // The page's server knows the customer's FIO id (made when it relayed the FIO registration).
        String fioId = JsonParser.parseString(TokenTestSupport.post(t.server, "/fiorp/v1/regRequests", "{\"cin\":\"C123\"}"))
                .getAsJsonObject().get("fioId").getAsString();
        JsonObject regRequest = JsonParser.parseString(decode(pre.getResultIntent().getStringExtra("response"))).getAsJsonObject();
        assertEquals("P", regRequest.get("authType").getAsString());
        regRequest.addProperty("fioId", fioId);
        String regRequestResponse = TokenTestSupport.post(t.server, "/sotprp/v1/regRequests", regRequest.toString());

        SotpNavigator.startRegistration("C123", "MBK", "token-1", "com.brilalix.com", encode(regRequestResponse), t.host);
        Intent registration = shadowOf(t.host).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(com.telletro.boc.sotp.ui.RegistrationActivity.class, registration).setup();
        Intent capture = TokenTestSupport.nextStarted();
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(capture.getComponent().getClassName()), capture).setup().get();
        ((PinEntryView) screen.findViewById(com.brilalix.com.R.id.pin_entry)).setText(PASSCODE);
        ((PinEntryView) screen.findViewById(com.brilalix.com.R.id.pin_entry_confirm)).setText(PASSCODE);
        ((Button) screen.findViewById(com.brilalix.com.R.id.confirmBtn)).performClick();
        TokenTestSupport.await(controller.get()::isFinishing);
        ShadowActivity reg = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, reg.getResultCode());

        String finish = TokenTestSupport.post(t.server, "/sotprp/v1/regResponses", decode(reg.getResultIntent().getStringExtra("response")));
        SotpNavigator.processRegistrationResponse(encode(finish));
        return JsonParser.parseString(finish).getAsJsonObject().get("fioId").getAsString();
    }

    @Test
    public void registeredSoftTokenGivesTheServersOtp() throws Exception {
        String fioId = register(this);
        assertEquals(fioId, AppPreferences.getFioKey());
        assertNotNull(AppPreferences.getPasscodeKeyId());
        long now = System.currentTimeMillis();
        String otp = new GenerateOtpTask().generateOtp("999999", String.valueOf(now));
        assertEquals(TokenServerAccess.otp(fioId, "999999", now), otp);
        assertNotEquals(TokenServerAccess.otp(fioId, "999999", now), new GenerateOtpTask().generateDummyOtp());
    }

    @Test
    public void registeredUserGetsFioKeyAndRegistrationDate() throws Exception {
        String fioId = register(this);
        com.telletro.boc.authapp.http.AuthAppLauncher.startGetFioKey(host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        assertEquals(fioId, done.getResultIntent().getStringExtra("response"));
        assertNotNull(done.getResultIntent().getStringExtra("registrationDate"));
        assertEquals(done.getResultIntent().getStringExtra("registrationDate"), done.getResultIntent().getStringExtra("lastViewDate"));
    }

    @Test
    public void softTokenPolicyCheckPassesForTheRegisteredDevice() throws Exception {
        register(this);
        SotpNavigator.startCheckPolicy(host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        assertEquals(true, done.getResultIntent().getBooleanExtra("checkPolicy", false));
    }

    @Test
    public void deregistrationRemovesTheSoftToken() throws Exception {
        String fioId = register(this);
        assertEquals(true, SotpNavigator.hasCompleteCredentials(host));
        SotpNavigator.startDeregistration(host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        assertEquals(fioId, done.getResultIntent().getStringExtra("response"));
        assertEquals(false, SotpNavigator.hasCompleteCredentials(host));
        assertEquals(false, host.getFileStreamPath("encPreOtp").exists());
    }

    @Test
    public void offlineOtpAfterThePasscodeIsTheServersOtp() throws Exception {
        String fioId = register(this);
        SotpNavigator.startAuth("token-1", "", "P", "S", false, false, false, "01", null, null, host);
        Intent trampoline = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity auth = Robolectric.buildActivity(com.telletro.boc.sotp.ui.OfflineAuthActivity.class, trampoline).setup().get();
        Intent child = shadowOf(auth).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<? extends Activity> offline =
                Robolectric.buildActivity(com.telletro.boc.sotp.ui.OfflineAuthenticationActivity.class, child).setup();
        Intent capture = TokenTestSupport.nextStarted();
        long before = System.currentTimeMillis();
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(capture.getComponent().getClassName()), capture).setup().get();
        ((PinEntryView) screen.findViewById(com.brilalix.com.R.id.pin_entry_border)).setText(PASSCODE);
        ((Button) screen.findViewById(com.brilalix.com.R.id.confirmBtn)).performClick();
        TokenTestSupport.await(offline.get()::isFinishing);
        long after = System.currentTimeMillis();
        ShadowActivity done = shadowOf(offline.get());
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        String otp = done.getResultIntent().getStringExtra("otp");
        org.junit.Assert.assertTrue(otp, otp.equals(TokenServerAccess.otp(fioId, "999999", before))
                || otp.equals(TokenServerAccess.otp(fioId, "999999", after)));
    }
}
