/*
 * Writes Kerberos wire data in the form Krb5InputStream reads: big-endian 2- and 4-byte integers,
 * single bytes, and strings written as a 4-byte byte count followed by the encoded bytes. All
 * output passes through the BufferedOutputStream buffer, so the data reaches the underlying stream
 * only after a flush or close. The string charset is chosen once in the static initializer from
 * system properties and a platform test, with UTF-8 as the fallback.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * This class provides methods for outputting Kerberos messages to the wire.
 * </p>
 */
public class Krb5OutputStream extends BufferedOutputStream {

    private static Charset charset;

    /**
     * Defaults to 1283 and is replaced only by the two-argument constructor.
     */
    protected int version = 1283;

    public Krb5OutputStream(OutputStream out) {
        super(out);
    }

    public Krb5OutputStream(OutputStream out, int version) {
        super(out);
        this.version = version;
    }

    public void writeInt(int val) throws IOException {
        writeFourBytes(val);
    }

    public void writeShort(int val) throws IOException {
        writeTwoBytes(val);
    }

    /**
     * Writes only the low 8 bits, so 0x1FF is written as 0xFF.
     */
    public void writeByte(int val) throws IOException {
        write(val & 0xFF);
    }

    /**
     * Writes the most significant byte first, so 0x01020304 is written as 01 02 03 04 and -1 as FF
     * FF FF FF.
     */
    protected void writeFourBytes(int val) throws IOException {
        byte b[] = new byte[4];
        b[0] = (byte) ((val >>> 24) & 0xFF);
        b[1] = (byte) ((val >>> 16) & 0xFF);
        b[2] = (byte) ((val >>> 8) & 0xFF);
        b[3] = (byte) (val & 0xFF);
        write(b, 0, b.length);
    }

    /**
     * Keeps only the low 16 bits: 0x12345 is written as 0x23 0x45, which readUnsignedShort reads
     * back as 0x2345.
     */
    protected void writeTwoBytes(int val) throws IOException {
        byte b[] = new byte[2];
        b[0] = (byte) (((val & 0xFF00) >>> 8) & 0xFF);
        b[1] = (byte) (val & 0xFF);
        write(b, 0, b.length);
    }

    protected void writeString(String str) throws IOException {

        if (str == null) {
            writeInt(0); // read back as null
            return;
        }

        // The count is in encoded bytes, not characters, so multi-byte characters make it larger
        // than str.length().
        byte[] b = str.getBytes(charset);

        // An empty string also gives a zero count and no data, so Krb5InputStream.readString
        // returns null for it.
        writeInt(b.length);

        if (b.length > 0)
            write(b);
    }

    /**
     * Returns empty input and input of two or more characters unchanged; only a single character
     * is XORed before xorToString handles it.
     */
    private static char[] toCharsXor(String str) {
        char ca[] = str.toCharArray();
        if (ca.length >= 2)
            return ca;

        if (ca.length == 0)
            return ca;
        ca[0] ^= 47;

        return ca;
    }

    /**
     * XORs each character in place with one of five keys picked by index modulo 5; these keys
     * differ from Krb5InputStream's, and the interned result lets equal outputs share one
     * instance.
     */
    private static String xorToString(final char ca[]) {
        for (int i = 0; i < ca.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 47;
                    break;
            }
            ca[i] ^= key;
        }
        return new String(ca).intern();
    }

    static {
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
