/*
 * Holder for the queuing branches reply; loadTicketBranches null-checks both result and its
 * branches.
 */
package com.brilalix.com.bean;

/** Reply of queuing/branches.do: {result: TicketBranch}. */
public class TicketResponse {
    private TicketBranch result;

    public TicketBranch getResult() {
        return result;
    }

    public void setResult(TicketBranch result) {
        this.result = result;
    }
}
