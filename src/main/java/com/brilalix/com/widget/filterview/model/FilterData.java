/*
 * Carries the branch filter's two sources of rows: categories for CategoryAdapter, each with its
 * choices, and features for FeatureAdapter.
 */
package com.brilalix.com.widget.filterview.model;

import com.brilalix.com.db.model.FeatureData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What the branch filter offers: the region/district categories and the service features. */
public class FilterData implements Serializable {

    /**
     * Both lists start empty, not null; serializing this object also serializes every element, so
     * the element types must be serializable too.
     */
    private List<FilterTwoEntity> category = new ArrayList<>();
    private List<FeatureData> featureList = new ArrayList<>();

    public List<FilterTwoEntity> getCategory() {
        return category;
    }

    public void setCategory(List<FilterTwoEntity> category) {
        this.category = category;
    }

    public List<FeatureData> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<FeatureData> featureList) {
        this.featureList = featureList;
    }
}
