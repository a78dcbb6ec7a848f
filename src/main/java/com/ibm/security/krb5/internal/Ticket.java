package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A ticket (Ticket of RFC 4120 5.3, [APPLICATION 1]): tkt-vno 5, the service name with its
 * realm, and the encrypted part.
 */
public class Ticket {

    /** The service principal, with the ticket's realm. */
    public final PrincipalName sname;
    /** The encrypted part (EncTicketPart). */
    public final EncryptedData encPart;

    /**
     * Creates a ticket.
     *
     * @param sname the service, whose realm is the ticket's realm
     */
    public Ticket(PrincipalName sname, EncryptedData encPart) {
        this.sname = sname;
        this.encPart = encPart;
    }

    /**
     * Decodes a ticket.
     *
     * @throws Asn1Exception if the bytes are not a Ticket
     */
    public Ticket(byte[] encoding) throws Asn1Exception {
        this(Asn1Fields.value(encoding));
    }

    /**
     * Decodes a ticket.
     *
     * @throws Asn1Exception if the DER is not a Ticket (code 39 for a tkt-vno other than 5)
     */
    public Ticket(DerValue der) throws Asn1Exception {
        // Fields 0 to 3 of [APPLICATION 1]: tkt-vno, realm, sname and enc-part.
        DerValue[] f = Asn1Fields.read(der, 1, 4);
        // Only tkt-vno is checked; a Ticket has no msg-type, hence -1.
        Asn1Fields.checkHeader(f, 0, -1);
        // The realm field becomes the service name's realm, so it round-trips through asn1Encode.
        this.sname = new PrincipalName(Asn1Fields.need(f, 2), new Realm(Asn1Fields.need(f, 1)));
        this.encPart = new EncryptedData(Asn1Fields.need(f, 3));
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        // tkt-vno 5 is always written, and the fields follow in tag order as a DER SEQUENCE needs.
        Asn1Fields.putInteger(f, 0, 5);
        // sname must carry a realm or encoding fails.
        Asn1Fields.put(f, 1, sname.getRealm().asn1Encode());
        Asn1Fields.put(f, 2, sname.asn1Encode());
        Asn1Fields.put(f, 3, encPart.asn1Encode());
        return Asn1Fields.sequence(f, 1);
    }
}
