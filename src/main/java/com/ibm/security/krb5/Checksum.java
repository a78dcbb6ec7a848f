package com.ibm.security.krb5;

import java.io.IOException;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.crypto.AesEType;
import com.ibm.security.krb5.internal.crypto.ArcFourHmacEType;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A checksum (Checksum of RFC 4120 5.2.9): its type and its octets.
 */
public class Checksum {

    private int cksumType;
    private byte[] checksum;

    /**
     * Creates a checksum from its octets, e.g. the GSS-API checksum (type 0x8003) whose
     * octets are the data themselves.
     */
    public Checksum(byte[] checksum, int cksumType) {
        // The clone keeps later changes to the caller's array out; a null array throws
        // NullPointerException.
        this.checksum = checksum.clone();
        this.cksumType = cksumType;
    }

    /**
     * Computes a keyed checksum of the data: hmac-sha1-96-aes128 (15), hmac-sha1-96-aes256 (16)
     * or hmac-md5 of RC4-HMAC (-138).
     *
     * @throws KrbException 15 (KDC_ERR_SUMTYPE_NOSUPP) for another type
     */
    public Checksum(int cksumType, byte[] data, EncryptionKey key, int usage) throws KrbException {
        this.cksumType = cksumType;
        switch (cksumType) {
        case 15:
        case 16:
            // The etype is the checksum type plus 2: type 15 gives etype 17, type 16 gives 18.
            this.checksum = new AesEType(cksumType + 2).checksum(data, key.getBytes(), usage);
            break;
        case -138:
            this.checksum = new ArcFourHmacEType().checksum(data, key.getBytes(), usage);
            break;
        default:
            // 15 is KDC_ERR_SUMTYPE_NOSUPP; the object is never made for an unsupported type.
            throw new KrbException(15);
        }
    }

    /**
     * Decodes a Checksum.
     *
     * @throws Asn1Exception if the DER is not a Checksum
     */
    public Checksum(DerValue der) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(der, -1, 2);
        try {
            // Both fields are required; an IOException while reading either becomes the
            // Asn1Exception from parseError.
            this.cksumType = Asn1Fields.need(f, 0).getInteger();
            this.checksum = Asn1Fields.need(f, 1).getOctetString();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 0, cksumType);
        Asn1Fields.putOctets(f, 1, checksum);
        return Asn1Fields.sequence(f, -1);
    }

    /** Returns the checksum type. */
    public int getType() {
        return cksumType;
    }

    /** Returns the checksum octets. */
    public byte[] getBytes() {
        // Returns the internal array, not a copy, though the constructors clone or build their
        // own.
        return checksum;
    }
}
