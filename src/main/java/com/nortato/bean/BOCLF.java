package com.nortato.bean;

/** The launch-flow config asset: one Bank section per bank. */
public class BOCLF {
    private Bank BOC;
    private Bank NCB;
    private Bank CYB;

    public Bank getBOC() {
        return BOC;
    }

    public Bank getNCB() {
        return NCB;
    }

    public Bank getCYB() {
        return CYB;
    }
}
