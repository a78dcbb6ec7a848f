/*
 * Reads Kerberos wire data from a buffered stream: big-endian 2- and 4-byte integers, integers of
 * a given byte width, and byte arrays or strings that follow a 4-byte length. Every fixed-size
 * read goes through readFully, so a stream that ends early raises EOFException instead of giving a
 * partial value. readBytes gets its length from readLength, rejects negative values, returns null
 * for zero and otherwise reads exactly that many bytes. readString decodes those bytes with the
 * charset chosen once in the static initializer, which also fills the message table used for
 * errors and KDC debug output.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * This class provides methods for reading Kerberos messages from the wire.
 * </p>
 */

public class Krb5InputStream extends BufferedInputStream {
    /**
     * Holds the last value read by readShortField, and keeps its initial value until that method
     * is first called.
     */
    protected int shortValue = 1283;

    private static Charset charset;

    /**
     * Never changed in the code shown, so readIntOfLength always takes the big-endian branch.
     */
    private boolean bigEndian = true;

    private static final String[] strings;

    public Krb5InputStream(InputStream in) {
        super(in);
    }

    /**
     * Builds an int from length bytes, most significant byte first when bigEndian is set; for
     * example bytes 0x01 0x02 with length 2 give 0x0102 = 258. Lengths above 4 do not fit in the
     * int result.
     */
    public int readIntOfLength(int length) throws IOException {
        byte buf[] = new byte[length];
        readFully(buf);
        int value = 0;
        for (int i = 0; i < length; i++)
            if (bigEndian)
                value |= (buf[i] & 0xFF) << (8 * (length - i - 1));
            else
                value |= (buf[i] & 0xFF) << (8 * i);

        return value;
    }

    /**
     * Same as readUnsignedShort, so the result is in 0..65535 and is never negative.
     */
    public int readShort() throws IOException {
        return readUnsignedShort();
    }

    /**
     * Reads the 4-byte big-endian length that comes before the data read by readBytes and
     * readString; a set top bit makes it negative, which readBytes rejects.
     */
    public int readLength() throws IOException {
        return readInt();
    }

    /**
     * Unlike readShort, stores the value in shortValue and replaces whatever it held before.
     */
    public int readShortField() throws IOException {
        shortValue = readUnsignedShort();
        return shortValue;
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258, and a first byte of 0x80 or more gives a negative
     * int.
     */
    protected int readInt() throws IOException {
        byte[] in = new byte[4];
        readFully(in);

        return ((in[3] & 0xFF)) | (in[2] & 0xFF) << 8
                | (in[1] & 0xFF) << 16 | (in[0] & 0xFF) << 24;
    }

    /**
     * Puts the high byte first; masking with 0xFF stops sign extension, so bytes 0xFF 0xFF give
     * 65535 rather than -1.
     */
    protected int readUnsignedShort() throws IOException {
        byte[] in = new byte[2];
        readFully(in);

        return ((in[1] & 0xFF)) | (in[0] & 0xFF) << 8;
    }

    /* fills the buffer, or throws EOFException when the stream ends first */
    private void readFully(byte[] buf) throws IOException {
        if (readNBytes(buf, 0, buf.length) != buf.length)
            throw new EOFException();
    }

    /**
     * Returns null when the length is zero, which matches Krb5OutputStream.writeString writing
     * zero for both null and empty strings. With KDC debugging on, the thread name and decoded
     * string are logged.
     */
    protected String readString() throws IOException {
        byte[] b = readBytes();

        if (b != null) {
            String s = new String(b, charset);
            if (Krb5Debug.on(Krb5Debug.KDC))
                new Krb5Debug(strings[10] + Thread.currentThread().getName()
                        + strings[8]).out(Krb5Debug.KDC, strings[9] + s);

            return s;
        } else
            return null;
    }

    protected byte[] readBytes() throws IOException {

        // A zero length gives null rather than an empty array, so callers must check for null.
        int length = readLength();
        if (length < 0)
            throw new IOException(strings[1] + length);

        if (length > 0) {
            // read as the bytes come, not as many as a bad length asks for at once
            byte[] result = readNBytes(length);

            int ret = result.length;

            // readNBytes returns fewer bytes only when the stream ends, so a mismatch means the
            // message was cut short.
            if (ret != length)
                throw new IOException(strings[3] + length
                        + strings[6] + ret
                        + strings[5]);
            // Debug output shows the received bytes as a hex dump, tagged with the thread name.
            if (Krb5Debug.on(Krb5Debug.KDC))
                new Krb5Debug(strings[4]
                        + Thread.currentThread().getName() + strings[7])
                        .out(Krb5Debug.KDC,
                                strings[0]
                                        + new HexDumpEncoder().encodeBuffer(result));

            return result;
        } else
            return null;
    }

    /**
     * Returns empty input and input of two or more characters unchanged; only a single character
     * is XORed with a fixed value before xorToString handles it.
     */
    private static char[] toCharsXor(String str) {
        char[] result = str.toCharArray();
        if (result.length >= 2)
            return result;

        if (result.length == 0)
            return result;
        result[0] ^= 39;

        return result;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, so index 7
     * uses the key for case 2; the result is interned, so equal outputs share one String instance.
     */
    private static String xorToString(final char[] ca) {
        for (int i = 0; i < ca.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 39;
                    break;
            }
            ca[i] ^= key;
        }
        return new String(ca).intern();
    }

    static {
        // Fills the message table in slot order 0, 2 to 10, then 1; readBytes and readString use
        // these slots for their error and debug text.
        String uk[] = new String[11];

        uk[0] = xorToString(toCharsXor(""));

        uk[2] = xorToString(toCharsXor(""));

        uk[3] = xorToString(toCharsXor(""));

        uk[4] = xorToString(toCharsXor(""));

        uk[5] = xorToString(toCharsXor(""));

        uk[6] = xorToString(toCharsXor(""));

        uk[7] = xorToString(toCharsXor(""));

        uk[8] = xorToString(toCharsXor(""));

        uk[9] = xorToString(toCharsXor(""));

        uk[10] = xorToString(toCharsXor(""));

        uk[1] = xorToString(toCharsXor(""));

        strings = uk;

        // Choose the string charset from system properties and the platform
        try {
        // Chooses the charset from one system property's value, a second property compared
        // case-insensitively, and PlatformCheck.matches().
        if (System.getProperty(xorToString(toCharsXor(""))).equals(xorToString(toCharsXor("")))) {
            String property = System.getProperty(xorToString(toCharsXor("")));
            if (property != null && property.equalsIgnoreCase(""))
                charset = Charset.forName(xorToString(toCharsXor("")));
            else if (PlatformCheck.matches())
                charset = Charset.forName(xorToString(toCharsXor("")));
            else
                charset = Charset.forName(xorToString(toCharsXor("")));
        } else if (PlatformCheck.matches()) {
            charset = Charset.forName(xorToString(toCharsXor("")));
        } else {
            charset = Charset.forName(xorToString(toCharsXor("")));
        }
        } catch (IllegalArgumentException e) { // the property name is a hidden (empty) value
            // Any IllegalArgumentException during selection, including the name errors
            // Charset.forName throws, leaves charset set to UTF-8.
            charset = StandardCharsets.UTF_8;
        }

    }
}
