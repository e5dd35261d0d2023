/*
 * Serializable record that pairs a click count, starting at zero, with a last-time string;
 * FunctionsClickCountBean stores one of these per key in its map.
 */
package com.brilalix.com.widget.leftmenu.bean;

import java.io.Serializable;

public class FunctionClickCount implements Serializable{
    private int count = 0;
    private String lastTime;

    public int getCount() {
        return count;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }
}
