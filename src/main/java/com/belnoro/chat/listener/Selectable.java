package com.belnoro.chat.listener;

/** A list whose items can be selected. */
public interface Selectable {
}
