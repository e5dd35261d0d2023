package com.telletro.boc.authapp.task;

import com.telletro.boc.authapp.model.RelyingPartyResponse;

/**
 * Receives the result of a relying-party task once it has run.
 */
public interface IRelyingPartyTaskPostExecute<T> {
    void onPostExecute(RelyingPartyResponse<T> response);
}
