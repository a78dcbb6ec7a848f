package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the odd parity bits of DES keys.
 */
public class DesKeyParity {

    /**
     * Sets the low bit of each of the eight bytes from offset so that each byte has odd parity.
     */
    public static void setParity(byte[] key, int offset) {
        // The key needs at least offset + 8 bytes.
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            // Clears the low bit, then sets it when the other seven bits have an even count: 0x00
            // becomes 0x01, and 0x03 becomes 0x02.
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
