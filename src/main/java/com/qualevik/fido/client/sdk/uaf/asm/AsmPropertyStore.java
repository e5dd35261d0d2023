/*
 * Process-wide singleton that holds string key/value pairs in a plain HashMap. put replaces the
 * value of an existing key, and getEntries returns the map's live entry set, so later puts and
 * clear show through it.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AsmPropertyStore {

    private static final AsmPropertyStore instance = new AsmPropertyStore();

    private Map<String, String> entries = new HashMap<String, String>();

    private AsmPropertyStore() {

    }

    public static AsmPropertyStore getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        entries.put(key, value);
    }

    public void clear() {
        entries.clear();
    }

    public Set<Map.Entry<String, String>> getEntries() {
        return entries.entrySet();
    }
}
