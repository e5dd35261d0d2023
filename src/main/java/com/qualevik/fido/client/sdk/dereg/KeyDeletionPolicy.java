package com.qualevik.fido.client.sdk.dereg;

/**
 * Whether deleting a key may also delete the authenticator's enrolment data.
 */
public enum KeyDeletionPolicy {
    COULD_DELETE, KEEP_ENROLMENT
}
