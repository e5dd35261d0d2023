package com.brilalix.com.utils.event;

/**
 * One event on the {@link EventBus}: a key from {@link EventKeys} and its value (often a JS call).
 */
public class EventMessage {

    private final String key;
    private final String value;

    public EventMessage(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
