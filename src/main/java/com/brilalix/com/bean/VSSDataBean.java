/*
 * Carries a result code and a result value, both as unparsed Strings, inside the data field of
 * VSSImageUploadBean.
 */
package com.brilalix.com.bean;

public class VSSDataBean 
{
	private String resultCode;
	private String vssResult;
	public String getResultCode() {
		return resultCode;
	}
	public String getVssResult() {
		return vssResult;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public void setVssResult(String vssResult) {
		this.vssResult = vssResult;
	}
	
}
