package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/**
 * The options of a KDC request (KDCOptions of RFC 4120 5.4.1), e.g. 1 forwardable,
 * 8 renewable, 15 canonicalize.
 */
public class KDCOptions extends KerberosFlags {

    /**
     * Creates options with none set.
     */
    public KDCOptions() {
    }
}
