/*
 * Holds the details of one transfer as eight independent String properties, each with a plain
 * getter and setter and no checks between them. ShareTransRecordBean carries one of these in its
 * shareData field.
 */
package com.brilalix.com.bean;

public class ShareDataBean 
{
	private String payeeAccount;
	private String payeeBank;
	private String payeeName;
	private String payerAccount;
	private String payerName;
	/**
	 * The amount is kept as text, so no numeric format, sign or scale is enforced, and nothing
	 * here parses it.
	 */
	private String transAmount;
	/**
	 * The date is also plain text, and every field stays null until its setter is called.
	 */
	private String transDate;
	private String transNo;
	
	public String getPayeeAccount() {
		return payeeAccount;
	}

	public String getPayeeBank() {
		return payeeBank;
	}

	public String getPayeeName() {
		return payeeName;
	}

	public String getPayerAccount() {
		return payerAccount;
	}

	public String getPayerName() {
		return payerName;
	}

	public String getTransAmount() {
		return transAmount;
	}

	public String getTransDate() {
		return transDate;
	}

	public String getTransNo() {
		return transNo;
	}

	public void setPayeeAccount(String payeeAccount) {
		this.payeeAccount = payeeAccount;
	}

	public void setPayeeBank(String payeeBank) {
		this.payeeBank = payeeBank;
	}

	public void setPayeeName(String payeeName) {
		this.payeeName = payeeName;
	}

	public void setPayerAccount(String payerAccount) {
		this.payerAccount = payerAccount;
	}

	public void setPayerName(String payerName) {
		this.payerName = payerName;
	}

	public void setTransAmount(String transAmount) {
		this.transAmount = transAmount;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public void setTransNo(String transNo) {
		this.transNo = transNo;
	}
	
}
