/*
 * Drives the fingerprint authenticator under Robolectric through two sensor paths: the system
 * biometric prompt, and the platform FingerprintManager with the SDK's own FingerprintDialog.
 * startWithSecureLockScreen marks the keyguard secure before SdkTestSupport.start. platformSensor
 * appends a wildcard device profile that selects the fingerprint API, and enrols one finger on the
 * shadow sensor. Each test calls authenticate and opens the capture screen. It then makes the
 * shadow sensor or prompt fail or succeed, and waits on the Events recorder.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.sdk.device.DeviceRegistry;
import com.qualevik.sdk.fingerprint.FingerprintDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticatorTest {

    private static Authenticator startWithSecureLockScreen(Application app) throws Exception {
        // Set before start, so the secure lock screen is already in place when the SDK starts and
        // the authenticator is fetched.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        SdkTestSupport.start();
        return AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.FINGERPRINT);
    }

    /** This host's sensor is the platform FingerprintManager (no biometric prompt UI), with one finger enrolled. */
    private static ShadowFingerprintManager platformSensor(Application app) throws Exception {
        // append="true" keeps the existing profiles. The wildcard model at this host's SDK level
        // selects the fingerprint API with ui auto for any model.
        DeviceRegistry.loadDevicesFromString("<devices append=\"true\"><device><model>*</model>"
                + "<os>" + android.os.Build.VERSION.SDK_INT + "</os><api>fingerprint</api><ui>auto</ui></device></devices>");
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    @Test
    public void enrolsThroughTheBiometricPrompt() throws Exception {
        // Without a device profile, Pie and later use the system biometric prompt.
        DeviceRegistry.unregister("*");
        Application app = RuntimeEnvironment.getApplication();
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        // The biometric manager must report that it can authenticate for the prompt path to go
        // ahead.
        biometrics.setCanAuthenticate(true);
        Authenticator fingerprint = startWithSecureLockScreen(app);
        String key = UUID.randomUUID().toString();

        SdkTestSupport.Events enrol = new SdkTestSupport.Events();
        fingerprint.authenticate(key, new Bundle(), enrol);
        SdkTestSupport.showCapture(app);
        // The prompt appears asynchronously, so the test waits for it before making it succeed.
        SdkTestSupport.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Waits for either outcome, so a failure shows up in the assertion below instead of as a
        // timeout.
        SdkTestSupport.waitFor(() -> enrol.message != null || enrol.error != -1);
        assertEquals(key, enrol.message);
    }

    @Test
    public void keepsTheSuccessIconShownAfterAFailedTouch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = platformSensor(app);
        Authenticator fingerprint = startWithSecureLockScreen(app);

        fingerprint.authenticate(UUID.randomUUID().toString(), new Bundle(), new SdkTestSupport.Events());
        SdkTestSupport.showCapture(app);
        // Lets the capture screen attach its dialog and start listening before the sensor events
        // fire.
        shadowOf(Looper.getMainLooper()).idle();
        // A failed touch is followed straight away by a success. 1.1 s later the dialog must still
        // show the success icon, not return to the failed touch's state.
        sensor.authenticationFails();
        sensor.authenticationSucceeds();
        // a second after the failed touch, the result is still on screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ImageView icon = null;
        // Searches the last capture screen's fragments for a FingerprintDialog that has a view. If
        // none is found, icon stays null and the assertion fails.
        for (android.app.Fragment f : SdkTestSupport.lastCapture.getFragmentManager().getFragments()) {
            if (f instanceof FingerprintDialog && f.getView() != null) {
                icon = f.getView().findViewById(com.qualevik.sdk.fingerprint.R.id.fingerprint_icon);
            }
        }
        assertEquals(com.qualevik.sdk.fingerprint.R.drawable.ic_fingerprint_success,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void enrolsAndVerifiesWithTheSensor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = platformSensor(app);
        Authenticator fingerprint = startWithSecureLockScreen(app);
        String key = UUID.randomUUID().toString();

        SdkTestSupport.Events enrol = new SdkTestSupport.Events();
        fingerprint.authenticate(key, new Bundle(), enrol);
        SdkTestSupport.showCapture(app);
        shadowOf(Looper.getMainLooper()).idle();
        sensor.authenticationSucceeds();
        SdkTestSupport.waitFor(() -> enrol.message != null || enrol.error != -1);
        // -1 shows that no error was reported alongside the message.
        assertEquals(-1, enrol.error);
        assertEquals(key, enrol.message);

        SdkTestSupport.Events verify = new SdkTestSupport.Events();
        // Verification passes the enrolled key as a KeyEntry array, whereas enrolment passes the
        // key id string.
        fingerprint.authenticate(new Authenticator.KeyEntry[]{new Authenticator.KeyEntry(key)}, new Bundle(), verify);
        SdkTestSupport.showCapture(app);
        shadowOf(Looper.getMainLooper()).idle();
        sensor.authenticationFails();
        // A failed touch yields one intermediate result, and the session stays open for another
        // try.
        SdkTestSupport.waitFor(() -> verify.results == 1);
        sensor.authenticationSucceeds();
        SdkTestSupport.waitFor(() -> verify.keys != null || verify.error != -1);
        // Success returns exactly the key that was asked for.
        assertArrayEquals(new String[]{key}, verify.keys);
    }
}
