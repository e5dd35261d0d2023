/*
 * Hands the passcode back as its raw bytes in the platform default charset, and accepts every
 * server response without checking it.
 */
package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;

public class PassthroughStrategy implements SrpClient {

  @Override
  public byte[] generateCredentials(String passcode, Bundle requestBundle, boolean newRegistration) {
    return passcode.getBytes();
  }

  @Override
  public boolean verifyMutualAuth(Bundle requestBundle, Bundle resultBundle) {
    return true;
  }

}
