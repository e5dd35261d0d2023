package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;

/**
 * Client side of the ADoS passcode exchange: turns the passcode into the data sent to the server,
 * and checks the server's answer.
 */
public interface SrpClient {

    byte[] generateCredentials(String passcode, Bundle requestBundle, boolean newRegistration);

    boolean verifyMutualAuth(Bundle requestBundle, Bundle resultBundle);
}
