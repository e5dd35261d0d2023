/*
 * MultiItemTypeAdapter calls getItemViewType with a position and its item, then calls
 * getItemLayoutId with the resulting view type.
 */
package com.brilalix.com.widget.leftmenu.support;

public interface MultiItemTypeSupport<T> {
    int getItemLayoutId(int position);
    int getItemViewType(int position,  T s);
}
