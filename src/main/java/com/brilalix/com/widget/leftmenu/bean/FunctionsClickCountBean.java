/*
 * Serializable holder that maps a string key to its FunctionClickCount; the map is null until set
 * and the getter returns it by reference.
 */
package com.brilalix.com.widget.leftmenu.bean;

import java.io.Serializable;
import java.util.Map;

public class FunctionsClickCountBean implements Serializable{
    private Map<String,FunctionClickCount> functionsClickCount;

    public Map<String, FunctionClickCount> getFunctionsClickCount() {
        return functionsClickCount;
    }

    public void setFunctionsClickCount(Map<String, FunctionClickCount> functionsClickCount) {
        this.functionsClickCount = functionsClickCount;
    }
}
