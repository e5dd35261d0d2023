/*
 * Backs a list with one row per inner array of authenticators. getCount and getItem index the
 * outer array directly, and getItemId is simply the position. getView joins the titles of one
 * inner array into a single text row.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * One row per authenticator set: the titles of its authenticators.
 */
public class AuthenticatorSetAdapter extends BaseAdapter {
    private final Context context;
    private final Authenticator[][] sets;

    public AuthenticatorSetAdapter(Context context, Authenticator[][] sets) {
        this.context = context;
        this.sets = sets;
    }

    @Override
    public int getCount() {
        return sets.length;
    }

    @Override
    public Object getItem(int position) {
        return sets[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view only when it is a TextView; otherwise it inflates the
        // platform's one-line item layout, whose root is a TextView.
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        StringBuilder text = new StringBuilder();
        for (Authenticator authenticator : sets[position]) {
            // The separator goes before every title but the first. For example, titles A, B and C
            // give "A + B + C", and an empty set gives an empty row.
            if (text.length() > 0) {
                text.append(" + ");
            }
            // A null entry shows as "?", so one missing authenticator does not break the whole
            // row.
            text.append(authenticator == null ? "?" : authenticator.getTitle());
        }
        view.setText(text);
        return view;
    }
}
