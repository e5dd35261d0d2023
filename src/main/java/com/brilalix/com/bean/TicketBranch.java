/*
 * Groups the TicketBean entries for a set of branches with a last-update time and a flag for
 * whether the ticket service is available.
 */
package com.brilalix.com.bean;

import java.util.List;

public class TicketBranch 
{
	private List<TicketBean> branches;
	private String lastUpdateTime;
	/**
	 * Starts as true, unlike an unset boolean, so the service counts as available until
	 * setIsTicketSrvAvailable(false) is called.
	 */
	private boolean isTicketSrvAvailable = true;
	
	public List<TicketBean> getBranches()
	{
		return branches;
	}

	public String getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	public boolean isTicketSrvAvailable() {
		return isTicketSrvAvailable;
	}

	public void setBranches(List<TicketBean> branches)
	{
		this.branches = branches;
	}

	public void setIsTicketSrvAvailable(boolean isTicketSrvAvailable) {
		this.isTicketSrvAvailable = isTicketSrvAvailable;
	}

	public void setLastUpdateTime(String lastUpdateTime)
	{
		this.lastUpdateTime = lastUpdateTime;
	}
	
}
