package com.qualevik.fido.client.sdk.auth.transaction;

import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Interface to be implemented by strategy for transaction selection.
 */
public interface TransactionSelector {

    /**
     * Chooses a transaction from the selection given.
     *
     * @param request authentication request
     * @return transaction to attempt
     */
    Transaction selectTransaction(AuthenticationRequest request);

}
