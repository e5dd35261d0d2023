/*
 * Runs authentication as a series of pages, each offering single authenticators, until the picks
 * across pages complete one of the policy's sets. Each page has its own PagedSessionState, and
 * getState returns the current one, so the inherited setAuthenticatorSets and runNextStep fill
 * that page's state. A page's list reply records the pick, then either opens the next page with
 * the authenticators still compatible with earlier picks, or merges every page's chosen state and
 * completes. The number of pages is capped at the length of the policy's first set.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.extension.ComponentRegistry;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.tracking.AuthenticationTracker;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.operation.AuthenticationState;
import com.qualevik.fido.client.sdk.operation.AuthenticatorList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PagedAuthenticationSession extends AuthenticationSession {

	/**
	 * Holds one state per opened page, indexed by pageIndex; startPage appends entries and nothing
	 * removes them.
	 */
	private List<PagedSessionState> pageStates = new ArrayList<>();
	private int pageIndex;
	/**
	 * Set by combineResults; once it is non-null, getCurrentSet returns it instead of the per-page
	 * lookup.
	 */
	private AuthenticationState combinedResult = null;

	@Override
	protected void chooseAuthenticatorSet() {
		AuthenticationTracker.trackPagedAuthentication(policy);
		pageIndex = 0;
		startPage();
	}

	@Override
	public void onAuthenticatorList(int selectedIndex, AuthenticatorList<AuthenticatorEntry> selectedList) {
		if (currentPageState().done) {
			return;
		}

		// Marked done before processing, so a repeated list for this page is dropped.
		currentPageState().done = true;

		try {
			//Find matching entry.
			currentPageState().selectedIndex = findMatchingSet(selectedList.getAuthenticators().toArray(new AuthenticatorEntry[selectedList.getAuthenticators().size()]));

			// Only the first entry is kept as this page's pick, because each offered set holds one
			// authenticator.
			currentPageState().selected = selectedList.getAuthenticators().get(0).registeredAuthenticator.getAuthenticator().getAuthenticator();

			getCurrentSet().wrappers.add(selectedList);
			// pageIndex now points at the next page, which startPage appends at that same
			// position.
			pageIndex++;

			// A further page opens only while the page count stays below the first policy set's
			// length and some authenticator is still needed; otherwise the pages are combined and
			// completed.
			if (pageIndex < policy.getAuthenticatorSets()[0].length && startPage()) {
				// The next page has been offered; an earlier pick may already complete a set.
			} else {
				combineResults();

				ComponentRegistry.getRegistry().handleMessage(getCurrentSet());

				completeAuthentication();
			}

		} catch (UafProcessingException e) {
			SdkLogger.error("Exception thrown while attempting to process policy filter result. Error: [" + e.getError() + "]");
			callback.onUafAuthenticationFailed(e.getError());
		} catch (Exception e) {
			SdkLogger.error("Exception thrown while attempting to complete authentication.");
			SdkLogger.error(SdkLogger.getStackTrace(e));
			callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
		}
	}

	@Override
	protected SessionState getState() {
		return currentPageState();
	}

	protected PagedSessionState currentPageState() {
		return pageStates.get(pageIndex);
	}



	/**
	 * Returns false when nothing is left to offer, which ends paging; otherwise it appends a state
	 * and hands its sets to the chooser, whose reply re-enters setAuthenticatorSets for this page.
	 */
	private boolean startPage() {
		Authenticator[][] sets = buildAuthenticatorSets();
		if (sets.length == 0) {
			return false;
		}

		PagedSessionState state = new PagedSessionState();
		state.sets = sets;
		pageStates.add(state);

		context.callback.chooseAuthenticator(getAuthenticatorSets(), this);

		return true;
	}

	/**
	 * Wraps each candidate in its own one-element set; candidates B and C become [[B],[C]].
	 */
	private Authenticator[][] buildAuthenticatorSets() {
		Authenticator[] current = startAuthentication(currentAuthenticators());

		Authenticator[][] result = new Authenticator[current.length][];

		for (int i = 0; i < current.length; i++) {
			result[i] = new Authenticator[1];
			result[i][0] = current[i];
		}

		return result;
	}

	/**
	 * Collects the picks of all earlier pages, in page order.
	 */
	private Authenticator[] currentAuthenticators() {
		Authenticator[] result = new Authenticator[pageIndex];

		for (int i = 0; i < pageIndex; i++) {
			result[i] = pageStates.get(i).selected;
		}

		return result;
	}

	/**
	 * The first page's chosen state absorbs each later page's chosen state in order and becomes
	 * the state used for the response.
	 */
	private void combineResults() {

		PagedSessionState firstPage = pageStates.get(0);
		combinedResult = firstPage.pages[firstPage.selectedIndex];

		for (int i = 1; i < pageStates.size(); i++) {
			PagedSessionState nextPage = pageStates.get(i);
			combinedResult.merge(nextPage.pages[nextPage.selectedIndex]);
		}
	}

	@Override
	protected AuthenticationState getCurrentSet() {
		return combinedResult == null ? super.getCurrentSet() : combinedResult;
	}

	/**
	 * Only the last allowed page uses transaction grouping, and only if the message carries a
	 * transaction; for a first policy set of length 2, that is page index 1.
	 */
	@Override
	protected boolean isTransaction() {
		return pageIndex == (policy.getAuthenticatorSets()[0].length - 1) && super.isTransaction();
	}

	@Override
	protected Authenticator[][] getAuthenticatorSets() {
		return currentPageState().sets;
	}

	/**
	 * A null authenticator is stored under the NULL key, marking a policy set that the earlier
	 * picks already satisfy.
	 */
	private void addAuthenticator(Authenticator authenticator, Map<String, Authenticator> collection) {
		if (authenticator == null) {
			putByAaid("NULL", null, collection);
		} else {
			putByAaid(authenticator.getAaid(), authenticator, collection);
		}
	}

	/**
	 * The first authenticator seen for an AAID wins; later ones with the same AAID are dropped.
	 */
	private void putByAaid(String aaid, Authenticator authenticator, Map<String, Authenticator> collection) {
		if (!collection.containsKey(aaid)) {
			collection.put(aaid, authenticator);
		}
	}

	private boolean containsAaid(Authenticator authenticator, Authenticator[] collection) {

		for (Authenticator next : collection) {
			if (next.getAaid().equals(authenticator.getAaid())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A satisfied set cannot sit alongside sets that still need authenticators, so a map holding
	 * NULL and any other entry is rejected.
	 */
	private boolean isValidSelection(Map<String, Authenticator> authenticators) {
		return authenticators.size() <= 1 || !authenticators.containsKey("NULL");
	}

	/**
	 * For policy [[A,B],[A,C]] with no picks, A, B and C are all offered; after A is picked, set
	 * one leaves B and set two leaves C, so B and C are offered, in HashMap order.
	 */
	private Authenticator[] startAuthentication(Authenticator[] selectedAuthenticators) {

		//Keyed by AAID so that each authenticator is only offered once.
		Map<String, Authenticator> authenticators = new HashMap<>();

		Authenticator[][] acceptedPolicy = policy.getAuthenticatorSets();
		for (Authenticator[] nextPolicy : acceptedPolicy) {
			Authenticator[] remaining = filterRemaining(selectedAuthenticators, nextPolicy);

			if (remaining != null) {
				if (remaining.length == 0) {
					addAuthenticator(null, authenticators);
				} else {
					for (Authenticator nextRemaining : remaining) {
						addAuthenticator(nextRemaining, authenticators);
					}
				}
			}
		}

		// This PROTOCOL_ERROR reaches the caller through the failure callback in
		// onAuthenticatorList.
		if (!isValidSelection(authenticators)) {
			SdkLogger.error("Invalid policy for paged multiple choice UI.");
			throw new UafProcessingException(Error.PROTOCOL_ERROR);
		}

		//If there are no additional authenticators required then just return an empty array.
		if (hasOnlyNullEntry(authenticators)) {
			authenticators.clear();
		}

		return authenticators.values().toArray(new Authenticator[authenticators.size()]);
	}

	/**
	 * Returns the set's authenticators whose AAIDs were not picked, or null when a non-empty
	 * selection shares no AAID with the set, because that set cannot be completed from the picks
	 * so far.
	 */
	private Authenticator[] filterRemaining(Authenticator[] selection, Authenticator[] nextPolicy) {
		List<Authenticator> remaining = new ArrayList<>();

		boolean matchFound = false;
		for (Authenticator next : nextPolicy) {
			if (containsAaid(next, selection)) {
				matchFound = true;
			} else {
				remaining.add(next);
			}

		}

		//Only return unmatched authenticators if a match was found or the selection was empty
		return matchFound || selection.length == 0 ? remaining.toArray(new Authenticator[remaining.size()]) : null;
	}

	private boolean hasOnlyNullEntry(Map<String, Authenticator> authenticators) {
		return authenticators.size() == 1 && authenticators.containsKey("NULL");
	}

	/**
	 * Extends the inherited page state with the sets offered on this page and the authenticator
	 * picked from them.
	 */
	private class PagedSessionState extends SessionState {
		com.qualevik.fido.client.sdk.model.Authenticator[][] sets;
		com.qualevik.fido.client.sdk.model.Authenticator selected;
	}
}
