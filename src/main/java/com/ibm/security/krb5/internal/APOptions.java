package com.ibm.security.krb5.internal;

/**
 * The options of an AP-REQ (APOptions of RFC 4120 5.5.1): 1 use-session-key,
 * 2 mutual-required.
 */
public class APOptions extends KerberosFlags {

    /**
     * Creates options with none set.
     */
    public APOptions() {
    }
}
