/*
 * Tests the launcher jobs that need no registered authenticator. Each job is started on host and
 * read back through runStarted's result code and intent. ShadowBuild model and tags steer the
 * device-list and root checks, StubServer routes replace server replies, and the
 * FingerprintManager shadow shapes the fingerprint hardware. Several tests check error paths:
 * empty replies, unregistered users, refused or malformed v2 results, and a device refused at
 * pre-registration.
 */
package com.telletro.boc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import com.telletro.boc.authapp.exception.FidoAppException;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.AuthAppLauncher;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.rootdetection.launcher.RootDetectionLauncher;
import com.telletro.boc.sotp.util.SotpNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import server.StubServer;


/** The part's jobs that need no registered authenticator, as MainAction starts them. */
@RunWith(RobolectricTestRunner.class)
public class TokenJobsTest extends TokenTestBase {
    @Test
    public void deviceListHoldsTheServersModels() {
        // The unmodified build passes the device list and the model "Nokia 3" does not; the last
        // test uses the same switch.
        assertTrue(AuthAppLauncher.isInDeviceList(host));
        ShadowBuild.setModel("Nokia 3");
        assertFalse(AuthAppLauncher.isInDeviceList(host));
    }

    /** A reply with no body (204) reads as the server down and as a ServerError 903. */
    @Test
    public void emptyReplyIsAnUnknownServerError() {
        // One route answers both endpoints, so queryStatus (given 5000) and getRegistrationInfo
        // each see the empty 204 reply.
        StubServer.Route empty = request -> new StubServer.Response(204, "application/json", new byte[0]);
        server.route("/fio/v1/facets", empty);
        server.route("/sotp/v1/registrationInfo", empty);
        assertFalse(FidoSdkHolder.getAuthStateHandler().queryStatus(5000));
        try {
            FidoSdkHolder.getAuthStateHandler().getRegistrationInfo(new com.telletro.boc.authapp.model.fidoid("fio-1"));
            fail("an empty reply must throw");
        } catch (com.telletro.boc.authapp.exception.ServerError e) {
            assertEquals(903, e.getError().getCode());
        }
    }

    @Test
    public void rootCheckReportsTheFiredChecks() throws Exception {
        // Build tags with test-keys: rooted whatever the host's own file system holds.
        ShadowBuild.setTags("release-keys,test-keys");
        // The result intent must flag the device as rooted, its errorList must hold TEST_KEYS, and
        // the activity's result code must be the code of the first listed error.
        RootDetectionLauncher.start(host);
        ShadowActivity rooted = runStarted();
        assertTrue(rooted.getResultIntent().getBooleanExtra("response", false));
        ArrayList<?> errors = (ArrayList<?>) rooted.getResultIntent().getSerializableExtra("errorList");
        assertTrue(errors.contains(com.telletro.boc.rootdetection.model.Error.TEST_KEYS));
        assertEquals(((com.telletro.boc.rootdetection.model.Error) errors.get(0)).getCode(), rooted.getResultCode());
    }

    @Test
    public void localFioDeregistrationHandsBackTheOldKey() throws Exception {
        // The first deregistration returns the stored key and blanks it; a second one, with no key
        // left, ends with USER_NOT_YET_REGISTER as its result code.
        AppPreferences.setFioKey("fio-1");
        AuthAppLauncher.startDeregistration(host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        assertEquals("fio-1", done.getResultIntent().getStringExtra("response"));
        assertTrue(AppPreferences.isBlank(AppPreferences.getFioKey()));

        AuthAppLauncher.startDeregistration(host);
        assertEquals(Error.USER_NOT_YET_REGISTER.getCode(), runStarted().getResultCode());
    }

    @Test
    public void fioRegistrationRequestIsUrlSafeJson() {
        // The exact string comparison fixes both the URL-safe Base64 encoding and the order of the
        // keys, cin before proxyFlag.
        String encoded = AuthAppLauncher.encodeFioRequest("C123", "MBK");
        String json = new String(Base64.decode(encoded, Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertEquals("{\"cin\":\"C123\",\"proxyFlag\":\"MBK\"}", json);
    }

    @Test
    public void fingerprintPolicyCheckMatchesTheServersSets() throws Exception {
        // With one enrolled finger and the permission granted, the policy check must end with
        // RESULT_OK and response true.
        enrolFinger();
        AuthAppLauncher.startCheckPolicy(host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        assertTrue(done.getResultIntent().getBooleanExtra("response", false));
    }

    @Test
    public void fingerprintPolicyCheckWithoutFingerIsRefused() throws Exception {
        // The hardware is detected and the permission is granted but no finger is enrolled, so the
        // result code must be FINGERPRINT_NOT_FOUND.
        FingerprintManager fm = (FingerprintManager) host.getSystemService(Context.FINGERPRINT_SERVICE);
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fm)).setIsHardwareDetected(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        AuthAppLauncher.startCheckPolicy(host);
        assertEquals(Error.FINGERPRINT_NOT_FOUND.getCode(), runStarted().getResultCode());
    }

    @Test
    public void fioAuthenticationNeedsARegisteredUser() throws Exception {
        // With no registration made in this test, both v1 and v2 authentication end with
        // USER_NOT_YET_REGISTER.
        AuthAppLauncher.startAuthentication("token-1", host);
        ShadowActivity v1 = runStarted();
        assertEquals(Error.USER_NOT_YET_REGISTER.getCode(), v1.getResultCode());
        AuthAppLauncher.startAuthenticationV2("token-1", host, "txn");
        assertEquals(Error.USER_NOT_YET_REGISTER.getCode(), runStarted().getResultCode());
    }

    @Test
    public void refusedV2ResultIsThrownWithTheServersCode() throws Exception {
        // Initialises the SDK through FidoSdkHolder and waits for the completion callback before
        // processing the result.
        final boolean[] ready = {false};
        FidoSdkHolder.initialise(host, new com.qualevik.fido.client.sdk.core.IUafInitialiseCallback() {
            @Override
            public void onUafInitialiseComplete() {
                ready[0] = true;
            }

            @Override
            public void onUafInitialiseFailed(int code, String message) {
                fail(message);
            }
        });
        TokenTestSupport.await(() -> ready[0]);
        // The outer JSON holds "response" as a string that is itself JSON with an empty list, code
        // 1498 and message "refused". It is sent as URL-safe Base64 without line wraps, and the
        // thrown error must carry that code and that message.
        String json = "{\"response\":\"{\\\"fidoBioAuthenticationResponse\\\":\\\"[]\\\",\\\"fidoBioResponseCode\\\":1498,\\\"fidoBioResponseMsg\\\":\\\"refused\\\"}\"}";
        try {
            AuthAppLauncher.processCreateAuthenticationResponse(
                    Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP));
            fail("a refused result must throw");
        } catch (FidoAppException e) {
            assertEquals(1498, e.getError().getCode());
            assertEquals("refused", e.getError().getMessage());
        }
    }

    @Test
    public void malformedV2ResultIsThrown() {
        try {
            // Text that is not JSON must throw FidoAppException with SERVER_RESPONSE_NOT_FOUND's
            // code.
            AuthAppLauncher.processCreateAuthenticationResponse(
                    Base64.encodeToString("not json".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP));
            fail("a malformed result must throw");
        } catch (FidoAppException e) {
            assertEquals(Error.SERVER_RESPONSE_NOT_FOUND.getCode(), e.getError().getCode());
        }
    }

    @Test
    public void preAuthenticationBackIsAUserCancel() throws Exception {
        SotpNavigator.startPreAuthentication("token-1", "P", true,
                Base64.encodeToString("<p>tips</p>".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), false, "01", null, null, host);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(com.telletro.boc.sotp.ui.PreAuthentication.class, intent).setup().get();
        // Back on the pre-authentication screen must finish it with USER_CANCELLED as the result
        // code. getBooleanExtra is given true as its default, so the check passes only if
        // hasTransaction is really set to false.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode(), shadowOf(screen).getResultCode());
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("hasTransaction", true));
    }

    @Test
    public void preAuthenticationWithoutTipsOpensTheTips() throws Exception {
        // With null tips, calling securityTips must still show a dialog.
        SotpNavigator.startPreAuthentication("token-1", "P", true, null, false, "01", null, null, host);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        com.telletro.boc.sotp.ui.PreAuthentication screen = Robolectric.buildActivity(com.telletro.boc.sotp.ui.PreAuthentication.class, intent).setup().get();
        screen.securityTips(null);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void softTokenRegistrationWithoutRequestIsAnError() throws Exception {
        // A registration started with a null request ends with result code 901.
        SotpNavigator.startRegistration("C1", "MBK", "token-1", "com.brilalix.com", null, host);
        assertEquals(901, runStarted().getResultCode());
    }

    @Test
    public void softTokenPreRegistrationVerifiesTheDevice() throws Exception {
        // An empty auth type still yields a request whose authType is "B". On model SM-J100H with
        // "P", pre-registration ends with 553 and no FIO key is stored.
        SotpNavigator.startPreRegistration("C1", "MBK", null, "", host);
        ShadowActivity done = runStarted();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        String json = new String(Base64.decode(done.getResultIntent().getStringExtra("response"), Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"authType\":\"B\""));

        ShadowBuild.setModel("SM-J100H");
        SotpNavigator.startPreRegistration("C1", "MBK", null, "P", host);
        assertEquals(553, runStarted().getResultCode());
        assertNull(AppPreferences.getFioKey());
    }

    /**
     * Detected hardware, one enrolled finger and the USE_FINGERPRINT grant, shared by the
     * fingerprint tests.
     */
    private void enrolFinger() {
        FingerprintManager fm = (FingerprintManager) host.getSystemService(Context.FINGERPRINT_SERVICE);
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(fm);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
    }

    @Test
    public void fingerprintBaselineIsTakenThenUnchanged() throws Exception {
        enrolFinger();
        AppPreferences.setFioKey("fio-1");
        // With a finger enrolled and a FIO key set, the first call reports no change and leaves a
        // "default_key" entry in the AndroidKeyStore; a second call with nothing changed still
        // reports false.
        assertFalse(AuthAppLauncher.isFingerprintChanged(host));
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("default_key"));
        assertFalse(AuthAppLauncher.isFingerprintChanged(host));
    }

    @Test
    public void fingerprintForSoftTokenFollowsTheServersDeviceCheck() throws Exception {
        enrolFinger();
        // Even with a finger enrolled, switching the model to "Nokia 3" makes fingerprint
        // unavailable for the soft token.
        assertTrue(SotpNavigator.isFingerprintAuthAvailable(host));
        ShadowBuild.setModel("Nokia 3");
        assertFalse(SotpNavigator.isFingerprintAuthAvailable(host));
    }
}
