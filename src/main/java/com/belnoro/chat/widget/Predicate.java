/*
 * Single-method check that tells whether a given value passes a condition.
 */
package com.belnoro.chat.widget;

public interface Predicate<T> {
    boolean test(T t);
}
