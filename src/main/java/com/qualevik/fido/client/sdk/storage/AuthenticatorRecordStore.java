/*
 * Keeps every registration record as one JSON array under a single preferences key. Each lookup
 * reads and parses the whole array, and each change reads it, edits the list in memory and writes
 * the whole array back. A record is identified by its AAID and key id together, compared with
 * null-safe equality, so two nulls count as equal. Records handed out are freshly parsed objects:
 * changing one stores nothing until it is passed to addRecord or updateRecord.
 */
package com.qualevik.fido.client.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registration records kept as JSON in the app's private preferences.
 */
public class AuthenticatorRecordStore {
    private static final String KEY = "records";
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public AuthenticatorRecordStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private synchronized List<AuthenticatorRecord> load() {
        // An absent key reads as "[]", so a new store yields an empty list; the copy into an
        // ArrayList lets callers add, set and remove, which the fixed-size Arrays.asList view
        // would not allow.
        AuthenticatorRecord[] records = gson.fromJson(prefs.getString(KEY, "[]"), AuthenticatorRecord[].class);
        return new ArrayList<>(Arrays.asList(records));
    }

    private synchronized void save(List<AuthenticatorRecord> records) {
        // commit writes the change synchronously, so the next load sees it.
        prefs.edit().putString(KEY, gson.toJson(records)).commit();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean sameKey(AuthenticatorRecord r, String aaid, String keyId) {
        return same(r.getAaid(), aaid) && same(r.getKeyId(), keyId);
    }

    public AuthenticatorRecord[] getAllRecords() {
        return load().toArray(new AuthenticatorRecord[0]);
    }

    /** Records of one app (facet id). */
    public AuthenticatorRecord[] getRecords(String appId) {
        List<AuthenticatorRecord> out = new ArrayList<>();
        for (AuthenticatorRecord r : load()) {
            if (same(r.getAppId(), appId)) out.add(r);
        }
        return out.toArray(new AuthenticatorRecord[0]);
    }

    /** Records one authenticator holds for an app. */
    public AuthenticatorRecord[] getRecords(String aaid, String appId) {
        List<AuthenticatorRecord> out = new ArrayList<>();
        for (AuthenticatorRecord r : load()) {
            if (same(r.getAaid(), aaid) && same(r.getAppId(), appId)) out.add(r);
        }
        return out.toArray(new AuthenticatorRecord[0]);
    }

    /** Records one authenticator holds for an app and user; a null user matches every user. */
    public AuthenticatorRecord[] getRecords(String aaid, String appId, String userName) {
        List<AuthenticatorRecord> out = new ArrayList<>();
        for (AuthenticatorRecord r : getRecords(aaid, appId)) {
            if (userName == null || same(r.getUserName(), userName)) out.add(r);
        }
        return out.toArray(new AuthenticatorRecord[0]);
    }

    /** Records of an app for one user; a null user matches every user. */
    public AuthenticatorRecord[] getRecordsForUser(String appId, String userName) {
        List<AuthenticatorRecord> out = new ArrayList<>();
        for (AuthenticatorRecord r : getRecords(appId)) {
            if (userName == null || same(r.getUserName(), userName)) out.add(r);
        }
        return out.toArray(new AuthenticatorRecord[0]);
    }

    public AuthenticatorRecord getRecord(String aaid, String keyId) {
        for (AuthenticatorRecord r : load()) {
            if (sameKey(r, aaid, keyId)) return r;
        }
        return null;
    }

    /**
     * Matches the key id alone, so when several AAIDs hold the same key id the first record in
     * stored order is returned; null when none matches.
     */
    public AuthenticatorRecord findRecordByKeyId(String keyId) {
        for (AuthenticatorRecord r : load()) {
            if (same(r.getKeyId(), keyId)) return r;
        }
        return null;
    }

    /** Adds the record, replacing one with the same AAID and key id. */
    public void addRecord(AuthenticatorRecord record) {
        List<AuthenticatorRecord> records = load();
        // A match is replaced in place, keeping the record's position in the stored order;
        // otherwise the record goes to the end.
        for (int i = 0; i < records.size(); i++) {
            if (sameKey(records.get(i), record.getAaid(), record.getKeyId())) {
                records.set(i, record);
                save(records);
                return;
            }
        }
        records.add(record);
        save(records);
    }

    public void updateRecord(AuthenticatorRecord record) {
        addRecord(record);
    }

    public void removeRecord(String aaid, String keyId) {
        List<AuthenticatorRecord> records = load();
        // Walks backwards so that removing an index does not shift entries still to be checked;
        // every matching duplicate is removed, and the list is written back even when nothing
        // matched.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (sameKey(records.get(i), aaid, keyId)) records.remove(i);
        }
        save(records);
    }

    public void clearRecords() {
        save(new ArrayList<AuthenticatorRecord>());
    }
}
