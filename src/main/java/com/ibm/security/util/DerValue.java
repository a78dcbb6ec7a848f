package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/**
 * One ASN.1 DER value: its identifier octet and its contents octets. Tag numbers up to 30
 * (one identifier octet) and definite lengths are supported, as DER and Kerberos need.
 */
public class DerValue {

    /** Application class. */
    public static final byte TAG_APPLICATION = (byte) 0x40;
    /** Context-specific class. */
    public static final byte TAG_CONTEXT = (byte) 0x80;

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_UTF8String = 0x0C;
    public static final byte tag_IA5String = 0x16;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] value;

    /**
     * Creates a value from its identifier octet and contents octets.
     */
    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        // Cloned here and in getValue, so no caller's array can change the value.
        this.value = value.clone();
    }

    /**
     * Decodes a value that fills the whole array.
     *
     * @throws IOException if the bytes are not one complete DER value
     */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("Extra data after the DER value");
        }
        this.tag = v.tag;
        // v.value is already a private copy made by the two-argument constructor.
        this.value = v.value;
    }

    /**
     * Makes an identifier octet from a class, a constructed flag and a tag number.
     */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        // Bits 8-7 hold the class, bit 6 the constructed flag, and bits 5-1 the number, which must
        // stay below 31. For example, createTag(TAG_CONTEXT, true, (byte) 1) gives 0xA1.
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    /** Returns the identifier octet. */
    public byte getTag() {
        return tag;
    }

    /** Returns the tag number (the low five bits of the identifier). */
    public int getTagNumber() {
        return tag & 0x1f;
    }

    /** Returns true for the context-specific tag with the given number. */
    public boolean isContextSpecific(int number) {
        // TAG_CONTEXT is negative as a byte. Masking it with 0xff makes it 0x80 to match tag &
        // 0xc0. TAG_APPLICATION is positive and needs no mask.
        return (tag & 0xc0) == (TAG_CONTEXT & 0xff) && (tag & 0x1f) == number;
    }

    /** Returns true for the application tag with the given number. */
    public boolean isApplication(int number) {
        return (tag & 0xc0) == TAG_APPLICATION && (tag & 0x1f) == number;
    }

    /** Returns the contents octets. */
    public byte[] getValue() {
        return value.clone();
    }

    /** Returns a stream over the contents octets, to read the values inside. */
    public DerInputStream getData() {
        return new DerInputStream(value);
    }

    /** Returns the DER encoding of this value. */
    public byte[] toByteArray() {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, value);
        return out.toByteArray();
    }

    private void expect(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag 0x" + Integer.toHexString(tag & 0xff)
                    + " where 0x" + Integer.toHexString(expected & 0xff) + " is expected");
        }
    }

    /** Returns the value of an INTEGER. */
    public BigInteger getBigInteger() throws IOException {
        expect(tag_Integer);
        return integerValue();
    }

    /** Returns the value of an INTEGER that fits an int. */
    public int getInteger() throws IOException {
        BigInteger i = getBigInteger();
        // More than 31 bits does not fit an int. Negative values down to -2^31 have a bitLength of
        // at most 31 and pass.
        if (i.bitLength() > 31) {
            throw new IOException("INTEGER too large for an int");
        }
        return i.intValue();
    }

    /** Returns the value of an ENUMERATED. */
    public BigInteger getEnumerated() throws IOException {
        expect(tag_Enumerated);
        return integerValue();
    }

    private BigInteger integerValue() throws IOException {
        // BigInteger refuses an empty array with a NumberFormatException. This check turns that
        // case into an IOException.
        if (value.length == 0) {
            throw new IOException("Empty INTEGER");
        }
        return new BigInteger(value);
    }

    /** Returns the octets of an OCTET STRING. */
    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return value.clone();
    }

    /** Returns the value of an OBJECT IDENTIFIER. */
    public ObjectIdentifier getOID() throws IOException {
        expect(tag_ObjectId);
        return new ObjectIdentifier(value);
    }

    /** Returns the text of a GeneralString (KerberosString), IA5String or UTF8String. */
    public String getGeneralString() throws IOException {
        // All three string types are accepted. Any other tag fails with the GeneralString message.
        if (tag != tag_GeneralString && tag != tag_IA5String && tag != tag_UTF8String) {
            expect(tag_GeneralString);
        }
        // Decoded as UTF-8, the same charset putGeneralString writes.
        return new String(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Returns the time of a GeneralizedTime of the form YYYYMMDDHHMMSS[.f]Z. */
    public Date getGeneralizedTime() throws IOException {
        expect(tag_GeneralizedTime);
        String s = new String(value, java.nio.charset.StandardCharsets.US_ASCII);
        try {
            // Only the first 14 digits are read. Any fraction of a second before the final Z is
            // ignored, and a time without Z is refused.
            if (s.length() < 15 || !s.endsWith("Z")) {
                throw new NumberFormatException(s);
            }
            java.time.LocalDateTime t = java.time.LocalDateTime.of(
                    Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                    Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(8, 10)),
                    Integer.parseInt(s.substring(10, 12)), Integer.parseInt(s.substring(12, 14)));
            return Date.from(t.toInstant(java.time.ZoneOffset.UTC));
        } catch (RuntimeException e) {
            throw new IOException("Invalid GeneralizedTime: " + s);
        }
    }

    /** Returns the octets of a BIT STRING (without the unused-bits octet). */
    public byte[] getBitString() throws IOException {
        expect(tag_BitString);
        if (value.length == 0) {
            throw new IOException("Empty BIT STRING");
        }
        // The first octet, the count of unused bits, is dropped without being checked.
        return java.util.Arrays.copyOfRange(value, 1, value.length);
    }
}
