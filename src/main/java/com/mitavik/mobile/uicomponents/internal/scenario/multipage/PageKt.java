package com.mitavik.mobile.uicomponents.internal.scenario.multipage;

/**
 * Holder of the type aliases OrderIndex (Int) and PageId (String).
 */
public final class PageKt {
}
