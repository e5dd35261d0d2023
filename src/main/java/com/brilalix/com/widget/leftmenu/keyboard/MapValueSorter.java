/*
 * Copies the map's entries into a list, sorts them by value from high to low, and rebuilds a
 * LinkedHashMap so that iteration keeps that order.
 */
package com.brilalix.com.widget.leftmenu.keyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders the menu's click counts, most clicked first.
 */
public class MapValueSorter {

    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        // Comparing b to a gives descending order. The sort is stable, so equal values keep the
        // input map's iteration order.
        Collections.sort(entries, (a, b) -> b.getValue().compareTo(a.getValue()));
        Map<K, V> sorted = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
