/*
 * Holds the ticketing state of one branch as listed by TicketBranch: the branch ID, a prefix, the
 * next and currently processed ticket numbers, and switches for ticketing and reserving.
 */
package com.brilalix.com.bean;

public class TicketBean 
{
	private String branchId;
	/**
	 * The two reserving switches are Strings while enableTicketing is a boolean, so callers
	 * compare these as text rather than test them directly.
	 */
	private String enableReservingCounter;
	private String enableReservingRM;
	private boolean enableTicketing;
	/**
	 * Ticket numbers are text, so no arithmetic or ordering is done on them here.
	 */
	private String nextTicketNo;
	private String prefix;
	private String processingTicketNo;
	
	public String getBranchId() {
		return branchId;
	}
	public String getEnableReservingCounter() {
		return enableReservingCounter;
	}
	public String getEnableReservingRM() {
		return enableReservingRM;
	}
	public String getNextTicketNo() {
		return nextTicketNo;
	}
	public String getPrefix() {
		return prefix;
	}
	public String getProcessingTicketNo() {
		return processingTicketNo;
	}
	public boolean isEnableTicketing() {
		return enableTicketing;
	}
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
	public void setEnableReservingCounter(String enableReservingCounter) {
		this.enableReservingCounter = enableReservingCounter;
	}
	public void setEnableReservingRM(String enableReservingRM) {
		this.enableReservingRM = enableReservingRM;
	}
	public void setEnableTicketing(boolean enableTicketing) {
		this.enableTicketing = enableTicketing;
	}
	public void setNextTicketNo(String nextTicketNo) {
		this.nextTicketNo = nextTicketNo;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public void setProcessingTicketNo(String processingTicketNo) {
		this.processingTicketNo = processingTicketNo;
	}
}
