/*
 * An immutable key and name pair for one filter choice; FilterEntityAdapter shows the name and
 * matches the key against the selected key.
 */
package com.brilalix.com.widget.filterview.model;

import java.io.Serializable;

/** One choice of a filter column (a district). */
public class FilterEntity implements Serializable {

    private final String key;
    private final String name;

    public FilterEntity(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
