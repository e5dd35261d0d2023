/*
 * Wraps one inflated row view and caches its child views by id, so repeated binds skip repeated
 * findViewById calls. The static get method either inflates a new row and links the holder to it
 * through the view's tag, or reuses the holder already stored in a given view's tag and gives it a
 * new position.
 */
package com.brilalix.com.widget.leftmenu.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CommonViewHolder extends RecyclerView.ViewHolder {

    /**
     * Keyed by view id and filled lazily by getView.
     */
    private SparseArray<View> mViews;
    private int mPosition;
    private Context mContext;
    private View mConvertView;
    private int mLayoutId;

    public CommonViewHolder(Context context, View itemView, ViewGroup parent, int position) {
        super(itemView);
        mContext = context;
        mConvertView = itemView;
        mPosition = position;
        mViews = new SparseArray<>();
        // Storing the holder in the tag lets get recover it later from a convertView.
        mConvertView.setTag(this);
    }

    public static CommonViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            CommonViewHolder holder = new CommonViewHolder(context, itemView, parent, position);
            // Only the inflation path records the layout id; a reused holder keeps the one it was
            // built with.
            holder.mLayoutId = layoutId;
            return holder;
        } else {
            // A non-null convertView must have been created through this class, otherwise the cast
            // of its tag fails.
            CommonViewHolder holder = (CommonViewHolder) convertView.getTag();
            holder.mPosition = position;
            return holder;
        }
    }

    public View getConvertView() {
        return mConvertView;
    }


    public void setPosition(int position) {
        this.mPosition = position;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    /**
     * 通过view的id获取对应的控件，如果没有则加入views
     */
    public <T extends View> T getView(int viewId) {

        View view = mViews.get(viewId);
        // SparseArray returns null both for an uncached id and for a cached null, so an id absent
        // from the row is searched again on every call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // This cast is unchecked, so the type the caller asks for must match the real view class,
        // or a ClassCastException surfaces at the call site.
        return (T) view;
    }

}
