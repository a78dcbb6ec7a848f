package com.ibm.security.krb5;

import java.security.SecureRandom;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerOutputStream;

/**
 * An AS-REQ, RFC 4120 section 3.1.1, with a PA-ENC-TIMESTAMP when a key is given.
 */
class KrbAsReq {

    private static final SecureRandom random = new SecureRandom();

    private final KDCReq asReqMessg;

    /**
     * @param pakey the client's key for PA-ENC-TIMESTAMP, or null to send none
     * @param sname the server, or null for krbtgt of the client's realm
     * @param till the end time, or null for a day from now
     * @param extraPAs more pre-authentication data, or null
     */
    KrbAsReq(EncryptionKey pakey, KDCOptions options, PrincipalName cname, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes,
            HostAddresses addresses, PAData[] extraPAs) throws KrbException {
        if (sname == null) {
            // Name type 2 with krbtgt/REALM asks for a TGT of the client's own realm.
            sname = new PrincipalName(2, new String[] { "krbtgt", cname.getRealmAsString() }, cname.getRealm());
        }
        if (till == null) {
            till = new KerberosTime(System.currentTimeMillis() + 24 * 3600 * 1000L);
        }
        int extra = extraPAs == null ? 0 : extraPAs.length;
        // PA-ENC-TIMESTAMP, when present, takes slot 0, and the extra PA-DATA follow it in their
        // given order.
        PAData[] pas = new PAData[extra + (pakey == null ? 0 : 1)];
        if (pakey != null) {
            KerberosTime now = KerberosTime.now();
            DerOutputStream ts = new DerOutputStream();
            // The time and its microseconds come from one reading, so they agree.
            Asn1Fields.put(ts, 0, now.asn1Encode());
            Asn1Fields.putInteger(ts, 1, now.getMicroSeconds());
            // PA-DATA type 2 is PA-ENC-TIMESTAMP.
            pas[0] = new PAData(2, new EncryptedData(pakey, Asn1Fields.sequence(ts, -1), Des3EType.KD_AS_REQ_PA_ENC_TS).asn1Encode());
        }
        if (extra > 0) {
            System.arraycopy(extraPAs, 0, pas, pas.length - extra, extra);
        }
        KDCReqBody body = new KDCReqBody(options, cname, sname, from, till, rtime,
                random.nextInt() & 0x7fffffff, eTypes, addresses, null, null);
        // With no PA-DATA the field is left out rather than sent as an empty sequence.
        asReqMessg = new KDCReq(10, pas.length == 0 ? null : pas, body);
    }

    /** Returns the DER encoding sent to the KDC. */
    byte[] encoding() {
        return asReqMessg.asn1Encode();
    }

    /** Returns the request message. */
    KDCReq getMessage() {
        return asReqMessg;
    }
}
