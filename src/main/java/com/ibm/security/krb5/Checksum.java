package com.ibm.security.krb5;

import java.io.IOException;

import com.ibm.security.krb5.internal.Asn1Fields;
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
        this.checksum = checksum.clone();
        this.cksumType = cksumType;
    }

    /**
     * Decodes a Checksum.
     *
     * @throws Asn1Exception if the DER is not a Checksum
     */
    public Checksum(DerValue der) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(der, -1, 2);
        try {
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
        return checksum;
    }
}
