package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

/**
 * TGS-REP of RFC 4120 section 5.4.2.
 */
public class TGSRep extends KDCRep {

    /** Decodes a TGS reply. */
    public TGSRep(DerValue der) throws Asn1Exception {
        // 13 is the msg-type of TGS-REP.
        super(der, 13);
    }
}
