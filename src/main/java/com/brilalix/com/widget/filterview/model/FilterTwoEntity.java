/*
 * An immutable category row that owns its choices: CategoryAdapter shows its name and matches its
 * key, and list holds the FilterEntity choices for the other column.
 */
package com.brilalix.com.widget.filterview.model;

import java.io.Serializable;
import java.util.List;

/** A filter category (a region) with its choices. */
public class FilterTwoEntity implements Serializable {

    private final String key;
    private final String name;
    private final List<FilterEntity> list;

    public FilterTwoEntity(String key, String name, List<FilterEntity> list) {
        this.key = key;
        this.name = name;
        this.list = list;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<FilterEntity> getList() {
        return list;
    }
}
