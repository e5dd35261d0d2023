/*
 * Stores each record as JSON under its own AAID as the preferences key, so at most one record per
 * AAID is kept: adding one whose AAID is present replaces the earlier record whatever its key id.
 * getRecord returns null for an unknown AAID, and clear empties this whole preferences file.
 */
package com.qualevik.fido.client.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Per-authenticator records (the signature and registration counters), keyed by AAID.
 */
public class AuthenticatorStore {
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public AuthenticatorStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public AuthenticatorRecord getRecord(String aaid) {
        String json = prefs.getString(aaid, null);
        return json == null ? null : gson.fromJson(json, AuthenticatorRecord.class);
    }

    public void addRecord(AuthenticatorRecord record) {
        prefs.edit().putString(record.getAaid(), gson.toJson(record)).commit();
    }

    public void updateRecord(AuthenticatorRecord record) {
        addRecord(record);
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
