package com.qualevik.fido.client.sdk.state;

/**
 * Interface providing information on the current status of registered keys.
 */
public interface KeyStatusStore {
	
	/**
	 * Queries whether an authenticator is available for a given facet.
	 * 
	 * @param facetId The facet for which authenticators should be checked. If this 
	 *				is null or empty, the current application will be used.
	 */
	boolean isAvailable(String facetId);

	/**
	 * Queries whether an authenticator is available for a given facet and user.
	 * 
	 * @param facetId The facet for which authenticators should be checked. If this 
	 *				is null or empty, the current application will be used.
	 * @param userName The user name for which the authenticators should be checked
	 */
	boolean isAvailableFor(String facetId, String userName);

	/**
	 * Queries the status of each key registered for a given facet.
	 * 
	 * @param facetId The facet for which authenticators should be checked. If this 
	 *				is null or empty, the current application will be used.
	 */
	StatusList getStatuses(String facetId);
	
	/**
	 * Queries the status of each key registered for a given facet and user name.
	 * 
	 * @param facetId The facet for which authenticators should be checked. If this 
	 *				is null or empty, the current application will be used.
	 * @param userName The user name for which the authenticators should be checked
	 */
	StatusList getStatusesFor(String facetId, String userName);
}
