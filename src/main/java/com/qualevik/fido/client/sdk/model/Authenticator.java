/*
 * Mutable bean that mirrors the UAF Authenticator dictionary, with one getter and setter per
 * field. Setters only assign and getters return the stored reference, so every array is shared
 * between the object and its callers.
 */
package com.qualevik.fido.client.sdk.model;

/** Description of an authenticator (UAF Authenticator dictionary). */
public class Authenticator {
    private String title;
    private String aaid;
    private String description;
    /**
     * Filled from the ASM's versions by AsmAuthenticatorInfo.toAuthenticator.
     */
    private Version[] supportedUAFVersions;
    private String assertionScheme;
    private short authenticationAlgorithm;
    /**
     * The array is stored as given; changing it afterwards changes what this object reports.
     */
    private short[] attestationTypes;
    /**
     * Held as a long, so an unsigned 32-bit flag set from UAF fits without turning negative.
     */
    private long userVerification;
    private short keyProtection;
    private short matcherProtection;
    /**
     * Also a long, for the same reason as userVerification.
     */
    private long attachmentHint;
    /**
     * Its getter keeps the field's own name, getIsSecondFactorOnly, rather than an is-prefix.
     */
    private boolean isSecondFactorOnly;
    private short tcDisplay;
    private String tcDisplayContentType;
    /**
     * AsmAuthenticatorInfo.toAuthenticator never sets this, so authenticators built that way leave
     * it null.
     */
    private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    /**
     * Copied unchanged from the ASM description; nothing here checks its form.
     */
    private String icon;
    /**
     * Extension IDs the authenticator says it understands; null when the source gave none.
     */
    private String[] supportedExtensionIDs;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAaid() { return aaid; }
    public void setAaid(String aaid) { this.aaid = aaid; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Version[] getSupportedUAFVersions() { return supportedUAFVersions; }
    public void setSupportedUAFVersions(Version[] versions) { this.supportedUAFVersions = versions; }
    public String getAssertionScheme() { return assertionScheme; }
    public void setAssertionScheme(String assertionScheme) { this.assertionScheme = assertionScheme; }
    public short getAuthenticationAlgorithm() { return authenticationAlgorithm; }
    public void setAuthenticationAlgorithm(short algorithm) { this.authenticationAlgorithm = algorithm; }
    public short[] getAttestationTypes() { return attestationTypes; }
    public void setAttestationTypes(short[] attestationTypes) { this.attestationTypes = attestationTypes; }
    public long getUserVerification() { return userVerification; }
    public void setUserVerification(long userVerification) { this.userVerification = userVerification; }
    public short getKeyProtection() { return keyProtection; }
    public void setKeyProtection(short keyProtection) { this.keyProtection = keyProtection; }
    public short getMatcherProtection() { return matcherProtection; }
    public void setMatcherProtection(short matcherProtection) { this.matcherProtection = matcherProtection; }
    public long getAttachmentHint() { return attachmentHint; }
    public void setAttachmentHint(long attachmentHint) { this.attachmentHint = attachmentHint; }
    /**
     * Returns the plain field, false unless setIsSecondFactorOnly was called.
     */
    public boolean getIsSecondFactorOnly() { return isSecondFactorOnly; }
    public void setIsSecondFactorOnly(boolean secondFactorOnly) { this.isSecondFactorOnly = secondFactorOnly; }
    public short getTcDisplay() { return tcDisplay; }
    public void setTcDisplay(short tcDisplay) { this.tcDisplay = tcDisplay; }
    public String getTcDisplayContentType() { return tcDisplayContentType; }
    public void setTcDisplayContentType(String contentType) { this.tcDisplayContentType = contentType; }
    public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() { return tcDisplayPNGCharacteristics; }
    /**
     * Stores the array as given, with no copy and no null check.
     */
    public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] c) { this.tcDisplayPNGCharacteristics = c; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String[] getSupportedExtensionIDs() { return supportedExtensionIDs; }
    public void setSupportedExtensionIDs(String[] ids) { this.supportedExtensionIDs = ids; }
}
