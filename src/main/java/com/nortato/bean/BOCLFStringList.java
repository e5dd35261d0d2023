/*
 * Three BOCLFString sets, one per language, behind getters only; with no setter or constructor,
 * each stays null unless filled from outside normal calls.
 */
package com.nortato.bean;

/** The launch-flow prompts in the three languages. */
public class BOCLFStringList {
    private BOCLFString stringZhs;
    private BOCLFString stringZht;
    private BOCLFString stringEn;

    public BOCLFString getStringZhs() {
        return stringZhs;
    }

    public BOCLFString getStringZht() {
        return stringZht;
    }

    public BOCLFString getStringEn() {
        return stringEn;
    }
}
