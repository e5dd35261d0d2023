/*
 * Bundles an action name, language, token, state, error message and a nested VSSDataBean result
 * into one mutable object with plain accessors.
 */
package com.brilalix.com.bean;

public class VSSImageUploadBean 
{
	private String actionName;
	/**
	 * Null until setData is called; the setter keeps the given bean's reference, so changes to
	 * that bean show through here.
	 */
	private VSSDataBean data;
	private String errorMessage;
	private String language;
	private String state;
	private String token;
	
	public String getActionName() {
		return actionName;
	}

	public VSSDataBean getData() {
		return data;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getLanguage() {
		return language;
	}

	public String getState() {
		return state;
	}

	public String getToken() {
		return token;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setData(VSSDataBean data) {
		this.data = data;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
