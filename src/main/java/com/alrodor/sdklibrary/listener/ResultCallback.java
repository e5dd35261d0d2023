/*
 * Reports success with two string IDs, or failure with a code and message.
 */
package com.alrodor.sdklibrary.listener;

public interface ResultCallback {

    void onSuccess(final String transactionID, final String uuid);

    void onFailure(final String errorCode, final String errorMsg);

}
