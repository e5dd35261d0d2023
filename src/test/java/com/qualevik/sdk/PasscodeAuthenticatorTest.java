/*
 * Drives the passcode authenticator through enrolment, signing, verification, lockout and key
 * removal by typing into the capture screen's fields. enter sets the text and sends an Enter
 * key-up, which is how a code gets submitted. The first test keeps one key id throughout, so each
 * stage depends on the one before. The enrolled code 2580 is needed to verify, and the lock
 * settings govern the wrong-code stage.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.storage.SecureStorage;
import com.qualevik.sdk.authenticator.storage.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PasscodeAuthenticatorTest {

    private static void enter(EditText field, String text) {
        field.setText(text);
        // Only a key-up event is sent; the screen submits the code on it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void enrolsRefusesWeakCodeVerifiesAndLocksAfterFailures() throws Exception {
        Application app = SdkTestSupport.start();
        Authenticator passcode = AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.PASSCODE);
        String key = UUID.randomUUID().toString();

        // enrol: the weak code is refused, a good one is stored and its key pair made
        SdkTestSupport.Events enrol = new SdkTestSupport.Events();
        Bundle rules = new Bundle();
        // A comma-separated list of codes that enrolment refuses.
        rules.putString("weakcodes", "1234,0000");
        passcode.authenticate(key, rules, enrol);
        CaptureActivity screen = SdkTestSupport.showCapture(app);
        EditText pin = screen.findViewById(R.id.pin);
        EditText confirm = screen.findViewById(R.id.confirm);
        pin.setText("1234");
        enter(confirm, "1234");
        // A refused code clears the pin field and reports nothing to the callback.
        assertEquals("", pin.getText().toString());
        assertNull(enrol.message);
        pin.setText("2580");
        enter(confirm, "2580");
        SdkTestSupport.waitFor(() -> enrol.message != null);
        assertEquals(key, enrol.message);
        // the FIDO layer signs with the new key in the key store the capture reported
        byte[] data = "assertion".getBytes();
        // keyStoreType from getInfo names the store the capture used for the key, and signWithKey
        // needs it to find the key.
        byte[] signature = passcode.signWithKey(key, passcode.getInfo().getString("keyStoreType"), data);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(passcode.getPublicKey(key))));
        verifier.update(data);
        assertTrue(verifier.verify(signature));

        // verify with the right code
        Bundle lock = new Bundle();
        // Two failed attempts are allowed before locking; the limit is passed as a string.
        lock.putString("lock.max.attempts", "2");
        SdkTestSupport.Events verify = new SdkTestSupport.Events();
        passcode.authenticate(new Authenticator.KeyEntry[]{new Authenticator.KeyEntry(key)}, lock, verify);
        enter((EditText) SdkTestSupport.showCapture(app).findViewById(R.id.pin), "2580");
        SdkTestSupport.waitFor(() -> verify.keys != null);
        assertArrayEquals(new String[]{key}, verify.keys);

        // two wrong codes lock the authenticator for a while
        SdkTestSupport.Events wrong = new SdkTestSupport.Events();
        passcode.authenticate(new Authenticator.KeyEntry[]{new Authenticator.KeyEntry(key)}, lock, wrong);
        EditText field = SdkTestSupport.showCapture(app).findViewById(R.id.pin);
        enter(field, "1111");
        SdkTestSupport.waitFor(() -> wrong.results == 1);
        // After the first wrong code, one attempt remains, reported in an intermediate result.
        assertEquals(1, wrong.result.getInt("attemptsRemaining"));
        enter(field, "2222");
        SdkTestSupport.waitFor(() -> wrong.error != -1);
        // The second wrong code ends the session with code 7 and leaves a temporary lock.
        assertEquals(7, wrong.error);
        assertEquals(Authenticator.Lock.TEMPORARY, passcode.getLockState());

        SdkTestSupport.Events locked = new SdkTestSupport.Events();
        passcode.authenticate(new Authenticator.KeyEntry[]{new Authenticator.KeyEntry(key)}, lock, locked);
        // Checked with no wait, so while locked the code 7 must arrive before authenticate
        // returns.
        assertEquals(7, locked.error);
    }

    @Test
    public void removingKeysDeletesBothStoredPasscodeForms() throws Exception {
        Application app = SdkTestSupport.start();
        Authenticator passcode = AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.PASSCODE);
        // a plain code kept from an older version beside the hashed one of a later enrolment
        SecureStorage storage = StorageUtils.openStorageFor(app, passcode.getId());
        // Both stored forms are written. removeKeys must clear both, even for a random key id that
        // was never enrolled.
        storage.put("daon.passcode", "2580");
        storage.put("daon.passcode2", "hashed");
        assertTrue(passcode.removeKeys(UUID.randomUUID().toString()));
        assertNull(storage.getString("daon.passcode"));
        assertNull(storage.getString("daon.passcode2"));
    }
}
