/*
 * Adapts a list of keywords for a list view: each row position is mapped to a list index, reversed
 * or not, and the keyword is shown in a plain TextView.
 */
package com.brilalix.com.widget.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the search dialog's history, newest first when {@code reversed} is set.
 */
public class SearchHistoryAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> history;
    private final boolean reversed;

    public SearchHistoryAdapter(Context context, List<String> history, boolean reversed) {
        this.context = context;
        // The list reference is kept, not copied, so later changes to it appear after
        // notifyDataSetChanged.
        this.history = history;
        this.reversed = reversed;
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public String getItem(int position) {
        // With reversed set, row 0 reads the last element: for 5 entries, row 0 is index 4 and row
        // 4 is index 0.
        return history.get(reversed ? history.size() - 1 - position : position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView; otherwise a new one is created.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(getItem(position));
        return view;
    }
}
