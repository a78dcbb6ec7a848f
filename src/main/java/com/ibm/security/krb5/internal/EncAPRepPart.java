/*
 * Models the body of an AP-REP before it is encrypted. ctime and cusec repeat the time of the
 * authenticator being answered, and the subkey and sequence number are optional. Decoding reads
 * [APPLICATION 27] into four slots with no version header. Encoding writes the same tags and
 * leaves out optional fields that are null. The sequence number uses the same signed and unsigned
 * mapping as Authenticator.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * EncAPRepPart of RFC 4120 section 5.5.2, [APPLICATION 27].
 */
public class EncAPRepPart {

    public final KerberosTime ctime;
    public final int cusec;
    public final EncryptionKey subKey;
    public final Integer seqNumber;

    /** Makes the part, with the time of the authenticator it answers. */
    public EncAPRepPart(KerberosTime ctime, int cusec, EncryptionKey subKey, Integer seqNumber) {
        this.ctime = ctime;
        this.cusec = cusec;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
    }

    /** Decodes the decrypted part. */
    public EncAPRepPart(byte[] encoding) throws Asn1Exception {
        // There is no checkHeader call, because this type has no version or message-type field;
        // its tags [0] to [3] hold data.
        DerValue[] f = Asn1Fields.read(Asn1Fields.value(encoding), 27, 4);
        try {
            ctime = new KerberosTime(Asn1Fields.need(f, 0));
            cusec = Asn1Fields.need(f, 1).getInteger();
            subKey = f[2] == null ? null : new EncryptionKey(f[2]);
            // As in Authenticator, a UInt32 above 2147483647 is stored as a negative int that
            // keeps its low 32 bits.
            seqNumber = f[3] == null ? null : f[3].getBigInteger().intValue();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /** Returns the DER encoding. */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        // ctime and cusec are required, so they are always written; only [2] and [3] depend on
        // null checks.
        Asn1Fields.put(f, 0, ctime.asn1Encode());
        Asn1Fields.putInteger(f, 1, cusec);
        if (subKey != null) {
            Asn1Fields.put(f, 2, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            Authenticator.putUInt32(f, 3, seqNumber);
        }
        return Asn1Fields.sequence(f, 27);
    }
}
