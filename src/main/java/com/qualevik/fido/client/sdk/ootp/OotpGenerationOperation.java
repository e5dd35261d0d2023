/*
 * Generates an OOTP by running a UAF authentication against a stored OOTP policy and reading the
 * OTP from the resulting assertion extensions. generateOotp stores the caller's callback,
 * validates its inputs and checks that the SDK is initialised. It then starts OotpGenerationTask,
 * which builds the authentication request JSON off the main thread. The task's onPostExecute hands
 * that request to the launcher, with AuthCallbackAdapter as the callback. The adapter passes UI
 * prompts straight through to the caller and, on completion, pulls the OTP value and transaction
 * data out of the response. getTimeInterval reports how many seconds are left in the current OOTP
 * time step.
 */
package com.qualevik.fido.client.sdk.ootp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.auth.AuthenticationLauncher;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.OOTPGenerationCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.operation.RegisteredAuthenticator;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.tlv.ByteReader;
import com.qualevik.fido.client.sdk.tlv.ParsedAssertion;
import com.qualevik.fido.client.sdk.tlv.SignAssertionParser;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.tlv.TlvField;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.time.NtpTimeSource;
import com.qualevik.sdk.authenticator.time.TimeProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OotpGenerationOperation implements IUafCancellableClientOperation, OotpGenerator {

    /**
     * Set on every generateOotp call. The task, the adapter and validateInputs all report to it.
     */
    private OOTPGenerationCallback ootpCallback;
    /**
     * The launcher from the latest call, kept so that cancelAuthenticationUI can reach it.
     */
    private IUafCancellableClientOperation operation;

    /**
     * HTML escaping is turned off, so characters such as = and < in the policy are written
     * literally into the request JSON.
     */
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Callback given to the launcher. It adapts generic authentication results into OOTP results.
     */
    protected AuthenticationCallback authenticationCallback = new AuthCallbackAdapter();

    @Override
    public void generateOotp(AuthenticationLauncher authenticationProcessor,
                             String appId, String userId,
                             IFidoSdk.AuthenticatorFilter authenticatorFilter, IFidoSdk.OOTPGenerationMode mode,
                             OOTPGenerationCallback callback) {
        SdkLogger.debug("***************************");
        SdkLogger.debug("SDK UAF GENERATE OOTP START");
        SdkLogger.debug("***************************");

        // The callback must be stored before validateInputs runs, because validation failures are
        // reported through authenticationCallback, which forwards to ootpCallback.
        if (callback == null) {
            throw new NullPointerException("ootpGenerationCallback is null");
        } else {
            this.ootpCallback = callback;
        }

        if (!validateInputs(authenticationProcessor, authenticatorFilter, mode)) {
            return;
        }

        // The launcher must also implement IUafCancellableClientOperation; otherwise this cast
        // throws ClassCastException.
        operation = (IUafCancellableClientOperation) authenticationProcessor;

        if (!SdkContext.getInstance().isInitialised()) {
            callback.onUafAuthenticationFailed(Error.SDK_NOT_INITIALISED);
        } else {
            NtpTimeSource.getInstance().requestRefresh(null);
            // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main
            // thread.
            new OotpGenerationTask(authenticationProcessor, appId, userId, authenticatorFilter, mode).execute();
        }
    }

    /**
     * Checks the inputs in order and reports only the first null one. The caller gets
     * UNEXPECTED_ERROR, while the specific reason goes only to the log.
     */
    private boolean validateInputs(final AuthenticationLauncher generationProcessor, final IFidoSdk.AuthenticatorFilter authenticatorFilter, IFidoSdk.OOTPGenerationMode mode) {
        String errorMessage = null;

        if (generationProcessor == null) {
            errorMessage = "authenticationProcessor is null";
        } else if (authenticatorFilter == null) {
            errorMessage = "authenticatorFilter is null";
        } else if (mode == null) {
            errorMessage = "mode is null";
        }

        if (errorMessage != null) {
            SdkLogger.error(errorMessage);
            authenticationCallback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
            return false;
        }

        return true;
    }

    /**
     * Example: 100 s with a 30 s interval gives step 3 and 30 - (100 - 90) = 20 seconds remaining.
     * At an exact multiple, such as 90 s, the full 30 seconds remain, so the result lies between 1
     * and interval. An interval of 0 throws ArithmeticException.
     */
    private TimeStep computeTimeStep(long currentTimeSeconds, int timeInterval) {
        TimeStep timeStep = new TimeStep();
        timeStep.step = currentTimeSeconds / timeInterval;
        timeStep.secondsRemaining = (int) (timeInterval - (currentTimeSeconds - (timeStep.step * timeInterval)));
        return timeStep;
    }

    @Override
    public int getTimeInterval() {
        int interval;
        try {
            interval = OotpTimeInterval.getInterval();
        } catch (Exception e) {
            // Interval lookup failures surface as unchecked exceptions to the caller of
            // getTimeInterval.
            throw new RuntimeException("Failed to get OOTP time interval.", e);
        }

        // Divided by 1000 to get whole seconds for the step computation.
        long currentTime = TimeProvider.getCurrentTime().getTime().getTime() / 1000;

        TimeStep timeStep = computeTimeStep(currentTime, interval);
        return timeStep.secondsRemaining;
    }

    @Override
    public void cancelAuthenticationUI() {
        if (operation != null) {
            operation.cancelAuthenticationUI();
        }
    }

    private class OotpGenerationTask extends AsyncTask<Void, Void, Error> {

        /**
         * Written on the worker thread and read in onPostExecute. It is only set when the build
         * succeeded.
         */
        private String serializedRequest;

        private final AuthenticationLauncher authenticationProcessor;

        private final String appId;
        private final String userId;
        private final IFidoSdk.AuthenticatorFilter authenticatorFilter;
        private final IFidoSdk.OOTPGenerationMode mode;

        OotpGenerationTask(AuthenticationLauncher authenticationProcessor,
                           String appId, String userId,
                           IFidoSdk.AuthenticatorFilter authenticatorFilter,
                           IFidoSdk.OOTPGenerationMode mode) {
            this.authenticationProcessor = authenticationProcessor;

            this.appId = appId;
            this.userId = userId;
            this.authenticatorFilter = authenticatorFilter;
            this.mode = mode;
        }

        @Override
        protected Error doInBackground(Void... params) {
            // Delegates to runOotpGeneration. The returned Error decides the branch in
            // onPostExecute.
            return runOotpGeneration(params);
        }

        protected Error runOotpGeneration(Void... params) {
            try {
                // Policy JSON saved earlier by OotpPolicyHandler. It is null when no policy was
                // configured.
                String ootpPolicyJson = OotpPolicy.getOotpPolicy();

                if (ootpPolicyJson == null) {
                    SdkLogger.error("No OOTP policy found.");
                    // Caught by the handler below and turned into a returned error code, so
                    // nothing is thrown across threads.
                    throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
                }

                serializedRequest = buildRequestJson(ootpPolicyJson);
            } catch (UafProcessingException e) {
                SdkLogger.error("OOTP Generation failed. Error: [" + e.getError() + "]");
                return e.getError();
            } catch (Throwable e) {
                SdkLogger.error("Exception thrown during OOTP generation");
                SdkLogger.error(SdkLogger.getStackTrace(e));
                return Error.UNEXPECTED_ERROR;
            }
            return Error.NO_ERROR;
        }

        protected OperationHeader buildOperationHeader() {
            OperationHeader header = new OperationHeader();
            header.op = Operation.Auth;
            // Authentication header with UAF version 1.0. The appID is copied as given and may be
            // null or empty.
            header.upv = new Version(1, 0);
            header.appID = appId;

            // Only the SignWithOTP mode adds the transaction UI extension. Other modes send a
            // header without extensions.
            if (mode == IFidoSdk.OOTPGenerationMode.SignWithOTP) {
                header.exts = new Extension[1];
                header.exts[0] = new Extension();
                header.exts[0].id = "com.qualevik.otp.otpTransactionUI";
                header.exts[0].data = "true";
            }
            return header;
        }

        protected String buildRequestJson(String ootpPolicyJson) {
            // The request is serialized as a one-element JSON array holding the header and the
            // parsed policy.
            AuthenticationRequest[] requests = new AuthenticationRequest[]{new AuthenticationRequest()};

            requests[0].header = buildOperationHeader();
            requests[0].policy = parsePolicy(ootpPolicyJson);

            return gson.toJson(requests);
        }

        @Override
        protected void onPostExecute(Error error) {
            SdkLogger.debug("Generate OOTP post execute");
            // A zero code is treated as success. The launcher's results then go to
            // authenticationCallback rather than directly to the caller.
            if (error.getCode() == 0) {
                authenticationProcessor.authenticate(serializedRequest, null, authenticatorFilter, authenticationCallback);
            } else {
                SdkLogger.error("Generate OOTP error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                ootpCallback.onUafAuthenticationFailed(error);
            }
        }

        /**
         * Narrows the policy in place to the alternatives the user can satisfy. For each
         * criterion, the first matching record's key ID is pinned, and any alternative with a
         * criterion that has no records is dropped. Example: with [[A],[B,C]] where A has no
         * records and B and C each have one, the result is [[B,C]] with keyIDs set.
         */
        protected void filterPolicy(Policy policy) {
            Map<String, AuthenticatorRecord[]> authenticatorMap = new HashMap<>();
            List<MatchCriteria[]> filteredPolicies = new ArrayList<>();
            String appIdToUse = this.appId;

            // A missing or empty appId falls back to the app's facet ID for the record lookup.
            if (appIdToUse == null || appIdToUse.length() == 0) {
                appIdToUse = UafMessageUtils.getFacetId(SdkContext.getInstance().getContext());
            }

            for (MatchCriteria[] acceptedPolicy : policy.accepted) {
                boolean criteriaError = false;

                for (MatchCriteria criteria : acceptedPolicy) {
                    AuthenticatorRecord[] records = findAuthenticators(authenticatorMap, criteria, appIdToUse);

                    // Stopping early leaves keyIDs already set on earlier criteria of the same
                    // alternative, but that alternative is dropped anyway.
                    if (records == null || records.length == 0) {
                        criteriaError = true;
                        break;
                    }

                    // Use the first authenticator found.
                    criteria.keyIDs = new String[]{records[0].getKeyId()};

                }

                if (!criteriaError) {
                    filteredPolicies.add(acceptedPolicy);
                }

            }

            if (filteredPolicies.size() == 0) {
                SdkLogger.error("No suitable authenticators found for generating OOTP.");
                // Caught in runOotpGeneration and returned as NO_SUITABLE_AUTHENTICATOR.
                throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
            } else {
                policy.accepted = filteredPolicies.toArray(new MatchCriteria[filteredPolicies.size()][]);
            }
        }

        /**
         * Caches lookups by the first AAID only, so an AAID repeated across alternatives queries
         * settings once. Empty or null results are cached as well, via containsKey.
         */
        protected AuthenticatorRecord[] findAuthenticators(Map<String, AuthenticatorRecord[]> authenticatorMap, MatchCriteria criteria, String appIdToUse) {
            AuthenticatorRecord[] records;
            if (authenticatorMap.containsKey(criteria.aaid[0])) {
                records = authenticatorMap.get(criteria.aaid[0]);
            } else {
                records = SdkContext.getInstance().getSettings().getRecords(criteria.aaid[0], appIdToUse, userId);

                authenticatorMap.put(criteria.aaid[0], records);
            }

            return records;
        }

        protected Policy parsePolicy(String ootpPolicyJson) {
            Policy policy = new Policy();
            // The stored policy is a JSON array of alternatives, each an array of MatchCriteria.
            policy.accepted = gson.fromJson(ootpPolicyJson, MatchCriteria[][].class);

            // Without a user ID, the policy is sent as stored and no records are checked.
            if (userId != null) {
                // If a user ID has been specified, filter the policy to include the relevant authenticators.
                filterPolicy(policy);
            }

            return policy;
        }
    }

    /**
     * Passes every UI prompt to the caller unchanged. Only completion is rewritten into an OTP
     * result.
     */
    protected class AuthCallbackAdapter extends AuthenticationCallback {

        @Override
        public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
            ootpCallback.chooseAccount(accounts, callback);
        }

        @Override
        public void chooseAuthenticator(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
            ootpCallback.chooseAuthenticator(authenticators, callback);
        }

        @Override
        public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
            ootpCallback.displayTransaction(transaction, callback);
        }

        @Override
        public void onAuthenticationAttemptFailed(Authenticator failedAuthenticator, Bundle failedAuthenticationResponse) {
            ootpCallback.onAuthenticationAttemptFailed(failedAuthenticator, failedAuthenticationResponse);
        }

        @Override
        public void onChooseBackupAuthenticator(BackupAuthenticatorInfo backupAuthenticatorInfo) {
            ootpCallback.onChooseBackupAuthenticator(backupAuthenticatorInfo);
        }

        @Override
        public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
            ootpCallback.onPagedUIAuthenticatorsReady(pagedUIAuthenticators);
        }

        @Override
        public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
            ootpCallback.onServerData(serverData, callback);
        }

        /**
         * Decodes the URL-safe Base64 assertion, parses it as TLV and returns the AAID tag's bytes
         * as a String in the platform default charset.
         */
        protected String extractAaid(AuthenticatorSignAssertion assertion) {
            byte[] decoded = Base64.decode(assertion.assertion, Base64.URL_SAFE);
            ByteReader reader = new ByteReader(decoded);
            SignAssertionParser parser = new SignAssertionParser();

            ParsedAssertion parsedAssertion;

            try {
                parsedAssertion = parser.parse(reader, false);
            } catch (Exception e) {
                SdkLogger.error("Invalid sign assertion.");
                // Rethrown unchecked. onUafAuthenticationComplete catches it and reports
                // UNEXPECTED_ERROR.
                throw new RuntimeException("Invalid sign assertion.", e);
            }

            TlvField aaidField = parsedAssertion.getTags().get(TagType.TAG_AAID.id);
            return new String(aaidField.value);
        }

        @Override
        public void onUafAuthenticationComplete(String responseString) {
            String otpValue = null;
            String transactionData = null;
            Authenticator[] authenticators = null;

            try {

                // Only the first response in the array is examined.
                AuthenticationResponse[] responseArray = (AuthenticationResponse[]) UafMessageUtils.validateUafMessage(responseString, UafMessageUtils.OpDirection.Response, Operation.Auth);

                // Filled in parallel with the assertions, so authenticators[i] belongs to
                // assertion i.
                authenticators = new Authenticator[responseArray[0].assertions.length];

                // Check each assertion. For OTP authenticators, collect the OTP value and any
                // transaction data from the assertion extensions.
                for (int i = 0; i < responseArray[0].assertions.length; i++) {

                    String aaid = extractAaid(responseArray[0].assertions[i]);

                    RegisteredAuthenticator registeredAuthenticator = AuthenticatorRegistry.getInstance().getEntryByAaid(aaid);

                    authenticators[i] = registeredAuthenticator.getAuthenticator().getAuthenticator();

                    // Only Embedded and ADoS authenticators with the OTP factor are searched for
                    // OTP extensions. The others appear in authenticators but contribute no OTP.
                    if (registeredAuthenticator.getManager().getProtocolFamily() == AuthenticatorRegistration.AuthenticatorType.Embedded
                        || registeredAuthenticator.getManager().getProtocolFamily() == AuthenticatorRegistration.AuthenticatorType.ADoS) {

                        SdkAuthenticator sdkAuthenticator = (SdkAuthenticator) registeredAuthenticator.getAuthenticator();

                        if (sdkAuthenticator.getSdkAuthenticator().getFactor() == com.qualevik.sdk.authenticator.Authenticator.Factor.OTP) {
                            // When several OTP assertions carry these extensions, the later
                            // assertion's values overwrite the earlier ones.
                            for (Extension ext : responseArray[0].assertions[i].exts) {
                                switch (ext.id) {
                                    case "com.qualevik.otpValue":
                                        otpValue = ext.data;
                                        break;
                                    case "com.qualevik.transactionData":
                                        transactionData = ext.data;
                                        break;
                                }
                            }
                        }
                    }
                }

            } catch (UafProcessingException e) {
                SdkLogger.error("OOTP Generation Completion failed. Error: [" + e.getError() + "]");
                // Reported through this adapter's own failure method, which forwards to the
                // caller.
                onUafAuthenticationFailed(e.getError());
                return;
            } catch (Throwable e) {
                SdkLogger.error("Exception thrown during OOTP generation completion");
                SdkLogger.error(SdkLogger.getStackTrace(e));
                onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
                return;
            }

            SdkLogger.debug("******************************");
            SdkLogger.debug("SDK UAF GENERATE OOTP COMPLETE");
            SdkLogger.debug("******************************");

            // otpValue and transactionData stay null when no OTP assertion carried them. An empty
            // Bundle is passed as extra data.
            ootpCallback.onOtpGenerated(otpValue, transactionData, authenticators, new Bundle());
        }

        @Override
        public void onUafAuthenticationFailed(Error error) {
            ootpCallback.onUafAuthenticationFailed(error);
        }
    }

    /**
     * Result of computeTimeStep: the step counter and the seconds left before it advances.
     */
    private class TimeStep {
        long step;
        int secondsRemaining;
    }
}
