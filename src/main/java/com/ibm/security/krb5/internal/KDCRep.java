package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

/**
 * KDC-REP of RFC 4120 section 5.4.2: AS-REP (message type 11) and TGS-REP (13).
 */
public class KDCRep {

    public final int msgType;
    public final PAData[] pAData;
    /** The client, with crealm. */
    public final PrincipalName cname;
    public final Ticket ticket;
    public final EncryptedData encPart;
    /** The decrypted enc-part, once the receiver has decrypted it. */
    public EncKDCRepPart encKDCRepPart;

    /**
     * Decodes a reply of the message type.
     *
     * @throws Asn1Exception when the bytes are not such a reply (a KRB-ERROR, for instance)
     */
    public KDCRep(DerValue der, int msgType) throws Asn1Exception {
        // The expected message type doubles as the application tag, so the tag is checked before
        // the header's msg-type.
        DerValue[] f = Asn1Fields.read(der, msgType, 7);
        Asn1Fields.checkHeader(f, 0, msgType);
        this.msgType = msgType;
        // PA-DATA is optional in a reply. When it is absent this is null, not an empty array.
        this.pAData = f[2] == null ? null : PAData.sequence(f[2]);
        this.cname = new PrincipalName(Asn1Fields.need(f, 4), new Realm(Asn1Fields.need(f, 3)));
        this.ticket = new Ticket(Asn1Fields.need(f, 5));
        this.encPart = new EncryptedData(Asn1Fields.need(f, 6));
    }
}
