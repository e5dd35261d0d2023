package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration.AuthenticatorType;
import com.qualevik.fido.client.sdk.operation.BaseAuthenticator;
import com.qualevik.fido.client.sdk.operation.RegisteredAuthenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton used to maintain a list of the authenticators supported by the SDK. 
 */
public class AuthenticatorRegistry {

	/**
	 * Created eagerly when the class loads.
	 */
	private static AuthenticatorRegistry instance = new AuthenticatorRegistry();
	
	// Map of RegisteredAuthenticator entries indexed by AAID.
	private Map<String, RegisteredAuthenticator> entries = null;
	
	private AuthenticatorRegistry() {
	}
	
	/**
	 * Returns the singleton instance of the AuthenticatorRegistry.
	 * 
	 * @return An AuthenticatorRegistry.
	 */
	public static AuthenticatorRegistry getInstance() {
	      if(instance == null) {
	         synchronized(AuthenticatorRegistry.class) {
	            if(instance == null) {
	               instance = new AuthenticatorRegistry();
	            }
	         }
	      }
	      return instance;
	   }
	
	/**
	 * Return an array of all the authenticators supported by the SDK.
	 * 
	 * @return 
	 * 	An array of Authenticator objects.
	 */
	public Authenticator[] getAuthenticators() {
		// Returns null, not an empty array, when nothing is registered, so callers must check for
		// null.
		if (entries == null) {
			return null;
		}

		Collection<RegisteredAuthenticator> values = entries.values();
		// Order follows HashMap iteration, not the order in which entries were registered.
		Authenticator[] authenticators = new Authenticator[values.size()];
		int i = 0;
		for (RegisteredAuthenticator entry : values) {
			authenticators[i++] = entry.getAuthenticator().getAuthenticator();
		}
		return authenticators;
	}
	
	/**
	 * Return an array of all the entries in the registry.
	 * 
	 * @return 
	 * 	An array of RegisteredAuthenticator objects.
	 */
	public RegisteredAuthenticator[] getAllEntries() {
		// A null type means no filtering.
		return getEntriesByType(null);
	}

	/**
	 * Return an array of only the entries of a specified type.
	 * 
	 * @param authenticatorType
	 *	Type of authenticator we want to retrieve.
	 *  
	 * @return 
	 * 	An array of RegisteredAuthenticator objects.
	 */
	public RegisteredAuthenticator[] getEntriesByType(AuthenticatorType authenticatorType) {
		if(entries == null)
			return null;
		
		Collection<RegisteredAuthenticator> values = entries.values();
		
		// This local variable shadows the field.
		RegisteredAuthenticator[] entries;
		if (authenticatorType == null) {
			entries = values.toArray(new RegisteredAuthenticator[values.size()]);
		} else {
			List<RegisteredAuthenticator> allowedEntries = new ArrayList<>();
			for (RegisteredAuthenticator entry : values) {
				// The type comes from the entry's manager, not from the authenticator data.
				if (entry.getManager().getProtocolFamily() == authenticatorType) {
					allowedEntries.add(entry);
				}
			}
			entries = allowedEntries.toArray(new RegisteredAuthenticator[allowedEntries.size()]);					
		}
		return entries;
	}
	
	/**
	 * Returns the registry entry of a specified authenticator.
	 * 
	 * @param aaid
	 *	AAID of the authenticator we want to retrieve.
	 *  
	 * @return 
	 * 	Registry entry.
	 */	
	public RegisteredAuthenticator getEntryByAaid(String aaid) {
		if(entries == null)
			return null;
		return entries.get(aaid);
	}
	
	/**
	 * Returns the details of a specified authenticator.
	 * 
	 * @param aaid
	 *	AAID of the authenticator we want to retrieve.
	 *  
	 * @return 
	 * 	Base authenticator details.
	 */	
	public BaseAuthenticator getAuthenticatorData(String aaid) {
		RegisteredAuthenticator entry = getEntryByAaid(aaid);
		if (entry == null) {
			return null;
		} else {
			return entry.getAuthenticator();
		}
	}

	/**
	 * Returns the details of a specified authenticator.
	 * 
	 * @param aaid
	 *	AAID of the authenticator we want to retrieve.
	 *  
	 * @return 
	 * 	Authenticator details.
	 */		
	public Authenticator getAuthenticator(String aaid) {
		RegisteredAuthenticator entry = getEntryByAaid(aaid);
		if (entry == null) {
			return null;
		} else {
			return entry.getAuthenticator().getAuthenticator();
		}
	}
	
	/**
	 * Returns the AuthenticatorType of a specified authenticator.
	 * 
	 * @param authenticator
	 *	The authenticator we want to retrieve.
	 *  
	 * @return 
	 * 	Authenticator type.
	 */		
	public AuthenticatorType getTypeOf(Authenticator authenticator) {
		// The authenticator must not be null.
		return getTypeByAaid(authenticator.getAaid());
	}
	
	/**
	 * Returns the AuthenticatorType of a specified authenticator.
	 * 
	 * @param aaid
	 *	AAID of the authenticator we want to retrieve.
	 *  
	 * @return 
	 * 	Authenticator type.
	 */			
	public AuthenticatorType getTypeByAaid(String aaid) {
		// Returns null for an unknown AAID or an empty registry.
		RegisteredAuthenticator entry = getEntryByAaid(aaid);
		if (entry == null) {
			return null;
		}
		return entry.getManager().getProtocolFamily();
	}
	
	/**
	 * Check if a specified authenticator is a local authenticator.
	 * 
	 * @param aaid
	 *	AAID of the authenticator we want to check.
	 *  
	 * @return 
	 * 	True if a local authenticator, false otherwise.
	 */ 	
	public boolean isLocalAaid(String aaid) {
		AuthenticatorType type = getTypeByAaid(aaid); 
		// An unknown AAID gives a null type and therefore false.
		return (type == AuthenticatorType.Embedded || type == AuthenticatorType.ADoS);
	}

	/**
	 * Check if a specified authenticator is a local authenticator.
	 * 
	 * @param authenticator
	 *	The authenticator we want to check.
	 *  
	 * @return 
	 * 	True if a local authenticator, false otherwise.
	 */ 		
	public boolean isLocalAuthenticator(Authenticator authenticator) {
		return isLocalAaid(authenticator.getAaid());
	}
	
	/**
	 * Gets the registry entry for a specified authenticator.
	 * 
	 * @param authenticator
	 *	The authenticator we want to retrieve.
	 *  
	 * @return 
	 * 	Registry entry.
	 */  	
	public RegisteredAuthenticator getEntry(Authenticator authenticator) {
		return getEntryByAaid(authenticator.getAaid());
	}
	
	/**
	 * Clear the Registry of all entries.
	 */
	public void clear() {
		// Nulling the map, rather than emptying it, makes the getters return null afterwards.
		entries = null;
	}

	/**
	 * Register an entry with the Authenticator registry.
	 * 
	 * @param entry
	 *	The entry to be registered in the Authenticator registry.
	 */  		
	public void register(RegisteredAuthenticator entry) {
		if(entries == null) {
			entries = new HashMap<String, RegisteredAuthenticator>();
		}
		// Keyed by AAID, so registering the same AAID again replaces the earlier entry.
		entries.put(entry.getAuthenticator().getAuthenticator().getAaid(), entry);
	}
}
