package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER values one after the other from a byte array.
 */
public class DerInputStream {

    private final byte[] buffer;
    private int pos;
    private final int end;

    /** Reads the whole array. */
    public DerInputStream(byte[] data) {
        this(data, 0, data.length);
    }

    /** Reads len bytes from offset. */
    public DerInputStream(byte[] data, int offset, int len) {
        // The array is kept, not copied, and end is exclusive. Changes to the array before a read
        // show in the value read.
        this.buffer = data;
        this.pos = offset;
        this.end = offset + len;
    }

    /** Returns the number of bytes not read yet. */
    public int available() {
        return end - pos;
    }

    /**
     * Reads the next value.
     *
     * @throws IOException if the data ends early or is not DER
     */
    public DerValue getDerValue() throws IOException {
        // The smallest value is two octets: an identifier and one length octet.
        if (end - pos < 2) {
            throw new IOException("Truncated DER value");
        }
        byte tag = buffer[pos++];
        // All five low bits set mean the tag number goes on in further octets, which only tags of
        // number 31 and up need.
        if ((tag & 0x1f) == 0x1f) {
            throw new IOException("Multi-octet DER tags are not supported");
        }
        int length = buffer[pos++] & 0xff;
        if (length == 0x80) {
            throw new IOException("Indefinite DER length");
        }
        if (length > 0x80) {
            // Long form: the low seven bits count the length octets that follow. More than four
            // would not fit an int.
            int count = length & 0x7f;
            if (count > 4 || end - pos < count) {
                throw new IOException("Invalid DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buffer[pos++] & 0xff);
            }
        }
        // A four-octet length with its top bit set reads as a negative int here and is refused.
        if (length < 0 || length > end - pos) {
            throw new IOException("Truncated DER value");
        }
        byte[] value = new byte[length];
        System.arraycopy(buffer, pos, value, 0, length);
        pos += length;
        return new DerValue(tag, value);
    }

    /**
     * Reads a SEQUENCE and returns the values it holds.
     *
     * @param startLen the number of values expected (a hint only)
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DER SEQUENCE expected");
        }
        // Only the SEQUENCE's own contents are split into values. Whatever follows it in this
        // stream is left for later calls.
        return seq.getData().getValues(startLen);
    }

    /** Reads all the remaining values. */
    public DerValue[] getValues(int startLen) throws IOException {
        // startLen only sizes the list. More or fewer values are read just the same.
        List<DerValue> values = new ArrayList<>(startLen);
        while (available() > 0) {
            values.add(getDerValue());
        }
        return values.toArray(new DerValue[0]);
    }

    /** Reads an ENUMERATED. */
    public BigInteger getEnumerated() throws IOException {
        return getDerValue().getEnumerated();
    }

    /** Reads an OCTET STRING. */
    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    /** Reads an OBJECT IDENTIFIER. */
    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

}
