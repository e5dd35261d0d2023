package com.brilalix.com.bean.picedit;

/** One label/value line of a shared transaction picture. */
public class LabelText {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
