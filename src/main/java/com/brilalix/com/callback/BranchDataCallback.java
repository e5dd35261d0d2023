package com.brilalix.com.callback;

import com.brilalix.com.db.model.BranchData;

/**
 * Callback that receives branch data.
 */
public interface BranchDataCallback {
    /**
     * Called with the selected branch.
     *
     * @param branchData The selected branch data object
     */
    void onBranchSelected(BranchData branchData);
}
