package com.brilalix.com.widget.filterview.adapter;

import android.content.Context;

import com.brilalix.com.widget.filterview.model.FilterEntity;

import java.util.List;

/** The filter's right column: the choices of the selected category, one of them selected. */
public class FilterEntityAdapter extends SimpleListAdapter<FilterEntity> {

    private String selectedKey;

    public FilterEntityAdapter(Context context, List<FilterEntity> list) {
        super(context, list);
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
        notifyDataSetChanged();
    }

    @Override
    protected String getText(FilterEntity item) {
        return item.getName();
    }

    @Override
    protected boolean isSelected(FilterEntity item) {
        return item.getKey().equals(selectedKey);
    }
}
