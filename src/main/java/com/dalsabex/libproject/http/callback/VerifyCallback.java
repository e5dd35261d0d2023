/*
 * Receives a LivenessTask outcome: the server reply on success, or an error code and message.
 */
package com.dalsabex.libproject.http.callback;

import com.dalsabex.libproject.model.basebean.BaseResponseBean;

public interface VerifyCallback {

    void onSuccess(BaseResponseBean result);

    void onFailure(String errorCode, String errorMessage);
}
