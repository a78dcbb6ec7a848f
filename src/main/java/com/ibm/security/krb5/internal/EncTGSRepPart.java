package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

/**
 * EncTGSRepPart of RFC 4120 section 5.4.2.
 */
public class EncTGSRepPart extends EncKDCRepPart {

    /** Decodes the decrypted enc-part of a TGS reply. */
    public EncTGSRepPart(DerValue der) throws Asn1Exception {
        // Tag 25 is accepted as well as 26, since EncKDCRepPart reads either.
        super(der);
    }
}
