package com.brilalix.com.bean;

import java.io.Serializable;

/** One {key, value} entry of the provision config (ProvisionConfig travels in an Intent). */
public class KeyValue implements Serializable {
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
