package com.brilalix.com.utils.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-environment settings (one preferences file for each environment type) and the sequence
 * numbers that tag each upload.
 */
public class ConfigStore {

    private static final ConfigStore INSTANCE = new ConfigStore();

    private int seqNum;

    private ConfigStore() {
    }

    public static ConfigStore getInstance() {
        return INSTANCE;
    }

    public String getValue(Context context, String environmentConfigType, String name) {
        SharedPreferences prefs = context.getSharedPreferences(environmentConfigType, Context.MODE_PRIVATE);
        return prefs.getString(name, null);
    }

    /** The next upload sequence number, counting from 1 in this process. */
    public synchronized String nextSeqNum() {
        return String.valueOf(++seqNum);
    }
}
