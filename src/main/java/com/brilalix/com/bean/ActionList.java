/*
 * Plain holder for the action list; the field stays null until setActionList runs, so readers must
 * check for null.
 */
package com.brilalix.com.bean;

import java.util.List;

/** The actionWhiteList.json asset: {actionList:[Action]}. */
public class ActionList {
    private List<Action> actionList;

    public List<Action> getActionList() {
        return actionList;
    }

    public void setActionList(List<Action> actionList) {
        this.actionList = actionList;
    }
}
