/*
 * Declares add and remove operations on a list of T, by item or by position, which
 * BaseRecyclerAdapter takes on.
 */
package com.brilalix.com.widget.leftmenu.support;

import java.util.List;

public interface ListEditor<T> {
    void add(T s);
    void addAll(List<T> datas);
    void addAllAt(int position, List<T> datas);
    void removeAt(int position);
    void remove(T s);
}
