package com.brilalix.com.utils.event;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an object that event of that object can be observed.
 * Registered {@link Observer} objects are notified of its changes.
 *
 */


public class Observable implements Subject {

    List<Observer> observers = new ArrayList<Observer>();
    boolean changed = false;

    /**
     * Constructs a new {@code Observable} object (with no observers).
     */
    public Observable() {
        super();
    }


    protected void clearChanged() {
        changed = false;
    }

    /**
     * Attaches the specified observer to the receiver, if it is not already
     * attached.
     *
     * @param observer the Observer to attach
     */

    @Override
    public void addObserver(Observer observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    @Override
    public void notifyObservers(Object data) {
        Observer[] arrayLocal;

        synchronized (this) {
            if (!hasChanged()) {
                return;
            }
            clearChanged();
            arrayLocal = new Observer[observers.size()];
            observers.toArray(arrayLocal);
        }
        for (Observer a : arrayLocal) {
            a.update(this, data);
        }
    }

    /**
     * Returns the number of attached observers.
     *
     * @return the size of the observer list.
     */

    public int countObservers() {
        return observers.size();
    }

    /**
     * Removes the specified observer from the receiver.
     *
     * @param observer the Observer to remove
     */

    @Override
    public synchronized void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    @Override
    public synchronized void removeAllObservers() {
        observers.clear();
    }

    /**
     * Returns the status of changed flag.
     *
     * @return true while changed flag is set.
     */

    public boolean hasChanged() {
        return changed;
    }

    /**
     * If {@code hasChanged()} returns {@code true}, calls the {@code update()}
     * method for every Observer in its observers list. Call
     * {@code clearChanged()} and sets the changed flag to {@code false}.
     */
    public void notifyObservers() {
        notifyObservers(null);
    }


    /**
     * Sets the changed flag for this {@code Observable}. After calling
     * {@code setChanged()}, {@code hasChanged()} will return {@code true}.
     */
    protected void setChanged() {
        changed = true;
    }
}
