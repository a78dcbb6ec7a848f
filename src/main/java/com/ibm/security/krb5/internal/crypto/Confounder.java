package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders, sequence numbers and keys.
 */
public class Confounder {

    /**
     * One generator serves all calls.
     */
    private static final SecureRandom random = new SecureRandom();

    /** Returns the given number of random bytes. */
    public static byte[] generate(int length) {
        // A length of 0 gives an empty array; a negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
