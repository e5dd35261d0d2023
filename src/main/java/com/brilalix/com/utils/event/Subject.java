package com.brilalix.com.utils.event;

/**
 * This class represents an object that event of that object can be observed.
 * Registered {@link Observer} objects are notified of its changes.
 *
 */


public interface Subject {

    public void addObserver(Observer o);

    public void notifyObservers(Object arg);

    public void removeObserver(Observer o);

    public void removeAllObservers();
}
