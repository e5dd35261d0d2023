/*
 * Collects the settings of one request in a mutable, Serializable object. Callers start from
 * build() and chain the fluent setters, each of which stores one value and returns the same
 * instance; the getters read the values back later. No setter validates or copies its argument,
 * and nothing checks that any field was set, so unset references stay null and unset ints stay 0.
 */
package com.dalsabex.libproject.model.basebean;

import android.content.Context;

import com.dalsabex.libproject.bean.FRPRequestData;

import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("serial")
public class ApiBuilder implements Serializable {
	private String url;
	private String method;
	private String tag;
	private int type;
	private String json;
	private FRPRequestData data;
	private int command;
	private Context context;
	private Map<String, String> arguments;
	private byte[] imgByte;
	/**
	 * Defaults to true; isShowDialog(boolean) and showDialog(boolean) both write this same field,
	 * so whichever is called last wins.
	 */
	private boolean isShowDialog = true;
	/** 是否重试的判断 */
	private int tryAgainCount;
	/** 坐标 */
	private int position;

	/**
	 * Returns a fresh instance on each call, so no state is shared between builders.
	 */
	public static ApiBuilder build() {
		return new ApiBuilder();
	}

	public ApiBuilder command(int command) {
		this.command = command;
		return this;
	}

	public ApiBuilder context(Context context) {
		this.context = context;
		return this;
	}

	public Map<String, String> getArguments() {
		return arguments;
	}

	public int getCommand() {
		return command;
	}

	public Context getContext() {
		return context;
	}

	public FRPRequestData getData() {
		return data;
	}

	public byte[] getImgByte() {
		return imgByte;
	}

	public String getJson() {
		return json;
	}

	public String getMethod() {
		return method;
	}

	public int getPosition() {
		return position;
	}

	public String getTag() {
		return tag;
	}

	public int getTryAgainCount() {
		return tryAgainCount;
	}

	/**
	 * Boxes the int field, so the result is never null and is 0 when type(int) was never called.
	 */
	public Integer getType() {
		return type;
	}


	public String getUrl() {
		return url;
	}

	public ApiBuilder imgByte(byte[] imgByte) {
		this.imgByte = imgByte;
		return this;
	}

	public ApiBuilder isShowDialog(boolean isShowDialog) {
		this.isShowDialog = isShowDialog;
		return this;
	}

	public boolean isShowDialog() {
		return isShowDialog;
	}

	public ApiBuilder json(String json) {
		this.json = json;
		return this;
	}

	public ApiBuilder method(String method) {
		this.method = method;
		return this;
	}

	public ApiBuilder param(FRPRequestData param) {
		this.data = param;
		return this;
	}

	public ApiBuilder position(int position) {
		this.position = position;
		return this;
	}

	public ApiBuilder setArguments(Map<String, String> arguments) {
		this.arguments = arguments;
		return this;
	}

	/**
	 * Same effect as position(int), but it returns nothing, so it cannot be chained.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public ApiBuilder showDialog(boolean showDialog) {
		this.isShowDialog = showDialog;
		return this;
	}

	public ApiBuilder tag(String tag) {
		this.tag = tag;
		return this;
	}

	public ApiBuilder tryAgainCount(int tryAgainCount) {
		this.tryAgainCount = tryAgainCount;
		return this;
	}

	public ApiBuilder type(int type) {
		this.type = type;
		return this;
	}

	public ApiBuilder url(String url) {
		this.url = url;
		return this;
	}
}
