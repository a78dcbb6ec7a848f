package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * KRB_AP_REP of RFC 4120 section 5.5.2, [APPLICATION 15].
 */
public class APRep {

    /** The EncAPRepPart, encrypted with the session key (key usage 12). */
    public final EncryptedData encPart;

    /** Makes a reply. */
    public APRep(EncryptedData encPart) {
        this.encPart = encPart;
    }

    /** Decodes a reply. */
    public APRep(byte[] encoding) throws Asn1Exception {
        // Three fields: pvno [0], msg-type [1] and enc-part [2]. The header must hold version 5
        // and type 15.
        DerValue[] f = Asn1Fields.read(Asn1Fields.value(encoding), 15, 3);
        Asn1Fields.checkHeader(f, 0, 15);
        encPart = new EncryptedData(Asn1Fields.need(f, 2));
    }

    /** Returns the DER encoding. */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 0, 5);
        Asn1Fields.putInteger(f, 1, 15);
        Asn1Fields.put(f, 2, encPart.asn1Encode());
        return Asn1Fields.sequence(f, 15);
    }
}
