/*
 * Computes the SRP private value x as H(s | H(I ":" P)) with the digest supplied by the srp6
 * library. For identity "alice" and password "pw", the inner input is the 8 bytes "alice:pw". Its
 * digest is hashed after the raw salt bytes, and the final digest is read as an unsigned
 * big-endian number. digest(innerContent) resets the digest, so the salt update starts a fresh
 * hash.
 */
package com.qualevik.sdk.authenticator.srp;

import android.util.Log;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.XRoutine;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SrpXRoutine implements XRoutine {

  @Override
  public BigInteger computeX(final MessageDigest messageDigest, final byte[] s, final byte[] identity, final byte[] password) {
    // compute the inner digest ( identity : basic_password )
    final byte[] colon = new byte[]{(byte) ':'};
    final byte[] innerContent = new byte[identity.length + colon.length + password.length];
    System.arraycopy(identity, 0, innerContent, 0, identity.length);
    System.arraycopy(colon, 0, innerContent, identity.length, colon.length);
    System.arraycopy(password, 0, innerContent, identity.length + colon.length, password.length);

    final byte[] innerDigest = messageDigest.digest(innerContent);

    messageDigest.update(s);
    messageDigest.update(innerDigest);
    final byte[] finalDigest = messageDigest.digest();

    final BigInteger x = BigIntegerUtils.bigIntegerFromBytes(finalDigest);

    Log.d("DAON", "XRoutine: " + "I: " + new String(identity));

    return x;
  }
}
