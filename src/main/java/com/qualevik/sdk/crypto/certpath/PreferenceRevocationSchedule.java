/*
 * Decides from options and a stored timestamp whether a revocation check is due, and records when
 * one ran. The last check time is kept as epoch milliseconds in the default shared preferences.
 * isCheckDue needs a check mode other than None plus an elapsed interval, and markChecked writes
 * the current time. With no context, no check is ever due and nothing is stored.
 */
package com.qualevik.sdk.crypto.certpath;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

/**
 * An implementation of RevocationSchedule that uses the Android default Preference store to keep
 * track of the time of the last revocation check.
 */
public class PreferenceRevocationSchedule implements RevocationSchedule, RevocationConstants {

    private Context context;

    public PreferenceRevocationSchedule(Context ctx) {
        context = ctx;
    }

    private Date readCheckTime() {
        long lastChecked = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(TIME_PROPERTY, -1);
        // -1 is the default for a missing key and means no check was recorded, so null makes a
        // check due at once.
        if (lastChecked == -1) {
            return null;
        }
        return new Date(lastChecked);
    }

    private boolean isFrequencyElapsed(Bundle opts) {
        if (context != null) {
            int days = opts.getInt(FREQUENCY_EXTRA, DEFAULT_FREQUENCY);
            // Zero is kept, so any positive elapsed time is enough; only negative values fall back
            // to the default.
            if (days < 0) {
                Log.w("DAON", "Invalid revocation check frequency value: " + days + ". Reverting to default of " + DEFAULT_FREQUENCY);
                days = DEFAULT_FREQUENCY;
            }
            Date lastChecked = readCheckTime();
            if (lastChecked == null) {
                return true;
            }
            long elapsed = new Date().getTime() - lastChecked.getTime();
            long oneDay = 24 * 60 * 60 * 1000;
            // For 30 days this is 30 × 86,400,000 = 2,592,000,000 ms; days is widened to long
            // before multiplying, so the product does not overflow int.
            long nDays = days * oneDay;
            return elapsed > nDays;
        }
        return false;
    }

    @Override
    public void markChecked() {
        if (context != null) {
            Date now = new Date();
            Log.d("DAON", "Set revocation check time: " + now.toString());
            SharedPreferences.Editor editor = PreferenceManager.
                    getDefaultSharedPreferences(context).edit();
            editor.putLong(TIME_PROPERTY, now.getTime());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    @Override
    public boolean isCheckDue(Bundle opts) {
        String check = opts.getString(CHECK_EXTRA, null);
        // The mode test runs first, so the frequency and stored time are only read when a mode
        // other than None is set.
        return check != null && !check.equals(NONE) && isFrequencyElapsed(opts);
    }
}
