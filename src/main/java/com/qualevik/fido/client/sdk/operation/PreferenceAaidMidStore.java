/*
 * Persists AAID-to-manager-ID bindings in the app's default SharedPreferences, one string per AAID
 * under the key AAID plus _MID, so AAID X is kept under X_MID.
 */
package com.qualevik.fido.client.sdk.operation;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;

import java.util.Map;

public class PreferenceAaidMidStore implements AaidMidStore{

    public PreferenceAaidMidStore() {
    }

    public static void clearMids() {
        SharedPreferences sp =
            PreferenceManager.getDefaultSharedPreferences(SdkContext.getInstance().getContext());
        Map<String, ?> pairs = sp.getAll();
        SharedPreferences.Editor editor = sp.edit();
        for(String name: pairs.keySet()) {
            // Every key ending in _MID is removed, whatever wrote it.
            if (name.endsWith("_MID")) {
                editor.remove(name);
            }
        }
        // apply writes asynchronously, so this returns before the change reaches disk, though
        // in-memory reads see it at once.
        editor.apply();
    }

    @Override
    public String getMid(String aaid) {
        SharedPreferences sp =
            PreferenceManager.getDefaultSharedPreferences(SdkContext.getInstance().getContext());
        // Returns null when the AAID was never bound.
        return sp.getString(aaid + "_MID", null);
    }

    @Override
    public void setMid(String aaid, String mid) {
        SharedPreferences sp =
            PreferenceManager.getDefaultSharedPreferences(SdkContext.getInstance().getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(aaid + "_MID", mid);
        editor.apply();
    }
}
