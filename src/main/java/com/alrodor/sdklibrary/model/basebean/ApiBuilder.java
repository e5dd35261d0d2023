/*
 * Collects the settings for one API request through chained calls: build() returns a fresh
 * instance, and each setter-style method stores one value and returns the same object. The getters
 * read those values back. Nothing is validated or copied, and unset fields keep Java defaults
 * (null, 0) except showDialog, which starts true.
 */
package com.alrodor.sdklibrary.model.basebean;

import android.content.Context;

import com.alrodor.sdklibrary.bean.IdvRequestData;

import java.io.Serializable;
import java.util.Map;

/**
 * 封裝 ApiBuilder 物件(主要是為了提供構造者的方式)
 */
public class ApiBuilder implements Serializable {

    private Map<String, String> arguments;

    private int command;

    private String method;

    private String url;

    private Context context;

    private byte[] imgByte;

    private String tag;

    private int tryAgainCount;

    /**
     * Starts true, so a request shows its dialog unless isShowDialog(false) or showDialog(false)
     * is called.
     */
    private boolean showDialog = true;

    private String json;

    private int type;

    private IdvRequestData data;

    /**
     * Every call returns a new, independent builder, so settings from one request never carry into
     * the next.
     */
    public static ApiBuilder build() {
        return new ApiBuilder();
    }

    public Map<String, String> getArguments() {
        return this.arguments;
    }

    public int getCommand() {
        return this.command;
    }

    public Context getContext() {
        return this.context;
    }

    public byte[] getImgByte() {
        return this.imgByte;
    }

    public String getMethod() {
        return this.method;
    }

    public String getTag() {
        return this.tag;
    }

    public int getTryAgainCount() {
        return this.tryAgainCount;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isShowDialog() {
        return this.showDialog;
    }

    public ApiBuilder command(int command) {
        this.command = command;
        return this;
    }

    public ApiBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public ApiBuilder imgByte(byte[] imgByte) {
        this.imgByte = imgByte;
        return this;
    }

    /**
     * Writes the same field as showDialog(boolean); whichever of the two is called last wins.
     */
    public ApiBuilder isShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
        return this;
    }

    public ApiBuilder method(String method) {
        this.method = method;
        return this;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map are seen through getArguments.
     */
    public ApiBuilder setArguments(Map<String, String> arguments) {
        this.arguments = arguments;
        return this;
    }

    public ApiBuilder showDialog(boolean isShowDialog) {
        this.showDialog = isShowDialog;
        return this;
    }

    public ApiBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Stored as given with no range check; it is 0 when never set.
     */
    public ApiBuilder tryAgainCount(int tryAgainCount) {
        this.tryAgainCount = tryAgainCount;
        return this;
    }

    public ApiBuilder url(String url) {
        this.url = url;
        return this;
    }

    public String getJson() {
        return json;
    }

    public ApiBuilder json(String json) {
        this.json = json;
        return this;
    }

    /**
     * Boxes the int field, so the result is never null; it is 0 when type was never set.
     */
    public Integer getType() {
        return type;
    }

    public ApiBuilder type(int type) {
        this.type = type;
        return this;
    }

    public IdvRequestData getData() {
        return data;
    }

    /**
     * The value is read back through getData; param is only the setter's name.
     */
    public ApiBuilder param(IdvRequestData data) {
        this.data = data;
        return this;
    }

}
