package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.keydata.KeyData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6VerifierGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.Deflater;

public class Srp6ClientStrategy implements SrpClient {

  private SRP6ClientSession clientSession;
  private Gson gson;

  /**
   * Parses the shared parameters only, for the verifier path.
   */
  private HandshakeData readParams(Bundle metadata) {
    HandshakeData data = new HandshakeData();
    populateParams(data, metadata);
    return data;
  }

  /**
   * HTML escaping is disabled so base64 padding '=' stays literal in the JSON instead of becoming
   * a unicode escape.
   */
  private Gson getGson() {
    if (gson == null) {
      gson = new GsonBuilder()
        .disableHtmlEscaping()
        .create();
    }
    return gson;
  }
  /**
   * A null number stays null, and Gson's default then leaves that field out of the JSON.
   */
  private String toBase64(BigInteger i) {
    return i == null ? null : Base64.encodeToString(BigIntegerUtils.bigIntegerToBytes(i), Base64.NO_WRAP);
  }

  /**
   * Each of I, H, g, s and N must be present, or getRequiredParam throws. g is parsed as decimal
   * text, while s and N are base64 bytes read as unsigned big-endian numbers. An unrecognised H
   * yields a null hash name.
   */
  private void populateParams(HandshakeData data, Bundle metadata) {
    data.userId = SrpUtils.getRequiredParam("I", metadata);
    data.hashAlgorithm = SrpUtils.hashAlgorithmFor(SrpUtils.getRequiredParam("H", metadata));
    data.generator = new BigInteger(SrpUtils.getRequiredParam("g", metadata));
    data.salt = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(SrpUtils.getRequiredParam("s", metadata), Base64.DEFAULT));
    data.modulus = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(SrpUtils.getRequiredParam("N", metadata), Base64.DEFAULT));
  }

  /**
   * The verifier v goes into keyName; M1 and A are null here, so the payload holds only that
   * field.
   */
  private byte[] generateVerifier(String passcode, Bundle requestBundle) {
    HandshakeData data = readParams(requestBundle);
    SRP6CryptoParams cryptoParams = new SRP6CryptoParams(data.modulus, data.generator, data.hashAlgorithm);

    SRP6VerifierGenerator gen = new SRP6VerifierGenerator(cryptoParams);
    gen.setXRoutine(new SrpXRoutine());
    BigInteger v = gen.generateVerifier(data.salt, data.userId, passcode);

    Log.d("DAON", "XRoutine: " + "s,I: " + BigIntegerUtils.toHex(data.salt) + ", " + new String(data.userId));

    return buildPayload(v, null,null);
  }

  /**
   * Field roles: keyName carries v, keyValue carries M1, keyType carries A, each base64 without
   * line wrapping.
   */
  private byte[] buildPayload(BigInteger v, BigInteger m1, BigInteger a) {
    KeyData keyData = new KeyData();
    keyData.keyName = toBase64(v);
    keyData.keyValue = toBase64(m1);
    keyData.keyType = toBase64(a);
    byte[] keyDataBytes = getGson().toJson(keyData).getBytes();

    return compress(keyDataBytes);
  }

  /**
   * Feeds the whole input, marks it finished, then drains 1024 bytes at a time until the deflater
   * reports completion, so output of any length is collected.
   */
  private byte[] compress(byte[] content) {
    Deflater deflater = new Deflater();
    deflater.setInput(content);

    ByteArrayOutputStream out = new ByteArrayOutputStream(content.length);
    deflater.finish();

    byte[] buffer = new byte[1024];
    while (!deflater.finished()) {
      int count = deflater.deflate(buffer); // number of compressed bytes written to the buffer
      out.write(buffer, 0, count);
    }
    deflater.end();
    try {
      out.close();
    } catch (IOException e) {
      throw new RuntimeException("Failed to close compression output stream", e);
    }
    return out.toByteArray();
  }

  /**
   * The same parameters as registration, plus the server's public value B.
   */
  private HandshakeData readClientParams(Bundle metadata) {
    HandshakeData data = new HandshakeData();

    populateParams(data, metadata);
    data.serverPublicKey = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(SrpUtils.getRequiredParam("B", metadata), Base64.DEFAULT));

    return data;
  }

  /**
   * step1 takes the identity and passcode; step2 takes the group, salt and B and yields M1 and A.
   * The session is kept in a field for the M2 check, and a library failure becomes an unchecked
   * exception.
   */
  private byte[] createClientCredentials(String passcode, Bundle metadata) {
    HandshakeData data = readClientParams(metadata);
    SRP6CryptoParams config = new SRP6CryptoParams(data.modulus, data.generator, data.hashAlgorithm);

    clientSession = new SRP6ClientSession();
    clientSession.setXRoutine(new SrpXRoutine());
    clientSession.step1(data.userId, passcode);
    BigInteger m1, a;
    try {
      SRP6ClientCredentials creds = clientSession.step2(config, data.salt, data.serverPublicKey);
      m1 = creds.M1;
      a = creds.A;
    } catch (SRP6Exception e) {
      throw new RuntimeException("Failed to create client SRP credentials.", e);
    }
    return buildPayload(null, m1, a);
  }

  @Override
  public boolean verifyMutualAuth(Bundle requestBundle, Bundle resultBundle) {
    if (clientSession != null) {
      BigInteger M2 = null;
      if (resultBundle != null) {
        String M2b64 = resultBundle.getString("M2", null);
        if (M2b64 != null) {
          M2 = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(M2b64, Base64.DEFAULT));
        } else {
          Log.e("DAON", "M2 mutual authentication value missing");
          return false;
        }
      }
      try {
        clientSession.step3(M2);
      } catch (SRP6Exception e) {
        if (e.getCauseType() == SRP6Exception.CauseType.BAD_CREDENTIALS) {
          Log.e("DAON", "Bad credentials on validating M2", e);
          return false;
        } else {
          Log.e("DAON", "Unexpected SRP6 Exception on validating M2", e);
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public byte[] generateCredentials(String passcode, Bundle requestBundle, boolean newRegistration) {
    if (newRegistration) {
      return generateVerifier(passcode, requestBundle);
    } else {
      return createClientCredentials(passcode, requestBundle);
    }
  }

  /**
   * Holds the parsed handshake values; serverPublicKey stays null on the verifier path.
   */
  private class HandshakeData {
    public String userId;
    public String hashAlgorithm;
    public BigInteger generator;
    public BigInteger modulus;
    public BigInteger salt;
    public BigInteger serverPublicKey;

  }



}
