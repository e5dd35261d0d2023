/*
 * Runs the OTP authenticator end to end against a server key made in the test. Registration passes
 * the server certificate chain as a JSON array of URL-safe, unpadded base64 certificates, and gets
 * back the device's ECDH public key. Generation then yields an eight-digit value. The test
 * recomputes that value as the server would: from the shared ECDH secret with the device-state
 * bits folded in, accepted for the current or the previous 30-second step.
 */
package com.qualevik.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.sdk.authenticator.time.TimeProvider;
import com.qualevik.sdk.crypto.otp.Totp;
import com.scottyab.rootbeer.RootBeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class OtpAuthenticatorTest {

    @Test
    public void registersWithTheServerKeyThenGeneratesTheServersOtp() throws Exception {
        Application app = SdkTestSupport.start();
        // The server's leaf key and certificate (made here with the key store stand-in).
        String leaf = UUID.randomUUID().toString();
        KeyStore store = SdkTestSupport.newKeyPair(leaf);
        // A one-element JSON array built by hand around the encoded certificate.
        String chain = "[\"" + Base64.encodeToString(store.getCertificate(leaf).getEncoded(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "\"]";

        Authenticator otp = AuthenticatorRegistry.getAuthenticator(Authenticator.Factor.OTP);
        SdkTestSupport.Events reg = new SdkTestSupport.Events();
        Bundle request = new Bundle();
        request.putString("ootpKeyChain", chain);
        String key = UUID.randomUUID().toString();
        otp.authenticate(key, request, reg);
        SdkTestSupport.waitFor(() -> reg.message != null || reg.error != -1);
        // The base64 X.509 public key of the device's ECDH key pair, available after registration.
        String devicePub = otp.getInfo().getString("otp.ecdhPubKey");
        assertNotNull(devicePub);

        SdkTestSupport.Events gen = new SdkTestSupport.Events();
        otp.authenticate(new Authenticator.KeyEntry[]{new Authenticator.KeyEntry(key)}, new Bundle(), gen);
        SdkTestSupport.waitFor(() -> gen.keys != null || gen.error != -1);
        String value = otp.getInfo().getString("otpValue");

        // The server side: ECDH seed, last byte masked with the device state, TOTP-SHA256, 8 digits.
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init((PrivateKey) store.getKey(leaf, null));
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(devicePub, Base64.DEFAULT))), true);
        byte[] seed = agreement.generateSecret();
        // This host reports itself rooted or debuggable through the same checks; the OTP says so.
        boolean rooted = new RootBeer(app).isRooted();
        boolean debuggable = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        seed[seed.length - 1] ^= (byte) ((rooted ? 4 : 0) | (debuggable ? 2 : 0));
        // 30-second steps, 8 digits, HMAC-SHA256. The %08d format below keeps leading zeros, so
        // 1234567 prints as 01234567.
        Totp totp = new Totp(30, TimeUnit.SECONDS, 8, Totp.SHA256_ALGORITHM);
        SecretKeySpec secret = new SecretKeySpec(seed, Totp.SHA256_ALGORITHM);
        // The time comes from the SDK's TimeProvider, not directly from the system clock.
        long now = TimeProvider.getCurrentTime().getTime().getTime();
        // the time step may have turned between the two computations
        assertTrue(value.equals(String.format("%08d", totp.generateAt(secret, new Date(now))))
                || value.equals(String.format("%08d", totp.generateAt(secret, new Date(now - 30_000L)))));
    }
}
