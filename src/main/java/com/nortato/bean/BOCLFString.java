/*
 * Plain public String fields, one per prompt or button text; any field left unset stays null.
 */
package com.nortato.bean;

/** The launch-flow prompts in one language. */
public class BOCLFString {
    public String root_prompt;
    public String network_prompt;
    public String os_prompt;
    public String common_affirm;
    public String common_retry;
    public String common_cancel;
    public String certs_failed;
    public String certs_failed_toupdate;
}
