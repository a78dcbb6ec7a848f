/*
 * Builds the Kerberos 5 mechanism OID once when the class loads; if parsing fails there, an
 * ExceptionInInitializerError stops the class from loading.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms of this GSS-API.
 */
public class GSSManagerImpl {

    /** The Kerberos 5 mechanism, 1.2.840.113554.1.2.2. */
    public static final Oid MECH_TYPE_KRB5;

    static {
        try {
            MECH_TYPE_KRB5 = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
