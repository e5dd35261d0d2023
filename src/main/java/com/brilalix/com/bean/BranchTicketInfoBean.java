/*
 * Holder for the branch ticket info list; result is null until setResult runs, so callers check
 * before iterating.
 */
package com.brilalix.com.bean;

import java.util.List;

/** Reply of getBranchesTicketInfo.do: {result:[BranchTicketInfo]}. */
public class BranchTicketInfoBean {
    private List<BranchTicketInfo> result;

    public List<BranchTicketInfo> getResult() {
        return result;
    }

    public void setResult(List<BranchTicketInfo> result) {
        this.result = result;
    }
}
