package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes DER values one after the other.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes a value from its identifier octet and contents octets. */
    public void write(byte tag, byte[] contents) {
        write(tag);
        putLength(contents.length);
        write(contents, 0, contents.length);
    }

    /** Writes a value whose contents are what another stream holds, e.g. an explicit tag. */
    public void write(byte tag, DerOutputStream contents) {
        write(tag, contents.toByteArray());
    }

    /** Writes a definite length. */
    public void putLength(int length) {
        // Short form for 0 to 127. Otherwise the first octet is 0x80 plus the count of length
        // octets, which follow big-endian. For example, 300 is written 82 01 2C.
        if (length < 0x80) {
            write(length);
        } else {
            int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                // write(int) keeps only the low eight bits of each shifted value.
                write(length >>> (8 * i));
            }
        }
    }

    /** Writes an encoded value. */
    public void putDerValue(DerValue value) {
        write(value.getTag(), value.getValue());
    }

    /** Writes an INTEGER. */
    public void putInteger(int i) {
        putInteger(BigInteger.valueOf(i));
    }

    /** Writes an INTEGER. */
    public void putInteger(BigInteger i) {
        // toByteArray gives the shortest two's-complement form that DER requires. For example, 128
        // becomes 00 80 and -1 becomes FF.
        write(DerValue.tag_Integer, i.toByteArray());
    }

    /** Writes an ENUMERATED. */
    public void putEnumerated(BigInteger i) {
        write(DerValue.tag_Enumerated, i.toByteArray());
    }

    /** Writes an OCTET STRING. */
    public void putOctetString(byte[] octets) {
        write(DerValue.tag_OctetString, octets);
    }

    /** Writes an OBJECT IDENTIFIER. */
    public void putOID(ObjectIdentifier oid) {
        write(DerValue.tag_ObjectId, oid.getEncoding());
    }

    /** Writes a GeneralString (KerberosString). */
    public void putGeneralString(String s) {
        write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a GeneralizedTime in the form YYYYMMDDHHMMSSZ. */
    public void putGeneralizedTime(Date d) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        // Fixed to UTC so that the literal 'Z' is true whatever the JVM's default time zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        write(DerValue.tag_GeneralizedTime, format.format(d).getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes a BIT STRING of whole octets. */
    public void putBitString(byte[] bits) {
        // The leading octet stays zero, saying that no bits of the last octet are unused.
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        write(DerValue.tag_BitString, contents);
    }

    /** Writes a SEQUENCE of the values. */
    public void putSequence(DerValue[] values) {
        // The contents are built first because the SEQUENCE's length has to be written before
        // them.
        DerOutputStream contents = new DerOutputStream();
        for (DerValue v : values) {
            contents.putDerValue(v);
        }
        write(DerValue.tag_Sequence, contents);
    }
}
