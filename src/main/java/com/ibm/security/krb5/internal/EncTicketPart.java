/*
 * Decodes the part of a ticket a service has decrypted. It reads [APPLICATION 3] into eleven
 * slots, tags [0] to [10], with no version header. Flags, key, client, authtime and endtime are
 * required, and need throws ASN1_MISSING_FIELD if one is absent. starttime, renew-till and caddr
 * are null when absent. Slots [4] and [10] are accepted but not kept.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

/**
 * EncTicketPart of RFC 4120 section 5.3, [APPLICATION 3]: what a service reads from its
 * ticket once it has decrypted it (key usage 2).
 */
public class EncTicketPart {

    public final TicketFlags flags;
    public final EncryptionKey key;
    /** The client, with crealm. */
    public final PrincipalName cname;
    public final KerberosTime authtime;
    public final KerberosTime starttime;
    public final KerberosTime endtime;
    public final KerberosTime renewTill;
    public final HostAddresses caddr;

    /** Decodes the decrypted part. */
    public EncTicketPart(byte[] encoding) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(Asn1Fields.value(encoding), 3, 11);
        flags = new TicketFlags(Asn1Fields.need(f, 0));
        key = new EncryptionKey(Asn1Fields.need(f, 1));
        // The realm in [2] and the name in [3] are joined into one client PrincipalName.
        cname = new PrincipalName(Asn1Fields.need(f, 3), new Realm(Asn1Fields.need(f, 2)));
        authtime = new KerberosTime(Asn1Fields.need(f, 5));
        starttime = f[6] == null ? null : new KerberosTime(f[6]);
        endtime = new KerberosTime(Asn1Fields.need(f, 7));
        renewTill = f[8] == null ? null : new KerberosTime(f[8]);
        caddr = f[9] == null ? null : new HostAddresses(f[9]);
    }
}
