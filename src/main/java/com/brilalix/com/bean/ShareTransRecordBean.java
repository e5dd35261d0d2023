/*
 * Wraps a ShareDataBean together with the language, share type and token that go with it, as one
 * mutable object with plain accessors.
 */
package com.brilalix.com.bean;

public class ShareTransRecordBean 
{
	private String language;
	private ShareDataBean shareData;
	private String shareType;
	private String token;

	public String getLanguage() {
		return language;
	}

	public ShareDataBean getShareData() {
		return shareData;
	}

	public String getShareType() {
		return shareType;
	}

	public String getToken() {
		return token;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setShareData(ShareDataBean shareData) {
		// Stores the reference passed in, so later changes to that bean show through here.
		this.shareData = shareData;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
