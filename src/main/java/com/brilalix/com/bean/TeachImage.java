/*
 * Maps one function ID to the image IDs for its English, Simplified Chinese and Traditional
 * Chinese versions, held as plain mutable fields.
 */
package com.brilalix.com.bean;

/**
 * 存放某功能各语言版本所对应的图片ID
 *
 */
public class TeachImage 
{
	private String functionId;//对应的功能ID
	/**
	 * The int IDs read as 0 when they have not been set.
	 */
	private int idEn;//英文版对应的图片ID
	private int idSc;//中文（简体）版对应的图片ID
	private int idTc;//中文（繁体）版对应的图片ID
	public String getFunctionId() {
		return functionId;
	}
	public int getIdEn() {
		return idEn;
	}
	public int getIdSc() {
		return idSc;
	}
	public int getIdTc() {
		return idTc;
	}
	public void setFunctionId(String functionId) {
		this.functionId = functionId;
	}
	public void setIdEn(int idEn) {
		this.idEn = idEn;
	}
	public void setIdSc(int idSc) {
		this.idSc = idSc;
	}
	public void setIdTc(int idTc) {
		this.idTc = idTc;
	}
	
}
