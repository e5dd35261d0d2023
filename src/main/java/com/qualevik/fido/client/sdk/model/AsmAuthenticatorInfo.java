/*
 * Holds one authenticator entry from an ASM GetInfo reply in public fields and turns it into the
 * Authenticator model that apps see.
 */
package com.qualevik.fido.client.sdk.model;

/** Authenticator description reported by an ASM GetInfo. */
public class AsmAuthenticatorInfo {
    /**
     * Not carried over by toAuthenticator; Authenticator has no index field, so the index stays
     * with this object.
     */
    public short authenticatorIndex;
    public Version[] asmVersions;
    public String aaid;
    public short[] attestationTypes;
    public String title;
    public String description;
    public String icon;
    public String assertionScheme;
    public short authenticationAlgorithm;
    public long userVerification;
    public short keyProtection;
    public short matcherProtection;
    public long attachmentHint;
    public boolean isSecondFactorOnly;
    public short tcDisplay;
    public String tcDisplayContentType;
    public String[] supportedExtensionIDs;

    /** The authenticator as the UAF client describes it to apps. */
    public Authenticator toAuthenticator() {
        // Copies field by field through setters that only assign, so the arrays (asmVersions,
        // attestationTypes, supportedExtensionIDs) are shared with this object, not copied.
        // tcDisplayPNGCharacteristics is never set and stays null.
        Authenticator authenticator = new Authenticator();
        authenticator.setAaid(aaid);
        authenticator.setTitle(title);
        authenticator.setDescription(description);
        authenticator.setIcon(icon);
        // The ASM's versions become the authenticator's supportedUAFVersions.
        authenticator.setSupportedUAFVersions(asmVersions);
        authenticator.setAssertionScheme(assertionScheme);
        authenticator.setAuthenticationAlgorithm(authenticationAlgorithm);
        authenticator.setAttestationTypes(attestationTypes);
        authenticator.setUserVerification(userVerification);
        authenticator.setKeyProtection(keyProtection);
        authenticator.setMatcherProtection(matcherProtection);
        authenticator.setAttachmentHint(attachmentHint);
        authenticator.setIsSecondFactorOnly(isSecondFactorOnly);
        authenticator.setTcDisplay(tcDisplay);
        authenticator.setTcDisplayContentType(tcDisplayContentType);
        authenticator.setSupportedExtensionIDs(supportedExtensionIDs);
        return authenticator;
    }
}
