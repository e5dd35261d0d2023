package com.mitavik.mobile.uicomponents.internal.scenario.image.checks

/**
 * The class checks conditions for the capture image focus procedure.
 */
class AutoFocusChecker {
    /**
     * The status of the last auto focus request.
     *
     * Null - no request has been executed yet.
     * True - there was a successful request.
     * False - there was a request, but without success.
     */
    @Volatile
    private var isAutoFocusSuccess: Boolean? = null

    /**
     * Count of successful calls to [commitAcceptableCondition].
     * Reset to zero by [commitNotAcceptableCondition].
     */
    private var acceptableConditionStreakCount = 0

    /**
     * Commit acceptable condition.
     * Increase [acceptableConditionStreakCount] by one.
     */
    fun commitAcceptableCondition() {
        // Not capped at the threshold, so further acceptable commits move the count past it.
        ++acceptableConditionStreakCount
    }

    /**
     * Commit wrong condition.
     * Reset [acceptableConditionStreakCount] to zero.
     */
    fun commitNotAcceptableCondition() {
        acceptableConditionStreakCount = 0
    }

    /**
     * The function returns a success status for the last auto focus request.
     *
     * @return - True - there was a successful request.
     *         - False - there was a request without success, or no request has been executed yet.
     */
    fun isAutoFocusSuccessful(): Boolean = isAutoFocusSuccess == true

    /**
     * Set status for the auto focus operation.
     */
    fun setAutoFocus(isSuccess: Boolean) {
        isAutoFocusSuccess = isSuccess
    }

    /**
     * Check request for the auto focus request.
     * There must be exactly [REQUEST_FOCUS_THRESHOLD] successful
     * sequential calls to [commitAcceptableCondition].
     *
     * In case of success:
     * Reset [isAutoFocusSuccess] for the new auto focus request.
     *
     * @return whether auto focus need to be requested
     */
    fun shouldRequestAutoFocus(): Boolean {
        // Equality, not at-least: after three acceptable commits in a row this returns true, but a
        // fourth makes the count 4 and nothing more is requested until a not-acceptable commit
        // resets it.
        val shouldFocus = acceptableConditionStreakCount == REQUEST_FOCUS_THRESHOLD

        if (shouldFocus) {
            // Clearing to null makes isAutoFocusSuccessful() false until setAutoFocus reports the
            // new request's result.
            isAutoFocusSuccess = null
        }

        return shouldFocus
    }

    companion object {
        /**
         * How many successive acceptable conditions required
         * for the focus request.
         */
        private const val REQUEST_FOCUS_THRESHOLD = 3
    }
}
