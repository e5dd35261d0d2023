/*
 * Helpers for reading SRP parameters from a request bundle. Hash codes map to digest names, with
 * null for unknown codes, while missing required keys stop processing with an exception.
 */
package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.support.BundleUtils;

public class SrpUtils {

  public static String hashAlgorithmFor(String srpParameter) {
    if (srpParameter == null) {
      return null;
    }
    switch (srpParameter) {
      case "H1":
        return "SHA-256";
      case "H2":
        return "SHA-512";
      default:
        return null;
    }
  }

  /**
   * Throws an unchecked exception naming the missing key, which callers in this package let
   * propagate.
   */
  public static String getRequiredParam(String key, Bundle metadata) {
    String resultStr = BundleUtils.getString(metadata, key, null);
    if (resultStr == null) {
      throw new RuntimeException("Missing mandatory SRP parameter, " + key + ".");
    }
    return resultStr;
  }


}
