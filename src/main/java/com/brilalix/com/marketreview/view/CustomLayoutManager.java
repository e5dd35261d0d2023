package com.brilalix.com.marketreview.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** The title row's layout manager: a linear list the page scrolls to the chosen title. */
public class CustomLayoutManager extends LinearLayoutManager {

    public CustomLayoutManager(Context context) {
        super(context);
    }
}
