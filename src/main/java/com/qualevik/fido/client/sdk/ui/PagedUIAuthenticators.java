/*
 * Holds the pages of one paged UI together with flags for authentication versus otherwise, for
 * update, and for the page index an update targets. The shorter constructors chain to the full
 * one, defaulting update to false and the index to UNDEFINED_AUTHENTICATOR_INDEX. Fields are set
 * only in the constructor and have no setters.
 */
package com.qualevik.fido.client.sdk.ui;

public class PagedUIAuthenticators {

    /**
     * A sentinel of -1 that can never be a valid array index, meaning no page is targeted.
     */
    public static final int UNDEFINED_AUTHENTICATOR_INDEX = -1;

    private boolean authentication;
    private boolean update;
    private PagedUIAuthenticator[] pagedUIAuthenticators;
    private int updateAuthenticatorIndex = UNDEFINED_AUTHENTICATOR_INDEX;

    public PagedUIAuthenticators(PagedUIAuthenticator[] pagedUIAuthenticators, boolean authentication) {
        this(pagedUIAuthenticators, authentication, false);
    }

    public PagedUIAuthenticators(PagedUIAuthenticator[] pagedUIAuthenticators, boolean authentication, boolean update) {
        this(pagedUIAuthenticators, authentication, update, UNDEFINED_AUTHENTICATOR_INDEX);
    }

    public PagedUIAuthenticators(PagedUIAuthenticator[] pagedUIAuthenticators, boolean authentication, boolean update, int updateAuthenticatorIndex) {
        this.authentication = authentication;
        // The array is stored and later returned without copying, so callers share it.
        this.pagedUIAuthenticators = pagedUIAuthenticators;
        this.update = update;
        this.updateAuthenticatorIndex = updateAuthenticatorIndex;
    }

    public PagedUIAuthenticator[] getPagedUIAuthenticators() {
        return pagedUIAuthenticators;
    }

    public int getUpdateAuthenticatorIndex() {
        return updateAuthenticatorIndex;
    }

    public boolean isAuthentication() {
        return authentication;
    }

    public boolean isUpdate() {
        return update;
    }

}
