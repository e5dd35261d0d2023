package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Policy;

import java.util.List;
import java.util.Map;

/**
 * Supplies candidate keys and narrows them. AuthenticationOperation replaces its list with each
 * returned list.
 */
public interface CandidateKeyManager {

    /**
     * Gets all candidate keys for the relying party, username and authenticator specified.
     * @param authContext the authenticator that will be used for authentication.
     * @param policy the policy that the authenticator and client must satisfy to authenticate a user.
     * @param username the user that is under consideration for authentication.
     * @return a list of authenticator records.
     */
    List<AuthenticatorRecord> getCandidateKeys(SdkAuthenticator authContext, Policy policy, String username);

    /**
     * Filter candidate keys by an account selected by the user.
     * @param candidateKeys the full list of candidate keys to filter.
     * @param chosenAccount the chosen account.
     * @return a list of authenticator records.
     */
    List<AuthenticatorRecord> filterKeysByAccount(List<AuthenticatorRecord> candidateKeys, AccountInfo chosenAccount);

    /**
     * Filter candidate keys by a key ID returned by an authenticator.
     * @param candidateKeys the full list of candidate keys to filter.
     * @param keyIds the approved key IDs.
     * @return a list of authenticator records.
     */
    List<AuthenticatorRecord> filterKeysByKeyIds(List<AuthenticatorRecord> candidateKeys, String[] keyIds);

    /**
     * Persists collected authenticators.
     * @param authenticators list of collected authenticators
     */
    void persistAuthenticators(List<AuthenticatorGroup> authenticators, String username);

    void applyPolicyMap(Map<String, AuthenticationSignData> signDataMap);

    /**
     * Builds the account chooser entries when anything other than exactly one key remains.
     */
    AccountInfo[] toAccountInfos(List<AuthenticatorRecord> records);

    /**
     * Get the AAIDs associated with a given relying party for a given policy.
     * @param appId the relying party.
     * @param policy the policy.
     * @return array of AAIDs
     */
    String[] getAaidsForPolicy(String appId, Policy policy);
}
