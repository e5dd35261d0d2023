/*
 * Serializable holder that maps a string key to a Boolean red-point flag; the map stays null until
 * the setter is called.
 */
package com.brilalix.com.widget.leftmenu.bean;

import java.io.Serializable;
import java.util.Map;

public class FunctionsRedPointBean implements Serializable{

    private Map<String, Boolean> functionsShowRedoint;

    public Map<String, Boolean> getFunctionsShowRedoint() {
        return functionsShowRedoint;
    }

    public void setFunctionsShowRedoint(Map<String, Boolean> functionsShowRedoint) {
        this.functionsShowRedoint = functionsShowRedoint;
    }
}
