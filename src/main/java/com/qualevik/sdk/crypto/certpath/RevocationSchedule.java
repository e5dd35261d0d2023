/*
 * Contract for recording revocation checks and for deciding from options whether another check is
 * due.
 */
package com.qualevik.sdk.crypto.certpath;

import android.os.Bundle;

public interface RevocationSchedule {

    void markChecked();
    boolean isCheckDue(Bundle opts);
}
