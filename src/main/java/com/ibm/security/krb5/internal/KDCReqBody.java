package com.ibm.security.krb5.internal;

import java.io.IOException;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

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
        this.eType = eType.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    /** Decodes a request body. */
    public KDCReqBody(DerValue der) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(der, -1, 12);
        try {
            Realm realm = new Realm(Asn1Fields.need(f, 2));
            kdcOptions = new KDCOptions();
            KerberosFlags bits = new KerberosFlags(Asn1Fields.need(f, 0));
            for (int i = 0; i < 32; i++) {
                kdcOptions.set(i, bits.get(i));
            }
            cname = f[1] == null ? null : new PrincipalName(f[1], realm);
            sname = f[3] == null ? null : new PrincipalName(f[3], realm);
            from = f[4] == null ? null : new KerberosTime(f[4]);
            till = new KerberosTime(Asn1Fields.need(f, 5));
            rtime = f[6] == null ? null : new KerberosTime(f[6]);
            nonce = Asn1Fields.need(f, 7).getBigInteger().intValue();
            DerValue[] types = Asn1Fields.sequenceOf(Asn1Fields.need(f, 8));
            eType = new int[types.length];
            for (int i = 0; i < types.length; i++) {
                eType[i] = types[i].getInteger();
            }
            addresses = f[9] == null ? null : new HostAddresses(f[9]);
            encAuthorizationData = f[10] == null ? null : new EncryptedData(f[10]);
            if (f[11] == null) {
                additionalTickets = null;
            } else {
                DerValue[] tickets = Asn1Fields.sequenceOf(f[11]);
                additionalTickets = new Ticket[tickets.length];
                for (int i = 0; i < tickets.length; i++) {
                    additionalTickets[i] = new Ticket(tickets[i]);
                }
            }
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /** Returns the client of the request. */
    public PrincipalName getClient() {
        return cname;
    }

    /** Returns the DER encoding. */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.put(f, 0, kdcOptions.asn1Encode());
        if (cname != null) {
            Asn1Fields.put(f, 1, cname.asn1Encode());
        }
        Asn1Fields.put(f, 2, sname.getRealm().asn1Encode());
        Asn1Fields.put(f, 3, sname.asn1Encode());
        if (from != null) {
            Asn1Fields.put(f, 4, from.asn1Encode());
        }
        Asn1Fields.put(f, 5, till.asn1Encode());
        if (rtime != null) {
            Asn1Fields.put(f, 6, rtime.asn1Encode());
        }
        Asn1Fields.putInteger(f, 7, nonce);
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
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket t : additionalTickets) {
                tickets.writeBytes(t.asn1Encode());
            }
            Asn1Fields.put(f, 11, Asn1Fields.sequence(tickets, -1));
        }
        return Asn1Fields.sequence(f, -1);
    }
}
