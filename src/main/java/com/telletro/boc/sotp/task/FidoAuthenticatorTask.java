/*
 * Checks whether this device holds an authenticator combination the server requires.
 * doInBackground asks the auth state handler for the required AAID combinations and wraps either
 * the result or the thrown error in a RelyingPartyResponse. onPostExecute then runs SDK discovery,
 * drops two excluded AAIDs from what is found, and keeps each required combination whose AAIDs are
 * all present. The caller gets onResult with the matching combinations, or onError with a server
 * error, a discovery error or AUTHENTICATOR_NOT_FOUND.
 */
package com.telletro.boc.sotp.task;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.IUafDiscoverCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.telletro.boc.authapp.http.FidoSdkHolder;
import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.model.FioCheckAuthenticatorAvailableResponse;
import com.telletro.boc.authapp.model.RelyingPartyResponse;
import com.telletro.boc.authapp.task.IOperationErrorCallback;

import java.util.ArrayList;
import java.util.List;

public class FidoAuthenticatorTask extends AsyncTask<Void, Void, RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse>> {
    private IOperationErrorCallback onError;
    private IAuthenticatorCheckResult onResult;

    /**
     * Returns true at the first AAID without the "D409#" prefix; an empty array gives false.
     */
    private boolean hasNonD409Authenticator(Authenticator[] authenticators) {
        for (Authenticator auth : authenticators) {
            if (!auth.getAaid().startsWith("D409#")) return true;
        }
        return false;
    }

    /**
     * Runs on a background thread; each caught exception carries an Error that becomes an
     * unsuccessful response instead of being thrown.
     */
    @Override
    protected RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse> doInBackground(Void... params) {
        try {
            FioCheckAuthenticatorAvailableResponse result = FidoSdkHolder.getAuthStateHandler().checkAuthenticatorAvailable();
            return new RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse>(result);
        } catch (ServerError e) {
            return new RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse>(e.getError());
        } catch (CommunicationsException e) {
            return new RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse>(e.getError());
        }
    }

    public IOperationErrorCallback getOnError() {
        return onError;
    }

    public IAuthenticatorCheckResult getOnResult() {
        return onResult;
    }

    /**
     * Runs after doInBackground, with its wrapped result.
     */
    @Override
    protected void onPostExecute(RelyingPartyResponse<FioCheckAuthenticatorAvailableResponse> fioCheckAuthenticatorAvailableResponseRelyingPartyResponse) {
        super.onPostExecute(fioCheckAuthenticatorAvailableResponseRelyingPartyResponse);
        // A failed server call ends here, and discovery is not started.
        if (!fioCheckAuthenticatorAvailableResponseRelyingPartyResponse.isSuccessful()) {
            if (getOnError() != null) {
                getOnError().onError(fioCheckAuthenticatorAvailableResponseRelyingPartyResponse.getError());
            }
        } else {
            final FioCheckAuthenticatorAvailableResponse result = fioCheckAuthenticatorAvailableResponseRelyingPartyResponse.getResponse();
            IUafDiscoverCallback discoverCallback = new IUafDiscoverCallback() {
                @Override
                public void onUafDiscoverComplete(DiscoveryData discoveryData) {
                    List<List<String>> availableAaidList = new ArrayList<List<String>>();
                    boolean isAvailable = false;
                    Authenticator[] unfiltered = discoveryData.getAvailableAuthenticators();
                    List<Authenticator> filtered = new ArrayList<Authenticator>();
                    for (Authenticator au : unfiltered) {
                        // Authenticators with these two AAIDs never count toward a required
                        // combination.
                        if (!au.getAaid().equals("D409#0101") && !au.getAaid().equals("D409#0102")) {
                            filtered.add(au);
                        }
                    }
                    Authenticator[] availableAuthenticators = new Authenticator[filtered.size()];
                    for (int i = 0; i < filtered.size(); i++) {
                        availableAuthenticators[i] = filtered.get(i);
                    }

                    // With no result or no AAID list, isAvailable stays false and the caller gets
                    // AUTHENTICATOR_NOT_FOUND.
                    if (result != null && result.getAaids() != null) {
                        List<List<String>> requiredAaids = result.getAaids();

                        // For each required combination, counts how many of its AAIDs are
                        // carried by an available authenticator. The combination is kept when the count
                        // equals its length, e.g. [A, B] with A and B present gives 2 of 2.
                        for (int i = 0; i < requiredAaids.size(); i++) {
                            int match = 0;
                            for (int j = 0; j < requiredAaids.get(i).size(); j++) {
                                for (Authenticator au : availableAuthenticators) {
                                    if (au.getAaid().equals(requiredAaids.get(i).get(j))) {
                                        match++;
                                        break;
                                    }
                                }
                            }
                            // Each entry is counted separately, so [A, A] with A available gives 2
                            // of 2, and an empty combination is kept as 0 of 0.
                            if (match == requiredAaids.get(i).size()) {
                                availableAaidList.add(requiredAaids.get(i));
                                isAvailable = true;
                            }
                        }
                    }

                    // onResult is only ever called with true; the no-match case always goes to
                    // onError.
                    if (!isAvailable) {
                        if (getOnError() != null) {
                            getOnError().onError(com.telletro.boc.authapp.model.Error.AUTHENTICATOR_NOT_FOUND);
                        }
                    } else {
                        if (getOnResult() != null) {
                            getOnResult().onResult(isAvailable, availableAaidList);
                        }
                    }
                }

                @Override
                public void onUafDiscoverFailed(int i, String s) {
                    // Passes the discovery failure's code and message through as the app's Error.
                    if (getOnError() != null) {
                        getOnError().onError(new com.telletro.boc.authapp.model.Error(i, s));
                    }
                }
            };

            // Returns before discovery completes; the result arrives through discoverCallback.
            FidoSdkHolder.getFidoSdk().discover(discoverCallback);
        }
    }

    public void setOnError(IOperationErrorCallback onError) {
        this.onError = onError;
    }

    public void setOnResult(IAuthenticatorCheckResult onResult) {
        this.onResult = onResult;
    }

    /**
     * From this class, result is always true, and authenticators holds the fully available
     * required combinations in the server's order.
     */
    public interface IAuthenticatorCheckResult {
        void onResult(boolean result, List<List<String>> authenticators);
    }
}
