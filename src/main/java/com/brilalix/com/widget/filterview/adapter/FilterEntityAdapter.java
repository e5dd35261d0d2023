package com.brilalix.com.widget.filterview.adapter;

import android.content.Context;

import com.brilalix.com.widget.filterview.model.FilterEntity;

import java.util.List;

/** The filter's right column: the choices of the selected category, one of them selected. */
public class FilterEntityAdapter extends SimpleListAdapter<FilterEntity> {

    public FilterEntityAdapter(Context context, List<FilterEntity> list) {
        super(context, list);
    }

    @Override
    protected String getText(FilterEntity item) {
        return item.getName();
    }

    @Override
    protected String getKey(FilterEntity item) {
        return item.getKey();
    }
}
