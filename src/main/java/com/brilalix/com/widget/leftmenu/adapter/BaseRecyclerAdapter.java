/*
 * Supplies a RecyclerView adapter base that keeps its items in a list, inflates one layout per row
 * into a CommonViewHolder, and leaves each row's binding to the subclass's convert method.
 * RecyclerView calls onCreateViewHolder, which goes through createCommonViewHolder and then
 * bindClickListener. It later calls onBindViewHolder, which goes through bindViewHolder to
 * convert. Counting, binding and click handling all read the same mData list, so its contents must
 * match what RecyclerView was last notified of.
 */
package com.brilalix.com.widget.leftmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.widget.leftmenu.support.ListEditor;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter implements
        ListEditor<T> {

    /**
     * Starts as an empty list, so getItemCount returns 0 before any data arrives. The
     * three-argument constructor replaces it with the caller's list by reference, so that list
     * must not be null.
     */
    protected List<T> mData = new ArrayList<T>();

    protected Context mContext;

    /**
     * Layout resource inflated for every row; MultiItemTypeAdapter passes -1 here and takes its
     * layouts per view type instead.
     */
    private int mLayoutId;
    private LayoutInflater mInflater;
    private OnItemClickListener mItemClickListener;

    public BaseRecyclerAdapter(Context context, int layoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mLayoutId = layoutId;
    }

    public BaseRecyclerAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mData = datas;
    }

    /**
     * Reads the holder's adapter position when the click happens, so a click follows an item that
     * moved after binding; the result is NO_POSITION while the holder has no live position.
     */
    protected int getPosition(RecyclerView.ViewHolder viewHolder) {
        return viewHolder.getAdapterPosition();
    }

    /**
     * Passing null as convertView makes CommonViewHolder.get inflate a fresh view; -1 stands as
     * the position until bindViewHolder sets the real one.
     */
    public CommonViewHolder createCommonViewHolder(ViewGroup parent, int viewType) {
        CommonViewHolder holder = CommonViewHolder.get(mContext, null,
                parent, mLayoutId, -1);
        bindClickListener(parent, holder, viewType);
        return holder;
    }


    /**
     * Wires the click handler once, when the holder is created, instead of on every bind; a
     * subclass returning false from isItemClickable for a view type skips the wiring.
     */
    protected void bindClickListener(final ViewGroup parent, final CommonViewHolder holder, int viewType) {
        if (!isItemClickable(viewType))
            return;
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    int position = getPosition(holder);
                    // A holder whose item was removed or is mid-layout reports NO_POSITION (-1),
                    // and mData.get(-1) would throw, so the click is dropped.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    mItemClickListener.onItemClick(parent, v, mData.get(position), position);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    /**
     * Stores the position on the holder before convert runs; for example, position 3 binds
     * mData.get(3).
     */
    public void bindViewHolder(CommonViewHolder holder, int position) {
        holder.setPosition(position);
        convert(holder, mData.get(position), position);
    }

    public abstract void convert(CommonViewHolder holder, T s, int position);

    /**
     * By default every view type is clickable.
     */
    protected boolean isItemClickable(int viewType) {
        return true;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder here returns a CommonViewHolder.
        bindViewHolder((CommonViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommonViewHolder(parent, viewType);
    }

    /**
     * The listener receives the parent RecyclerView, the clicked root view, the item taken from
     * mData and that item's adapter position.
     */
    public interface OnItemClickListener<T> {
        /**
         * 正常项点击事件.
         */
        void onItemClick(ViewGroup parent, View view, T item, int position);
    }
}
