package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * KRB-CRED of RFC 4120 section 5.8.1, [APPLICATION 22]: forwarded tickets, as a GSS
 * initiator delegates them in its checksum.
 */
public class KRBCred {

    public final Ticket[] tickets;
    /** The EncKrbCredPart, encrypted (key usage 14). */
    public final EncryptedData encPart;

    /** Decodes a KRB-CRED. */
    public KRBCred(byte[] encoding) throws Asn1Exception {
        // Four fields: pvno, msg-type, tickets and enc-part. The header must hold version 5 and
        // type 22.
        DerValue[] f = Asn1Fields.read(Asn1Fields.value(encoding), 22, 4);
        Asn1Fields.checkHeader(f, 0, 22);
        // Field [2] is a SEQUENCE OF Ticket; an empty one gives a zero-length array.
        DerValue[] seq = Asn1Fields.sequenceOf(Asn1Fields.need(f, 2));
        tickets = new Ticket[seq.length];
        for (int i = 0; i < seq.length; i++) {
            tickets[i] = new Ticket(seq[i]);
        }
        encPart = new EncryptedData(Asn1Fields.need(f, 3));
    }

    /** Returns the DER encoding. */
    public byte[] asn1Encode() throws Asn1Exception {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 0, 5);
        Asn1Fields.putInteger(f, 1, 22);
        DerOutputStream seq = new DerOutputStream();
        for (Ticket t : tickets) {
            seq.writeBytes(t.asn1Encode());
        }
        Asn1Fields.put(f, 2, Asn1Fields.sequence(seq, -1));
        Asn1Fields.put(f, 3, encPart.asn1Encode());
        return Asn1Fields.sequence(f, 22);
    }
}
