package com.brilalix.com.widget.filterview.adapter;

import android.content.Context;

import com.brilalix.com.db.model.FeatureData;

import java.util.ArrayList;
import java.util.List;

/** The branch service features, each ticked or not. */
public class FeatureAdapter extends SimpleListAdapter<FeatureData> {

    public FeatureAdapter(Context context, List<FeatureData> list) {
        super(context, list);
    }

    public List<FeatureData> getSelectedFeatures() {
        List<FeatureData> selected = new ArrayList<>();
        for (FeatureData feature : list) {
            if (feature.isSelected()) {
                selected.add(feature);
            }
        }
        return selected;
    }

    public List<Boolean> getSelectionFlags() {
        List<Boolean> flags = new ArrayList<>();
        for (FeatureData feature : list) {
            flags.add(feature.isSelected());
        }
        return flags;
    }

    /** Ticks the features as the flags say (a missing flag leaves a feature as it is); returns how many are ticked. */
    public int applySelection(List<Boolean> flags) {
        for (int i = 0; i < list.size() && flags != null && i < flags.size(); i++) {
            list.get(i).setSelected(Boolean.TRUE.equals(flags.get(i)));
        }
        return getSelectedCount();
    }

    public int getSelectedCount() {
        return getSelectedFeatures().size();
    }

    @Override
    protected String getText(FeatureData item) {
        return item.getName();
    }

    @Override
    protected boolean isSelected(FeatureData item) {
        return item.isSelected();
    }
}
