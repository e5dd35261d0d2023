package com.brilalix.com.widget.filterview.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A plain list of rows whose selected rows are drawn highlighted; the filter adapters extend it.
 */
public abstract class SimpleListAdapter<T> extends BaseAdapter {

    protected final Context context;
    protected final List<T> list;
    private String selectedKey;

    protected SimpleListAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
        notifyDataSetChanged();
    }

    protected abstract String getText(T item);

    /** The row's key; the row whose key was set with setSelectedKey is the selected one. */
    protected String getKey(T item) {
        return null;
    }

    protected boolean isSelected(T item) {
        String key = getKey(item);
        return key != null && key.equals(selectedKey);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        T item = getItem(position);
        view.setText(getText(item));
        view.setTextColor(isSelected(item) ? Color.rgb(0xC0, 0x1F, 0x2E) : Color.DKGRAY);
        view.setBackgroundColor(Color.WHITE); // FilterView darkens the right-hand list; each row keeps its text readable
        return view;
    }
}
