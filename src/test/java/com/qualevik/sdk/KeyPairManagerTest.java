/*
 * Checks the KeyPairManager life cycle on one EC key alias: created by the first manager, found by
 * a second, used to sign, then removed. The signature is checked with a standard SHA256withECDSA
 * verifier against the manager's X.509-encoded public key. So the test holds only if the manager
 * signs exactly the bytes passed to setData.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qualevik.sdk.fingerprint.AuthCallback;
import com.qualevik.sdk.fingerprint.KeyPairManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class KeyPairManagerTest {

    @Test
    public void createsAKeyPairOnceSignsWithItAndKeepsItHealthy() throws Exception {
        Application app = SdkTestSupport.start();
        String alias = UUID.randomUUID().toString();
        // The random alias keeps this key apart from keys made by other tests in the same key
        // store.
        KeyPairManager first = new KeyPairManager(app, alias, null, KeyPairManager.FLAG_EC_KEY);
        assertTrue(first.wasKeyCreated());
        // A second manager finds the key: the existence check must not delete it.
        KeyPairManager second = new KeyPairManager(app, alias, null, KeyPairManager.FLAG_EC_KEY);
        assertFalse(second.wasKeyCreated());
        assertTrue(second.hasKeys());
        assertFalse(second.isKeyInvalidated());

        byte[] data = "challenge".getBytes();
        second.setData(data);
        final byte[][] signed = new byte[1][];
        // signed[0] is checked right after this call, so the callback must deliver its data before
        // signWithCallback returns. Any status or error fails the test.
        second.signWithCallback(new AuthCallback() {
            @Override
            public void onStatus(int status) {
                throw new AssertionError("status " + status);
            }

            @Override
            public void onData(byte[] bytes) {
                signed[0] = bytes;
            }

            @Override
            public void onError(int code) {
                throw new AssertionError("error " + code);
            }
        });
        assertNotNull(signed[0]);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(second.getPublicKeyEncoded())));
        verifier.update(data);
        assertTrue(verifier.verify(signed[0]));

        // Removal goes by alias through the static method, and the existing manager then reports
        // no keys.
        KeyPairManager.removeKeys(app, alias);
        assertFalse(second.hasKeys());
    }
}
