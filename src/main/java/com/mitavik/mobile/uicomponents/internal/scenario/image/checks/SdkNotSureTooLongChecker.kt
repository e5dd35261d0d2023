package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

import java.util.concurrent.TimeUnit

/**
 * Reports once when acceptable conditions have lasted longer than [SDK_NOT_SURE_TOO_LONG_TIMEOUT].
 */
internal class SdkNotSureTooLongChecker {
    private var isSdkNotSureTooLongReturned: Boolean = false
    private var firstAcceptableConditionStreakTimestamp: Long? = null

    /**
     * Commit acceptable condition.
     * Save timestamp of successive acceptable conditions.
     */
    fun commitAcceptableCondition() {
        if (firstAcceptableConditionStreakTimestamp == null) {
            // Only the first commit of a streak sets the start, so later commits do not move it.
            firstAcceptableConditionStreakTimestamp = System.currentTimeMillis()
        }
    }

    /**
     * Commit wrong condition.
     * Reset [firstAcceptableConditionStreakTimestamp] to null.
     */
    fun commitNotAcceptableCondition() {
        // The next acceptable commit starts a fresh four-second window.
        firstAcceptableConditionStreakTimestamp = null
    }

    /**
     * Check if [SDK_NOT_SURE_TOO_LONG_TIMEOUT] of acceptable conditions passed.
     *
     * @return whether the timeout has been exceeded; true is returned only once.
     */
    fun isSdkNotSureTooLong(): Boolean {
        // The flag is never cleared, so after one true result later streaks never report again.
        if (isSdkNotSureTooLongReturned) {
            return false
        }

        val firstAcceptableConditionStreak = firstAcceptableConditionStreakTimestamp
        if (firstAcceptableConditionStreak != null) {
            // Strictly greater: a streak started at t gives false at t+4000 ms and true at t+4001
            // ms.
            val shouldPropagateSdkNotSureTooLongCondition = System.currentTimeMillis() - firstAcceptableConditionStreak > SDK_NOT_SURE_TOO_LONG_TIMEOUT
            // Remember the result to prevent events from repeating
            if (shouldPropagateSdkNotSureTooLongCondition && !isSdkNotSureTooLongReturned) {
                isSdkNotSureTooLongReturned = true
                return true
            }
        }

        return false
    }

    companion object {
        /**
         * Duration of successive acceptable conditions after which the check reports.
         */
        private val SDK_NOT_SURE_TOO_LONG_TIMEOUT: Long = TimeUnit.SECONDS.toMillis(4)
    }
}
