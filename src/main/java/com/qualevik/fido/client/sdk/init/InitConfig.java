package com.qualevik.fido.client.sdk.init;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The licence the app passed at initialise (config key com.qualevik.sdk.license): a JSON object
 * naming the licensed AAIDs and an expiry date, {"aaids":[...],"expiry":"yyyy-MM-dd"}. The licence
 * text itself is sent to the server with the extensions, which verifies it.
 * <p>
 * Server-verified (ADoS) authenticators need a current licence that names them. The embedded
 * authenticators are restricted to the licence's AAIDs once a licence is given; without one they
 * stay available and initialise reports LICENSE_NOT_VERIFIED.
 */
public class InitConfig {
    public static final String LICENSE_KEY = "com.qualevik.sdk.license";

    public enum Status { NONE, INVALID, EXPIRED, VALID }

    private final byte[] license;
    private final Set<String> aaids = new HashSet<>();
    private final Status status;

    public InitConfig(Bundle config) {
        String text = config == null ? null : config.getString(LICENSE_KEY);
        license = text == null ? new byte[0] : text.getBytes();
        status = read(text);
    }

    private Status read(String text) {
        if (text == null || text.isEmpty()) {
            return Status.NONE;
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONArray list = json.getJSONArray("aaids");
            for (int i = 0; i < list.length(); i++) {
                aaids.add(list.getString(i));
            }
            Date expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(json.getString("expiry"));
            return expiry.before(new Date()) ? Status.EXPIRED : Status.VALID;
        } catch (Exception e) {
            return Status.INVALID;
        }
    }

    public Status getStatus() {
        return status;
    }

    public byte[] getLicense() {
        return license;
    }

    /** Server-verified (ADoS) authenticators. */
    public boolean isLicensed(String aaid) {
        return status == Status.VALID && aaids.contains(aaid);
    }

    /** Embedded authenticators. */
    public boolean isAaidLicensed(String aaid) {
        return status == Status.NONE || isLicensed(aaid);
    }
}
