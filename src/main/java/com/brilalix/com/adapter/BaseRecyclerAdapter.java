/*
 * Inflates one fixed layout for every row and hands the filling of each row to the subclass's
 * bindItem. The list passed in is used only to count rows, so bindItem must look up its items
 * itself.
 */
package com.brilalix.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list whose rows all use one layout; subclasses fill each row in {@link #bindItem}.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final Context context;
    private final int layoutId;
    private final List<?> items;
    private RecyclerView parentView;

    public BaseRecyclerAdapter(Context context, int layoutId, List<?> items) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    public abstract void bindItem(BaseViewHolder holder, int position);

    /** The list this adapter is attached to. */
    public RecyclerView getParentView() {
        return parentView;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // parentView stays null until the adapter is attached to a RecyclerView.
        parentView = recyclerView;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false gives the row its layout params without adding it, because
        // RecyclerView adds the row itself.
        return new BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }
}
