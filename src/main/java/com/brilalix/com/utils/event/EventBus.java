package com.brilalix.com.utils.event;

/**
 * The app-wide event bus: activities and fragments observe it and get every {@link EventMessage}
 * posted by the bridges, the SDK callbacks and the other pages.
 */
public class EventBus extends Observable {

    private static final EventBus INSTANCE = new EventBus();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(Observer observer) {
        addObserver(observer);
    }

    public void unregister(Observer observer) {
        removeObserver(observer);
    }

    public void post(EventMessage message) {
        notifyObservers(message);
    }

    @Override
    public void notifyObservers(Object data) {
        synchronized (this) {
            setChanged();
        }
        super.notifyObservers(data);
    }
}
