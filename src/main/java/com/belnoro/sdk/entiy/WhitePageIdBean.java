/*
 * Plain holder for one cobrowsing white-page entry; ChatApi fills lists of it from a JSON array
 * through fastjson and joins the pageId values into comma-separated Constant fields.
 */
package com.belnoro.sdk.entiy;

public class WhitePageIdBean {

    /**
     * Typed Object, so a numeric or a string JSON value both bind; ChatApi joins it by string
     * concatenation.
     */
    private Object pageId;
    private String channel;
    private String functionId;
    private String desc;

    public String getChannel() {
        return channel;
    }

    public String getDesc() {
        return desc;
    }

    public String getFunctionId() {
        return functionId;
    }

    public Object getPageId() {
        return pageId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFunctionId(String functionId) {
        this.functionId = functionId;
    }

    public void setPageId(Object pageId) {
        this.pageId = pageId;
    }
}
