package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1.
 */
public class NFold {

    private final byte[] input;

    /** Folds the UTF-8 bytes of the string. */
    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    /** Folds the bytes. */
    public NFold(byte[] input) {
        // Cloned, so later changes to the caller's array do not change what is folded.
        this.input = input.clone();
    }

    /**
     * Returns the input folded to the given number of bytes.
     */
    public byte[] fold(int outBytes) {
        int inBytes = input.length;
        // Euclid's algorithm leaves gcd(outBytes, inBytes) in a. The lcm is the number of bytes
        // that the rotated copies of the input span. For example, folding 5 bytes to 8 gives gcd 1
        // and lcm 40, which is five copies summed over five 8-byte blocks.
        int a = outBytes, b = inBytes;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        int lcm = outBytes * inBytes / a;
        int[] out = new int[outBytes];
        int carry = 0;
        // each copy of the input is rotated right by 13 bits more than the one before
        for (int i = lcm - 1; i >= 0; i--) {
            int msbit = ((inBytes << 3) - 1) + (((inBytes << 3) + 13) * (i / inBytes))
                    + ((inBytes - (i % inBytes)) << 3);
            msbit %= inBytes << 3;
            int word = ((input[((inBytes - 1) - (msbit >>> 3)) % inBytes] & 0xff) << 8)
                    | (input[(inBytes - (msbit >>> 3)) % inBytes] & 0xff);
            // Bytes are added from the last to the first, so the carry moves toward the most
            // significant end, as in a big-endian sum.
            carry += ((word >>> ((msbit & 7) + 1)) & 0xff) + out[i % outBytes];
            out[i % outBytes] = carry & 0xff;
            carry >>>= 8;
        }
        // ones' complement addition: the carry goes round again
        for (int i = outBytes - 1; i >= 0 && carry != 0; i--) {
            carry += out[i];
            out[i] = carry & 0xff;
            carry >>>= 8;
        }
        byte[] result = new byte[outBytes];
        for (int i = 0; i < outBytes; i++) {
            result[i] = (byte) out[i];
        }
        return result;
    }
}
