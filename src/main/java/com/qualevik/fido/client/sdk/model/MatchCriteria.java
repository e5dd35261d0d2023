/*
 * Mutable match rule with public fields; the wrapper types (Long, Integer) let an unset criterion
 * be null, which is different from zero, and unset arrays are null.
 */
package com.qualevik.fido.client.sdk.model;

/** A policy entry: the authenticators (and keys) it accepts. */
public class MatchCriteria {
    public String[] aaid;
    public String[] vendorID;
    public String[] keyIDs;
    public Long userVerification;
    public Integer keyProtection;
    public Integer matcherProtection;
    public Long attachmentHint;
    public Integer tcDisplay;
    public int[] authenticationAlgorithms;
    public String[] assertionSchemes;
    public int[] attestationTypes;
    public Integer authenticatorVersion;
    public Extension[] exts;
}
