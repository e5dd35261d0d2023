package com.brilalix.com.bean;

/** One {key, value, version} entry of getAppConfig.do. */
public class KeyValueVersion extends KeyValue {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
