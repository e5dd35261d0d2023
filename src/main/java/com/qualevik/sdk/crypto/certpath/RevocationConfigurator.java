/*
 * Turns the revocation check option into PKIX settings. configure enables revocation only when
 * options are given and the preference-backed schedule says a check is due; the check option then
 * selects CRL or OCSP. Any other value, or a check that is not due, turns revocation off. CRL and
 * OCSP are chosen through system and security properties, which apply to the whole process rather
 * than only to the given parameters.
 */
package com.qualevik.sdk.crypto.certpath;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.security.Security;
import java.security.cert.PKIXBuilderParameters;

public class RevocationConfigurator implements RevocationPolicy, RevocationConstants {

    private Context context;
    /**
     * Only assigned in getSchedule, so it is always a PreferenceRevocationSchedule holding the
     * context current at the first configure call.
     */
    private RevocationSchedule schedule;

    private RevocationSchedule getSchedule() {
        if (schedule == null) {
            schedule = new PreferenceRevocationSchedule(context);
        }
        return schedule;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    protected void disableRevocation(PKIXBuilderParameters params) {
        Log.d("DAON", "Disable revocation checking.");
        params.setRevocationEnabled(false);
    }

    @Override
    public void configure(PKIXBuilderParameters params, Bundle opts) {
        // If opts is null or no check is due, disable revocation checks
        if (opts != null && getSchedule().isCheckDue(opts)) {
            String revocationSetting = opts.getString(CHECK_EXTRA, null);
            // That schedule's isCheckDue is true only for a non-null value other than None, so the
            // switch never receives null here.
            switch (revocationSetting) {
                case CRL:
                    enableCrlChecking(params);
                    break;
                case OCSP:
                    enableOcspChecking(params);
                    break;
                default:
                    // Alert the developer, and disable revocation checking as a fallback
                    Log.w("DAON", "Unrecognised revocation check value: " + revocationSetting);
                    disableRevocation(params);
            }
        } else {
            disableRevocation(params);
        }
    }

    protected void enableRevocation(PKIXBuilderParameters params) {
        Log.d("DAON", "Enable revocation checking.");
        params.setRevocationEnabled(true);
    }

    protected void enableCrlChecking(PKIXBuilderParameters params) {
        enableRevocation(params);
        Log.d("DAON", "Enable CRL checking.");
        // CRL distribution-point fetching is turned on and OCSP off; both settings remain in force
        // for later validations in the process until another call changes them.
        System.setProperty("com.sun.security.enableCRLDP", "true");
        Security.setProperty("ocsp.enable", "false");
    }

    protected void enableOcspChecking(PKIXBuilderParameters params) {
        enableRevocation(params);
        Log.d("DAON", "Enable OCSP checking.");
        // Mirrors the CRL case with the two settings reversed.
        System.setProperty("com.sun.security.enableCRLDP", "false");
        Security.setProperty("ocsp.enable", "true");
    }
}
