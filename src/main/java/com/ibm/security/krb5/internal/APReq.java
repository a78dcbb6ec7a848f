/*
 * Models a KRB_AP_REQ in both directions: one constructor keeps the parts a client has built, the
 * other decodes received bytes through Asn1Fields, and asn1Encode writes the parts back out. The
 * protocol version and message type are checked when decoding and written as constants when
 * encoding, but they are not stored in fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * KRB_AP_REQ of RFC 4120 section 5.5.1, [APPLICATION 14].
 */
public class APReq {

    public final APOptions apOptions;
    public final Ticket ticket;
    /** The authenticator, encrypted with the session key (key usage 7 in a TGS-REQ, 11 otherwise). */
    public final EncryptedData authenticator;

    /** Makes a request. */
    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    /** Decodes a request. */
    public APReq(byte[] encoding) throws Asn1Exception {
        // The value must carry [APPLICATION 14], and there are five slots for tags [0] to [4]; a
        // tag of 5 or more, or a repeated tag, raises ASN1_BAD_ID.
        DerValue[] f = Asn1Fields.read(Asn1Fields.value(encoding), 14, 5);
        Asn1Fields.checkHeader(f, 0, 14);
        // Fields [2] to [4] are all required, and need throws ASN1_MISSING_FIELD for the first one
        // that is absent.
        apOptions = new APOptions(Asn1Fields.need(f, 2));
        ticket = new Ticket(Asn1Fields.need(f, 3));
        authenticator = new EncryptedData(Asn1Fields.need(f, 4));
    }

    /** Returns the DER encoding. */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        // The fields are written in ascending tag order, 0 to 4, ahead of the [APPLICATION 14]
        // wrap.
        Asn1Fields.putInteger(f, 0, 5);
        Asn1Fields.putInteger(f, 1, 14);
        Asn1Fields.put(f, 2, apOptions.asn1Encode());
        Asn1Fields.put(f, 3, ticket.asn1Encode());
        Asn1Fields.put(f, 4, authenticator.asn1Encode());
        return Asn1Fields.sequence(f, 14);
    }
}
