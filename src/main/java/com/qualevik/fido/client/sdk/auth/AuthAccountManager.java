/*
 * Works out which user accounts an authentication may use and which stored keys are candidates for
 * each authenticator. persistAuthenticators must run first: it finds the users registered on every
 * Embedded or ADoS authenticator and sets the initialised flag. getCandidateKeys and
 * applyPolicyMap throw until that flag is set. getCandidateKeys loads the stored records for an
 * AAID and app ID, then narrows them by policy key IDs or by the current accounts. applyPolicyMap
 * narrows the shared account list to the single account that the chosen keys belong to.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.operation.AuthenticatorGroup;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.operation.SdkAuthenticator;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.tlv.TlvField;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the account information for the current authentication process.
 */
public class AuthAccountManager implements CandidateKeyManager {

	/**
	 * Reset to false at the start of persistAuthenticators and set to true only if it finishes
	 * without throwing.
	 */
	private boolean initialised = false;
	/**
	 * Null means no account restriction in getCandidateKeys; persistAuthenticators,
	 * filterKeysByAccount and applyPolicyMap each replace it.
	 */
	private List<AccountInfo> accounts;

	private List<AuthenticatorRecord> loadKeys(String aaid, String appId) {
		return Arrays.asList(SdkContext.getInstance().getSettings().getRecords(aaid, appId));
	}

	/**
	 * The inner break stops a key being added twice when several accounts share its user name; key
	 * order is kept.
	 */
	private List<AuthenticatorRecord> filterByAccounts(List<AuthenticatorRecord> keys, List<AccountInfo> accounts) {
		List<AuthenticatorRecord> out = new ArrayList<>();
		for (AuthenticatorRecord key: keys) {
			for (AccountInfo account:accounts) {
				if (key.getUserName().equals(account.getUserName())) {
					out.add(key);
					break;
				}
			}
		}
		return out;
	}

	private void checkInitialised() {
		if (!initialised) {
			throw new RuntimeException("Authenticaton account manager not initialised.");
		}
	}

	private void addAccountInfo(AuthenticatorRecord ar, List<AccountInfo> info) {
		AccountInfo ai = new AccountInfo();
		ai.setUserName(ar.getUserName());
		info.add(ai);
	}

	/**
	 * Every entry's TAG_KEYID is encoded and looked up with its AAID, and all lookups must give
	 * one user name. A missing record counts as user "". For example, alice plus alice gives
	 * alice, while alice plus a missing record gives a mismatch and UNEXPECTED_ERROR.
	 */
	private AccountInfo accountFromAuthenticators(Map<String, AuthenticationSignData> policyMap) {
		List<DeregisterAuthenticator> keys = new ArrayList<>();
		for (Map.Entry<String, AuthenticationSignData> entry: policyMap.entrySet()) {
			DeregisterAuthenticator da = new DeregisterAuthenticator();
			da.aaid = entry.getKey();
			TlvField keyIdField = entry.getValue().getKeys().get(TagType.TAG_KEYID.id);
			da.keyID = UafMessageUtils.uafEncodeKeyId(keyIdField.value);
			keys.add(da);
		}
		String userName = null;
		String user;
		for (DeregisterAuthenticator da: keys) {
			AuthenticatorRecord ar = SdkContext.getInstance().getSettings().getRecord(da.aaid, da.keyID);
			if (ar != null) {
				user = ar.getUserName();
			} else {
				user = "";
			}
			if (userName == null) {
				userName = user;
			} else if (!userName.equals(user)) {
				SdkLogger.debug("More than one account used for authentication.");
				throw new UafProcessingException(Error.UNEXPECTED_ERROR);
			}
		}
		// Reached only when every lookup found no record, so no account restriction is imposed.
		if (userName.equals("")) {
			return null;
		}
		AccountInfo info = new AccountInfo();
		info.setUserName(userName);
		return info;
	}

	/**
	 * Keeps the first record seen for each user name. The result comes from HashMap values, so
	 * input order is lost; for example, [alice#1, bob, alice#2] becomes alice#1 and bob in
	 * unspecified order.
	 */
	private List<AuthenticatorRecord> distinctByUser(List<AuthenticatorRecord> keys) {
		if (keys.size() == 0) return keys;
		Map<String, AuthenticatorRecord> m = new HashMap<>();
		for (AuthenticatorRecord key: keys) {
			if (!m.containsKey(key.getUserName())) {
				m.put(key.getUserName(), key);
			}
		}
		return new ArrayList<>(m.values());
	}

	/**
	 * Compares stored key IDs with the given IDs as they are, without the encoding used in
	 * filterKeysByKeyIds; a key is added once per matching ID.
	 */
	private List<AuthenticatorRecord> filterByKeyIds(List<AuthenticatorRecord> keys, String[] keyIds) {
		if (keys.size() == 0 || keyIds == null) return keys;
		List<AuthenticatorRecord> out = new ArrayList<>();
		for (AuthenticatorRecord key: keys) {
			for (String id: keyIds) {
				if (key.getKeyId().equals(id)) {
					out.add(key);
				}
			}
		}
		return out;
	}

	/**
	 * Ordered only by key count, so sorting a list of groups puts the group with the fewest
	 * distinct users first.
	 */
	private class AuthenticatorKeyGroup implements Comparable {

		private final List<AuthenticatorRecord> keys;

		public AuthenticatorKeyGroup(List<AuthenticatorRecord> keys) {
			this.keys = keys;
		}

		public int compareBySize(@androidx.annotation.NonNull AuthenticatorKeyGroup group) {
			return Integer.valueOf(keys.size()).compareTo(group.getKeys().size());
		}

		public List<AuthenticatorRecord> getKeys() {
			return this.keys;
		}

		@Override
		public int compareTo(@androidx.annotation.NonNull Object authenticatorKeyGroup) {
			return compareBySize((AuthenticatorKeyGroup) authenticatorKeyGroup);
		}
	}

	@Override
	public List<AuthenticatorRecord> getCandidateKeys(SdkAuthenticator authenticator, Policy policy, String appId) {
		checkInitialised();
		List<AuthenticatorRecord> keys = loadKeys(authenticator.getAuthenticator().getAaid(), appId);
		// Key IDs named in the policy for this AAID take precedence; the account list is consulted
		// only when the policy names none.
		String[] keyIds = getAaidsForPolicy(authenticator.getAuthenticator().getAaid(), policy);
		if (keyIds != null) {
			keys = filterByKeyIds(keys, keyIds);
		} else if (accounts != null) {
			keys = filterByAccounts(keys, accounts);
		}
		keys = distinctByUser(keys);
		// An empty list after filtering means nothing usable, so the caller gets
		// AUTHENTICATOR_ACCESS_DENIED rather than an empty list.
		if (keys.size() == 0) {
			SdkLogger.error("No keys exist which are registered for AAID: " + authenticator.getAuthenticator().getAaid() + " and App ID:" + appId + " and are accepted by the authentication policy.");
			throw new UafProcessingException(Error.AUTHENTICATOR_ACCESS_DENIED);
		}
		return keys;
	}

	@Override
	public List<AuthenticatorRecord> filterKeysByAccount(List<AuthenticatorRecord> keys, AccountInfo account) {
		// Also replaces the stored accounts with this single account, which changes later
		// getCandidateKeys results.
		List<AccountInfo> accounts = new ArrayList<>(1);
		accounts.add(account);
		this.accounts = accounts;
		return filterByAccounts(keys, accounts);
	}

	@Override
	public List<AuthenticatorRecord> filterKeysByKeyIds(List<AuthenticatorRecord> keys, String[] ids) {
		List<AuthenticatorRecord> out = new ArrayList<>(ids.length);
		for (AuthenticatorRecord key: keys) {
			for (String id: ids) {
				// Each given ID is encoded before it is compared with the stored key ID.
				if (key.getKeyId().equals(UafMessageUtils.uafEncodeKeyId(id))) {
					out.add(key);
				}
			}
		}
		return out;
	}

	@Override
	public void persistAuthenticators(List<AuthenticatorGroup> groups, String appId) {
		initialised = false;
		List<AccountInfo> accounts = new ArrayList<>();
		List<AuthenticatorKeyGroup> authenticatorKeyGroups = new ArrayList<>();
		// Only Embedded and ADoS groups contribute; each of their AAIDs yields one group of keys
		// with distinct users.
		for (AuthenticatorGroup g : groups) {
			if (g.getManager().getProtocolFamily() == AuthenticatorRegistration.AuthenticatorType.ADoS
					|| g.getManager().getProtocolFamily() == AuthenticatorRegistration.AuthenticatorType.Embedded) {
				for (String aaid : g.getAaids()) {
					List<AuthenticatorRecord> keys = loadKeys(aaid, appId);
					keys = distinctByUser(keys);
					authenticatorKeyGroups.add(new AuthenticatorKeyGroup(keys));
				}
			}
		}

		if(authenticatorKeyGroups.size() > 0) {
			// Sort groups by number of keys, smallest first.
			Collections.sort(authenticatorKeyGroups);
			// Every user who appears in all groups must appear in the smallest one, so only its
			// users need checking. For example, groups {alice, bob} and {alice} give the accounts
			// [alice].
			List<AuthenticatorRecord> lowestKeyGroup = authenticatorKeyGroups.get(0).getKeys();
			for (AuthenticatorRecord key : lowestKeyGroup) {
				boolean userFound = false;
				// With a single group, every user in it is accepted without comparison.
				if (authenticatorKeyGroups.size() != 1) {
					for (int i = 1; i < authenticatorKeyGroups.size(); i++) {
						userFound = false;
						for (AuthenticatorRecord k : authenticatorKeyGroups.get(i).getKeys()) {
							if (key.getUserName().equals(k.getUserName())) {
								userFound = true;
								break;
							}
						}
						if (!userFound) {
							break;
						}
					}
					if (!userFound) continue;
				}
				addAccountInfo(key, accounts);
			}
			// An empty smallest group, or no user common to all groups, ends here. With no
			// qualifying groups at all, the accounts are left unchanged and the manager is still
			// marked initialised.
			if (accounts.size() == 0) {
				SdkLogger.debug("The user is not registered with a particular account with all the authenticators chosen for an authentication.");
				throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
			}
			this.accounts = accounts;
		}
		this.initialised = true;
	}

	@Override
	public void applyPolicyMap(Map<String, AuthenticationSignData> policyMap) {
		checkInitialised();
		AccountInfo account = accountFromAuthenticators(policyMap);
		if (account != null) {
			if (accounts != null) {
				boolean valid = false;
				for (AccountInfo ai : accounts) {
					// The account that signed must be one of those allowed by
					// persistAuthenticators, otherwise INVALID_USER_ACCOUNT_CHOSEN is thrown.
					if (account.getUserName().equals(ai.getUserName())) {
						valid = true;
						break;
					}
				}
				if (!valid) {
					SdkLogger.debug("Account used for authentication is not compatible with other authenticators.");
					throw new UafProcessingException(Error.INVALID_USER_ACCOUNT_CHOSEN);
				}
			}
			// Narrows later getCandidateKeys calls to this one account.
			accounts = new ArrayList<>(1);
			accounts.add(account);
		}
	}

	@Override
	public AccountInfo[] toAccountInfos(List<AuthenticatorRecord> keys) {
		// Gives one entry per key, in key order, carrying only the user name.
		AccountInfo[] result = new AccountInfo[keys.size()];
		int i = 0;
		for (AuthenticatorRecord ar: keys) {
			AccountInfo ai = new AccountInfo();
			ai.setUserName(ar.getUserName());
			result[i] = ai;
			i++;
		}
		return result;
	}

	@Override
	public String[] getAaidsForPolicy(String aaid, Policy policy) {
		List<String> keyIds = new ArrayList<>();
		for (MatchCriteria[] matchCriteria: policy.accepted) {
			for (MatchCriteria match: matchCriteria) {
				if (match.aaid != null) {
					for (String policyAaid: match.aaid) {
						if (policyAaid.equals(aaid)) {
							if (match.keyIDs != null) {
								for (String keyId : match.keyIDs) {
									keyIds.add(keyId);
								}
							}
						}
					}
				}
			}
		}
		if (keyIds.size() == 0) return null;
		return keyIds.toArray(new String[keyIds.size()]);
	}
}
