/*
 * Holds the authenticator a client encrypts into an AP-REQ and decodes the one a service has
 * decrypted. Decoding reads [APPLICATION 2] into nine tag slots, checks only the version, and
 * joins crealm [1] and cname [2] into one PrincipalName; asn1Encode splits them again by taking
 * the realm from cname. Optional fields (checksum, subkey, sequence number, authorization data)
 * become null when absent and are skipped on encode when null. putUInt32 is shared with
 * EncAPRepPart so both write the sequence number the same way.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.math.BigInteger;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * The Authenticator of RFC 4120 section 5.5.1, [APPLICATION 2].
 */
public class Authenticator {

    /** The client, with crealm. */
    public final PrincipalName cname;
    public final Checksum cksum;
    public final int cusec;
    public final KerberosTime ctime;
    public final EncryptionKey subKey;
    public final Integer seqNumber;
    /** The DER encoding of the authorization data, or null. */
    public final byte[] authorizationData;

    /** Makes an authenticator. */
    public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, byte[] authorizationData) {
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    /** Decodes the decrypted authenticator of an AP-REQ. */
    public Authenticator(byte[] encoding) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(Asn1Fields.value(encoding), 2, 9);
        // A msgType of -1 skips the message-type check, because field [1] here is crealm, not a
        // message type.
        Asn1Fields.checkHeader(f, 0, -1);
        try {
            cname = new PrincipalName(Asn1Fields.need(f, 2), new Realm(Asn1Fields.need(f, 1)));
            cksum = f[3] == null ? null : new Checksum(f[3]);
            cusec = Asn1Fields.need(f, 4).getInteger();
            ctime = new KerberosTime(Asn1Fields.need(f, 5));
            subKey = f[6] == null ? null : new EncryptionKey(f[6]);
            // The UInt32 sequence number is narrowed to its low 32 bits, so 4294967295 becomes -1;
            // putUInt32 maps it back when encoding.
            seqNumber = f[7] == null ? null : f[7].getBigInteger().intValue();
            // Authorization data is kept as its raw DER and is written back unchanged at [8].
            authorizationData = f[8] == null ? null : f[8].toByteArray();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /** Returns the DER encoding. */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 0, 5);
        // crealm comes from the realm carried by cname, which the decoding constructor set from
        // field [1].
        Asn1Fields.put(f, 1, cname.getRealm().asn1Encode());
        Asn1Fields.put(f, 2, cname.asn1Encode());
        if (cksum != null) {
            Asn1Fields.put(f, 3, cksum.asn1Encode());
        }
        Asn1Fields.putInteger(f, 4, cusec);
        Asn1Fields.put(f, 5, ctime.asn1Encode());
        if (subKey != null) {
            Asn1Fields.put(f, 6, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            putUInt32(f, 7, seqNumber);
        }
        if (authorizationData != null) {
            Asn1Fields.put(f, 8, authorizationData);
        }
        return Asn1Fields.sequence(f, 2);
    }

    /** Writes an int as the UInt32 it stands for. */
    static void putUInt32(DerOutputStream out, int n, int value) {
        DerOutputStream v = new DerOutputStream();
        // Masking into a long yields the unsigned value, for example -1 becomes 4294967295, so the
        // INTEGER is encoded as non-negative.
        v.putInteger(BigInteger.valueOf(value & 0xffffffffL));
        Asn1Fields.put(out, n, v.toByteArray());
    }
}
