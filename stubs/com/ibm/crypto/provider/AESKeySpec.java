/*
 * Stand-in for the maker's AES key specification, which cannot be had: it only carries the raw
 * key bytes, as a KeySpec the callers hand to a SecretKeyFactory.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    /**
     * @param key the raw AES key bytes
     */
    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }
}
