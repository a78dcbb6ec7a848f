/*
 * Assembles the body of an AS or TGS request and encodes it; there is no decoder. The constructor
 * keeps its arguments, and only eType is copied. asn1Encode writes tags [0] to [11] in ascending
 * order and leaves out optional fields that are null. The realm [2] is always taken from sname, so
 * the request realm is the server's. The result is a bare SEQUENCE, which KDCReq places in its
 * field [4].
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

/**
 * KDC-REQ-BODY of RFC 4120 section 5.4.1.
 */
public class KDCReqBody {

    public final KDCOptions kdcOptions;
    /** The client, with the request's realm; null in a TGS request. */
    public final PrincipalName cname;
    /** The server, with the request's realm. */
    public final PrincipalName sname;
    public final KerberosTime from;
    public final KerberosTime till;
    public final KerberosTime rtime;
    public final int nonce;
    public final int[] eType;
    public final HostAddresses addresses;
    public final EncryptedData encAuthorizationData;
    public final Ticket[] additionalTickets;

    /**
     * Makes a request body; the realm is the server's.
     */
    public KDCReqBody(KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int nonce, int[] eType, HostAddresses addresses,
            EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.kdcOptions = options;
        this.cname = cname;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // eType is cloned, so later changes to the caller's array do not change the encoding; a
        // null array throws NullPointerException here.
        this.eType = eType.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        // additionalTickets is not copied, so later changes to the caller's array show up in the
        // encoding.
        this.additionalTickets = additionalTickets;
    }

    /** Returns the client of the request. */
    public PrincipalName getClient() {
        return cname;
    }

    /** Returns the DER encoding. */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.put(f, 0, kdcOptions.asn1Encode());
        // cname is left out when it is null, as in a TGS request.
        if (cname != null) {
            Asn1Fields.put(f, 1, cname.asn1Encode());
        }
        // sname must not be null, since both the realm [2] and the name [3] come from it.
        Asn1Fields.put(f, 2, sname.getRealm().asn1Encode());
        Asn1Fields.put(f, 3, sname.asn1Encode());
        if (from != null) {
            Asn1Fields.put(f, 4, from.asn1Encode());
        }
        // till is required and is always written, unlike from and rtime.
        Asn1Fields.put(f, 5, till.asn1Encode());
        if (rtime != null) {
            Asn1Fields.put(f, 6, rtime.asn1Encode());
        }
        Asn1Fields.putInteger(f, 7, nonce);
        // The encryption types are written in the caller's order; for example {18, 17} gives
        // SEQUENCE { INTEGER 18, INTEGER 17 }, and an empty array gives an empty SEQUENCE.
        DerOutputStream types = new DerOutputStream();
        for (int t : eType) {
            types.putInteger(t);
        }
        Asn1Fields.put(f, 8, Asn1Fields.sequence(types, -1));
        if (addresses != null) {
            Asn1Fields.put(f, 9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            Asn1Fields.put(f, 10, encAuthorizationData.asn1Encode());
        }
        if (additionalTickets != null) {
            // The encoding of each ticket is appended in array order and then wrapped as a
            // SEQUENCE OF.
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket t : additionalTickets) {
                tickets.writeBytes(t.asn1Encode());
            }
            Asn1Fields.put(f, 11, Asn1Fields.sequence(tickets, -1));
        }
        // -1 writes no application tag, because this body is nested inside the tagged KDC-REQ.
        return Asn1Fields.sequence(f, -1);
    }
}
