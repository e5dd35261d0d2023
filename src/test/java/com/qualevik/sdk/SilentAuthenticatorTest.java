/*
 * Runs the SILENT authenticator from the registry with no screen. Registering a random key must
 * echo it through onMessage, authenticating with that key must report it through onKeys, and an
 * unknown key must end in error 2005 alone. Each step uses its own Events, so a callback from one
 * step cannot satisfy the next.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SilentAuthenticatorTest {

    @Test
    public void registersAndAuthenticatesWithoutUi() throws Exception {
        SdkTestSupport.start();
        Authenticator silent = AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.SILENT);
        String key = UUID.randomUUID().toString();

        SdkTestSupport.Events reg = new SdkTestSupport.Events();
        silent.authenticate(key, new Bundle(), reg);
        // Waits for either outcome, so an error ends the wait at once and the assertion shows what
        // arrived instead of timing out.
        SdkTestSupport.waitFor(() -> reg.message != null || reg.error != -1);
        assertEquals(key, reg.message);

        SdkTestSupport.Events auth = new SdkTestSupport.Events();
        silent.authenticate(new Authenticator.KeyEntry[]{new Authenticator.KeyEntry(key)}, new Bundle(), auth);
        SdkTestSupport.waitFor(() -> auth.keys != null || auth.error != -1);
        assertArrayEquals(new String[]{key}, auth.keys);

        SdkTestSupport.Events unknown = new SdkTestSupport.Events();
        silent.authenticate(new Authenticator.KeyEntry[]{new Authenticator.KeyEntry("no-such-key")}, new Bundle(), unknown);
        SdkTestSupport.waitFor(() -> unknown.error != -1);
        // A last idle runs anything still queued after the error, so a late onKeys would be
        // recorded before assertNull checks for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2005, unknown.error);
        // the error is the unknown key's only answer: no keys of the earlier one follow it
        assertNull(unknown.keys);
    }
}
