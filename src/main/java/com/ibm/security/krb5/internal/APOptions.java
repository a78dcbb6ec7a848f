package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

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

    /**
     * Decodes AP options.
     */
    public APOptions(DerValue der) throws Asn1Exception {
        // The flag bits are decoded by KerberosFlags; this type adds no checks of its own.
        super(der);
    }
}
