package com.brilalix.com.utils.event;

/**
 * A class can implement the Observer interface when it want to be informed of
 * changes in Observable objects.
 */

public interface Observer {
    /**
     * This method is called whenever the observed object is changed.
     *
     * @param subject the observed subject
     * @param data    the arg passed to the notifyObservers
     */
    public void update(Subject subject, Object data);

}
