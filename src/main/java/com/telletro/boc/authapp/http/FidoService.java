/*
 * Declares the client-side contract for FIDO registration, transactions, authentication and
 * soft-token calls, plus lookups of named string values. Each call takes at most one request model
 * and returns a response model, and no implementation appears here. Several pairs of methods share
 * an identical signature, so the types alone do not tell them apart. The fidoid type is the
 * request for five calls: two transaction requests, the soft-token lock request, pre-registration
 * and registration info.
 */
package com.telletro.boc.authapp.http;

import com.telletro.boc.authapp.model.DeviceModelList;
import com.telletro.boc.authapp.model.FioAuthenticationResponse;
import com.telletro.boc.authapp.model.FioAuthenticationResponseResponse;
import com.telletro.boc.authapp.model.FioCancelResponse;
import com.telletro.boc.authapp.model.FioCheckAuthenticatorAvailableResponse;
import com.telletro.boc.authapp.model.FioRegRequest;
import com.telletro.boc.authapp.model.FioRegRequestResponse;
import com.telletro.boc.authapp.model.FioRegResponse;
import com.telletro.boc.authapp.model.FioRegResponseResponse;
import com.telletro.boc.authapp.model.FioTransactionRequestResponse;
import com.telletro.boc.authapp.model.FioTransactionResponse;
import com.telletro.boc.authapp.model.FioTransactionResponseResponse;
import com.telletro.boc.authapp.model.fidoid;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponse;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponseResponse;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyRequest;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyResponse;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdResponse;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdResponseResponse;
import com.telletro.boc.sotp.model.SoftTokenPreRegRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenRegistrationInfoResponse;

public interface FidoService {

    /**
     * Returns a boxed Boolean, so an implementation may yield null as well as true or false for a
     * given method code.
     */
    Boolean queryStatus(int method);

    String getPreference(String name);

    DeviceModelList  getDeviceList();

    /**
     * Same parameter and return types as requestTransaction.
     */
    FioTransactionRequestResponse submitTransaction(fidoid req);

    /**
     * Same parameter and return types as cancelTransaction.
     */
    FioTransactionResponseResponse submitCancel(FioCancelResponse req);

    /**
     * Same parameter and return types as confirmTransaction.
     */
    FioTransactionResponseResponse submitTransactionResponse (FioTransactionResponse req);

    String getDeviceId(String deviceId);

    /**
     * Shares its signature with checkAuthenticatorAvailable, and neither takes an argument.
     */
    FioCheckAuthenticatorAvailableResponse getAuthenticatorStatus();

    FioCheckAuthenticatorAvailableResponse checkAuthenticatorAvailable();

    FioRegRequestResponse registerFio (FioRegRequest fioRegRequest);

    FioRegResponseResponse finishRegistration (FioRegResponse fidoRegResponse);

    FioTransactionRequestResponse requestTransaction (fidoid fioTransactionRequest);

    FioTransactionResponseResponse cancelTransaction (FioCancelResponse fioCancelResponse);

    FioTransactionResponseResponse confirmTransaction (FioTransactionResponse fioTransactionResponse);

    FioAuthenticationResponseResponse authenticate (FioAuthenticationResponse fioAuthenticationResponse);

    SoftTokenAuthenticationResponseResponse authenticateSoftToken (SoftTokenAuthenticationResponse fioAuthenticationResponse);

    SoftTokenDeviceVerifyResponse verifyDevice (SoftTokenDeviceVerifyRequest softTokenDeviceVerifyRequest);

    SoftTokenLockFioIdResponseResponse lockFioId (SoftTokenLockFioIdResponse softTokenLockFioIdResponse);

    SoftTokenLockFioIdRequestResponse requestSoftTokenLock (fidoid softTokenLockFioIdRequest);

    /**
     * Like getPreference and getStoredValue, maps a String name to a String, so the three are
     * interchangeable at the type level.
     */
    String getSecureValue(String name);

    String getStoredValue(String name);

    SoftTokenPreRegRequestResponse preRegisterSoftToken (fidoid softTokenLockFioIdRequest);

    SoftTokenRegistrationInfoResponse getRegistrationInfo (fidoid fidoid);
}
