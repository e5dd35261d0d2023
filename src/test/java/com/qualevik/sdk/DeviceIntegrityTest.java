/*
 * Checks the device checks the SDK makes from the build and settings, and its choice of sensor API
 * from device profiles. The first test changes Robolectric's build tags, the ADB setting and the
 * package's signing certificate in turn, and reads IntegrityChecker after each change. The second
 * adds and removes profiles in DeviceRegistry, which is shared static state, and removes the
 * profile it added again at the end.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import com.qualevik.sdk.device.DeviceProfile;
import com.qualevik.sdk.device.DeviceRegistry;
import com.qualevik.sdk.fingerprint.KeyPairManager;
import com.qualevik.sdk.integrity.IntegrityChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.security.KeyStore;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceIntegrityTest {

    @Test
    public void reportsRootAndAdbFromTheBuild() throws Exception {
        Application app = SdkTestSupport.start();
        // "test-keys" in the build tags marks the build as rooted.
        ShadowBuild.setTags("test-keys");
        assertTrue(IntegrityChecker.isDeviceRooted());
        // keys made on a build signed with test keys count as compromised
        assertTrue(new KeyPairManager(app, UUID.randomUUID().toString(), null, KeyPairManager.FLAG_EC_KEY).isCompromised());

        // ADB reads as off before the setting is written.
        assertFalse(IntegrityChecker.isAdbEnabled(app));
        // (a device redirects this moved key to Settings.Global; the host keeps it where it is put)
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(IntegrityChecker.isAdbEnabled(app));
        // signed with a release certificate, not the debug one
        String release = UUID.randomUUID().toString();
        KeyStore store = SdkTestSupport.newKeyPair(release);
        // Replaces the package's signatures with a certificate newly made in the test, so it
        // cannot match the debug certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(store.getCertificate(release).getEncoded())};
        assertFalse(IntegrityChecker.hasDebugSignature(app));
    }

    @Test
    public void choosesTheSensorApiFromTheDeviceProfile() {
        ShadowBuild.setModel("ACME-P7");
        // Removing the wildcard profile and any earlier ACME-P profile leaves the defaults:
        // biometric mode without system UI.
        DeviceRegistry.unregister("*");
        DeviceRegistry.unregister("ACME-P");
        assertEquals(DeviceProfile.AuthModes.BIOMETRIC, DeviceRegistry.getCurrentAuthMode());
        assertFalse(DeviceRegistry.usesSystemUi());
        // A profile named ACME-P at the current SDK level is picked up for the model ACME-P7,
        // switching both the mode and the UI.
        DeviceRegistry.register(new DeviceProfile("ACME-P", Build.VERSION.SDK_INT, DeviceProfile.AuthModes.FINGERPRINT, DeviceProfile.UiModes.SYSTEM));
        assertEquals(DeviceProfile.AuthModes.FINGERPRINT, DeviceRegistry.getCurrentAuthMode());
        assertTrue(DeviceRegistry.usesSystemUi());
        // The registry outlives this test, so the added profile is removed again.
        DeviceRegistry.unregister("ACME-P");
    }
}
