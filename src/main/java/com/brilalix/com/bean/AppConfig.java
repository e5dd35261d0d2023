/*
 * Mutable holder for a config reply, filled through its setters, with both fields null until set.
 */
package com.brilalix.com.bean;

import java.util.List;

/** Reply of getAppConfig.do: {errorCode, result:[{key, value, version}]}. */
public class AppConfig {
    private String errorCode;
    private List<KeyValueVersion> result;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<KeyValueVersion> getResult() {
        return result;
    }

    public void setResult(List<KeyValueVersion> result) {
        this.result = result;
    }

    /**
     * List entries print as default Object text, since neither KeyValueVersion nor KeyValue
     * defines its own toString.
     */
    @Override
    public String toString() {
        return "AppConfig{errorCode=" + errorCode + ", result=" + result + "}";
    }
}
