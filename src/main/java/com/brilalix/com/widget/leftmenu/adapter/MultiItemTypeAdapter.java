/*
 * Extends the single-layout adapter so that each row can use its own layout, chosen through a
 * MultiItemTypeSupport. RecyclerView first calls getItemViewType, and the support computes the
 * type from the position and the item. RecyclerView then passes that type to onCreateViewHolder,
 * where the support maps it to a layout id before the shared holder creation and click wiring run.
 */
package com.brilalix.com.widget.leftmenu.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.widget.leftmenu.support.MultiItemTypeSupport;

import java.util.List;

public abstract class MultiItemTypeAdapter<T> extends BaseRecyclerAdapter<T> {

    protected MultiItemTypeSupport<T> mMultiItemTypeSupport;

    public MultiItemTypeAdapter(Context context, MultiItemTypeSupport<T> multiItemTypeSupport) {
        // -1 goes to the base layout field because the layouts come from the support.
        super(context, -1);
        mMultiItemTypeSupport = multiItemTypeSupport;

        // A null support is rejected during construction, so the null fallbacks in the overrides
        // below are not reached for instances built through these constructors.
        if (mMultiItemTypeSupport == null)
            throw new IllegalArgumentException("the mMultiItemTypeSupport can not be null.");
    }

    public MultiItemTypeAdapter(Context context, List<T> datas, MultiItemTypeSupport<T> multiItemTypeSupport) {
        super(context, -1, datas);
        mMultiItemTypeSupport = multiItemTypeSupport;

        if (mMultiItemTypeSupport == null)
            throw new IllegalArgumentException("the mMultiItemTypeSupport can not be null.");
    }

    @Override
    public CommonViewHolder createCommonViewHolder(ViewGroup parent, int viewType) {
        if (mMultiItemTypeSupport == null)
            return super.createCommonViewHolder(parent, viewType);
        // The view type is what gets passed here; for example, type 2 from getItemViewType leads
        // to getItemLayoutId(2).
        int layoutId = mMultiItemTypeSupport.getItemLayoutId(viewType);
        CommonViewHolder holder = CommonViewHolder.get(mContext, null,
                parent, layoutId, -1);
        bindClickListener(parent, holder, viewType);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is computed for each item, so RecyclerView reuses holders only between rows
        // whose types are equal.
        if (mMultiItemTypeSupport != null)
            return mMultiItemTypeSupport.getItemViewType(position, mData.get(position));
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommonViewHolder(parent, viewType);
    }
}
