package com.mitavik.mobile.uicomponents.internal.scenario.multipage

/**
 * Contains data for user actions.
 */
internal sealed class SessionLimit {
    /**
     * Free user session.
     */
    object Free : SessionLimit()

    /**
     * User is currently retaking a page for an unordered session.
     */
    class RetakeUnordered(val pageId: String) : SessionLimit()

    /**
     * User is currently retaking a page for an ordered session.
     */
    class RetakeOrdered(val pageId: String, val index: Int) : SessionLimit()

    /**
     * User is currently capturing a new page for an ordered session.
     */
    class TakeOrdered(val index: Int) : SessionLimit()
}
