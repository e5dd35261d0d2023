/*
 * Abstract RecyclerView adapter base that declares shared selection state for subclasses: a public
 * selected count starting at zero, plus lists of photo directories and selected paths.
 */
package com.belnoro.chat.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.enity.PhotoDirectory;
import com.belnoro.chat.listener.Selectable;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Selectable {
    private static final String TAG = "SelectableAdapter";

    public int selectedCount = 0;
    protected List<PhotoDirectory> directories = new ArrayList<>();
    protected List<String> selectedPaths = new ArrayList<>();

}
