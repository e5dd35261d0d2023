/*
 * Serializable holder pairing a channel string with a list of action strings, exposed through
 * plain getters and setters.
 */
package com.brilalix.com.bean;

import java.io.Serializable;
import java.util.List;

public class Action implements Serializable
{

    private String channel;

    private List<String> actions;

    public String getChannel(){
        return channel;
    }

    public void setChannel(String channel){
        this.channel = channel;
    }
    public List<String> getActions(){
        return actions;
    }

    public void setActions(List<String> actions){
        this.actions = actions;
    }
}
