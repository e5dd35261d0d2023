/*
 * Runs the FIO fingerprint flows end to end against the server held by TokenTestBase. device()
 * fakes an enrolled fingerprint on a secure keyguard. register() completes a registration before
 * every test, relaying the challenge and the verdict through the server as the page would.
 * touchSensor is the shared step: it builds the screen a launcher started, builds the capture
 * screen that screen opens, and fires a successful fingerprint. The tests then check v1 and v2
 * authentication results and the portal's fingerprint-changed answer.
 */
package com.telletro.boc;

import static com.telletro.boc.TokenTestSupport.decode;
import static com.telletro.boc.TokenTestSupport.encode;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.webkit.WebView;

import com.brilalix.com.action.Portal;
import com.brilalix.com.branch.MbkFragment;
import com.google.gson.JsonParser;
import com.qualevik.sdk.device.DeviceRegistry;
import com.telletro.boc.authapp.http.AppPreferences;
import com.telletro.boc.authapp.http.AuthAppLauncher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

/** FIO registration with its finish, then fingerprint authentication v1 and v2 against the server, and the portal page told of a changed finger. */
@RunWith(RobolectricTestRunner.class)
public class FioFlowTest extends TokenTestBase {
    /** The app's MainActivity on the portal page, whose links the page follows. */
    @Rule
    public final Portal portal = new Portal();
    /**
     * Shadow of the host's FingerprintManager, set in device() and used both to change the
     * enrolled fingers and to fire a successful authentication.
     */
    private ShadowFingerprintManager sensor;

    /** The phone's enrolled finger, there before the SDK starts. */
    @Override
    void device() throws Exception {
        // Adds a device entry matching any model ("*") at the running SDK_INT, with api
        // fingerprint and ui auto.
        DeviceRegistry.loadDevicesFromString("<devices append=\"true\"><device><model>*</model>"
                + "<os>" + android.os.Build.VERSION.SDK_INT + "</os><api>fingerprint</api><ui>auto</ui></device></devices>");
        sensor = Shadow.extract(host.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // Alongside the enrolled finger, marks the keyguard secure and grants USE_FINGERPRINT.
        shadowOf(host.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
    }

    /** Jobs 3 and 4 as the page drives them: the key stored is the server's FIO id. */
    @Before
    public void register() throws Exception {
        // encodeFioRequest yields URL-safe Base64 while the server takes the JSON, so the request
        // is decoded before posting and the challenge is encoded again for the launcher.
        String challenge = TokenTestSupport.post(server, "/fiorp/v1/regRequests", decode(AuthAppLauncher.encodeFioRequest("C9", "MBK")));
        AuthAppLauncher.startRegistration("C9", "MBK", "token-9", "com.brilalix.com", encode(challenge), host);
        // Runs the registration screen through a fingerprint touch and returns its result.
        ShadowActivity reg = touchSensor();
        assertEquals(Activity.RESULT_OK, reg.getResultCode());
        String verdict = TokenTestSupport.post(server, "/fiorp/v1/regResponses", decode(reg.getResultIntent().getStringExtra("response")));
        AuthAppLauncher.processRegistrationResponse(encode(verdict));
        // Registration counts as finished only when the stored FIO key equals the fioId the server
        // put in its first reply.
        assertEquals(JsonParser.parseString(challenge).getAsJsonObject().get("fioId").getAsString(), AppPreferences.getFioKey());
    }

    /** Runs the screen the host started, touching the sensor on the capture screen it opens. */
    private ShadowActivity touchSensor() throws Exception {
        // Takes the activity the host started for result and builds it; that screen starts the
        // capture screen, which is built next, before the looper is idled and the touch is fired.
        ActivityController<? extends Activity> controller = TokenTestSupport.build(shadowOf(host).getNextStartedActivityForResult().intent);
        TokenTestSupport.build(TokenTestSupport.nextStarted());
        shadowOf(Looper.getMainLooper()).idle();
        sensor.authenticationSucceeds();
        // Returns once the first screen is finishing, which is when its result code and intent can
        // be read.
        TokenTestSupport.await(controller.get()::isFinishing);
        return shadowOf(controller.get());
    }

    /**
     * Reads the integer fidoBioResponseCode from a JSON reply; it throws if the field is absent.
     */
    private static int code(String json) {
        return JsonParser.parseString(json).getAsJsonObject().get("fidoBioResponseCode").getAsInt();
    }

    @Test
    public void v1AuthenticationIsConfirmedByTheServer() throws Exception {
        // v1 posts nothing: the screen's own response must already carry 1200.
        AuthAppLauncher.startAuthentication("token-9", host);
        ShadowActivity done = touchSensor();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        assertEquals(1200, code(done.getResultIntent().getStringExtra("response")));
    }

    @Test
    public void v2AuthenticationPassesTheServersCheckAndIsApplied() throws Exception {
        AuthAppLauncher.startAuthenticationV2("token-9", host, "txn");
        ShadowActivity done = touchSensor();
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        // v2 posts the screen's response to the server, whose verdict must carry 1200. Applying
        // that verdict locally must then not throw.
        String verdict = TokenTestSupport.post(server, "/fio/v1/authenticationResponses", decode(done.getResultIntent().getStringExtra("response")));
        assertEquals(1200, code(verdict));
        AuthAppLauncher.processCreateAuthenticationResponse(encode(verdict));
    }

    /** A finger enrolled after the registration leaves its key unusable: the portal page is told the fingers changed. */
    @Test
    public void anotherEnrolledFingerIsReportedAsAChange() throws Exception {
        // The WebView of the portal activity's MBK fragment follows the page's fpChanged link.
        // follow returns the javascript URL the app sends back to the page.
        WebView page = ((MbkFragment) portal.activity.getSupportFragmentManager().findFragmentByTag("MBK")).getWebView();
        String fpChanged = portal.portal().get("fpChanged");
        assertEquals(changed("false"), Portal.follow(page, fpChanged));
        // Raising the enrolled count from one to two after registration flips the answer from
        // "false" to "true".
        sensor.setDefaultFingerprints(2);
        assertEquals(changed("true"), Portal.follow(page, fpChanged));
    }

    /**
     * The JavaScript callback the app answers with: action fingerprint, method
     * isFingerPrintChanged, and result as a quoted string inside the JSON argument.
     */
    private static String changed(String result) {
        return "javascript:actionCallback('fingerprint','isFingerPrintChanged','{\"result\":\"" + result + "\"}','')";
    }
}
