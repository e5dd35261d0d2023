/*
 * Reads the keyword list saved as a JSON array under a key in private preferences and returns it
 * as a mutable ArrayList.
 */
package com.brilalix.com.widget.search;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Search history kept in preferences as a JSON list of keywords.
 */
public class SearchHistoryStore {

    public static ArrayList<String> load(Context context, String prefsName, String key) {
        String json = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
        // No saved value, or a parse that yields null, gives an empty list instead of null.
        if (json == null) {
            return new ArrayList<>();
        }
        List<String> list = JSON.parseArray(json, String.class);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
