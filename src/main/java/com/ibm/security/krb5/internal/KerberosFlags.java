package com.ibm.security.krb5.internal;

import java.io.IOException;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * The 32 flags of a KerberosFlags BIT STRING (RFC 4120 5.2.8); flag 0 is the first bit.
 */
public class KerberosFlags {

    /**
     * Flag 0 is bit 31, so the int's big-endian bytes are the BIT STRING's bytes in order.
     */
    private int bits;

    /**
     * Creates a set of flags with none set.
     */
    public KerberosFlags() {
    }

    /**
     * Decodes a BIT STRING; bits past the 32nd are ignored.
     *
     * @throws Asn1Exception if it is not a BIT STRING
     */
    public KerberosFlags(DerValue der) throws Asn1Exception {
        try {
            byte[] b = der.getBitString();
            // A shorter string leaves the later flags clear; one byte 0x40 gives 0x40000000, which
            // is flag 1 only.
            for (int i = 0; i < 4 && i < b.length; i++) {
                bits |= (b[i] & 0xff) << (24 - 8 * i);
            }
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Sets or clears a flag.
     *
     * @param index the flag number, 0 to 31
     */
    public void set(int index, boolean value) {
        if (index < 0 || index > 31) {
            // Without the check, Java's shift taken modulo 32 would quietly hit another flag:
            // index 32 gives a shift of -1, which is flag 0.
            throw new ArrayIndexOutOfBoundsException(index);
        }
        bits = value ? bits | (1 << (31 - index)) : bits & ~(1 << (31 - index));
    }

    /**
     * Returns a flag.
     *
     * @param index the flag number, 0 to 31
     */
    public boolean get(int index) {
        if (index < 0 || index > 31) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return (bits & (1 << (31 - index))) != 0;
    }

    /**
     * Returns the DER encoding, a BIT STRING of 32 bits.
     */
    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        // All four bytes are always sent, so clear flags are encoded too.
        out.putBitString(new byte[] {
                (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits });
        return out.toByteArray();
    }
}
