/*
 * Pairs a bankId with a list of KeyValue items. Both fields are public, so they can be read or
 * replaced directly as well as through the accessors, with no difference in effect.
 */
package com.brilalix.com.bean;

import java.io.Serializable;
import java.util.List;

public class ProvisionConfig implements Serializable {
    public String bankId;
    public List<KeyValue> result;

    public String getBankId() {
        return bankId;
    }

    public List<KeyValue> getResult() {
        return result;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setResult(List<KeyValue> result) {
        this.result = result;
    }
}
