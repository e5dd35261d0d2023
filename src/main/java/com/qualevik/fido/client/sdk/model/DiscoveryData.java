/*
 * Mutable holder for a discovery result: the protocol versions, the client's vendor and version,
 * and the authenticators found.
 */
package com.qualevik.fido.client.sdk.model;

/** Result of discover(). */
public class DiscoveryData {
    private Version[] supportedUAFVersions;
    private String clientVendor;
    private Version clientVersion;
    /**
     * Entries are AuthenticatorReg, so each one also says whether it holds a registration for the
     * app and user.
     */
    private AuthenticatorReg[] availableAuthenticators;

    public Version[] getSupportedUAFVersions() { return supportedUAFVersions; }
    public void setSupportedUAFVersions(Version[] versions) { this.supportedUAFVersions = versions; }
    public String getClientVendor() { return clientVendor; }
    public void setClientVendor(String clientVendor) { this.clientVendor = clientVendor; }
    public Version getClientVersion() { return clientVersion; }
    public void setClientVersion(Version clientVersion) { this.clientVersion = clientVersion; }
    public AuthenticatorReg[] getAvailableAuthenticators() { return availableAuthenticators; }
    public void setAvailableAuthenticators(AuthenticatorReg[] authenticators) { this.availableAuthenticators = authenticators; }
}
