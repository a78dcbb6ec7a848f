/*
 * Decodes the decrypted enc-part of an AS or TGS reply into fields; there is no encoder. The
 * application tag is taken from the value itself, so either EncASRepPart or EncTGSRepPart is
 * accepted. The value is read into thirteen slots, tags [0] to [12]. Slots [1] and [12] are
 * accepted but never read, and optional times and addresses become null when absent. EncTGSRepPart
 * only passes its value through to this constructor.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

/**
 * EncKDCRepPart of RFC 4120 section 5.4.2. Both EncASRepPart (application tag 25) and
 * EncTGSRepPart (26) are read, since KDCs send either in an AS reply.
 */
public class EncKDCRepPart {

    public final EncryptionKey key;
    public final int nonce;
    public final KerberosTime keyExpiration;
    public final TicketFlags flags;
    public final KerberosTime authtime;
    public final KerberosTime starttime;
    public final KerberosTime endtime;
    public final KerberosTime renewTill;
    /** The server, with srealm. */
    public final PrincipalName sname;
    public final HostAddresses caddr;

    /** Decodes an EncASRepPart or EncTGSRepPart. */
    public EncKDCRepPart(DerValue der) throws Asn1Exception {
        // A value tagged 25 is read as 25; any other value is read as 26, so a value that is
        // neither fails inside read with ASN1_BAD_ID.
        DerValue[] f = Asn1Fields.read(der, der.isApplication(25) ? 25 : 26, 13);
        try {
            key = new EncryptionKey(Asn1Fields.need(f, 0));
            // The nonce is narrowed to an int by keeping its low 32 bits, so it can be compared
            // with the int nonce sent in KDCReqBody.
            nonce = Asn1Fields.need(f, 2).getBigInteger().intValue();
            keyExpiration = f[3] == null ? null : new KerberosTime(f[3]);
            flags = new TicketFlags(Asn1Fields.need(f, 4));
            authtime = new KerberosTime(Asn1Fields.need(f, 5));
            starttime = f[6] == null ? null : new KerberosTime(f[6]);
            endtime = new KerberosTime(Asn1Fields.need(f, 7));
            renewTill = f[8] == null ? null : new KerberosTime(f[8]);
            // srealm [9] and sname [10] are joined into one PrincipalName.
            sname = new PrincipalName(Asn1Fields.need(f, 10), new Realm(Asn1Fields.need(f, 9)));
            caddr = f[11] == null ? null : new HostAddresses(f[11]);
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }
}
