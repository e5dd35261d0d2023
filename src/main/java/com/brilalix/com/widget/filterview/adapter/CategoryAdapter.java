/*
 * Shows each category by its name and keys it by getKey, so SimpleListAdapter highlights the row
 * whose key equals the one given to setSelectedKey.
 */
package com.brilalix.com.widget.filterview.adapter;

import android.content.Context;

import com.brilalix.com.widget.filterview.model.FilterTwoEntity;

import java.util.List;

/** The filter's left column: the categories, one of them selected. */
public class CategoryAdapter extends SimpleListAdapter<FilterTwoEntity> {

    public CategoryAdapter(Context context, List<FilterTwoEntity> list) {
        super(context, list);
    }

    @Override
    protected String getText(FilterTwoEntity item) {
        return item.getName();
    }

    @Override
    protected String getKey(FilterTwoEntity item) {
        return item.getKey();
    }
}
