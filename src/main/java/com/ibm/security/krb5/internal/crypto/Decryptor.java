package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * Decrypts the encrypted data of an AES (RFC 4121) token with a raw key; the etype follows
 * from the key's length.
 */
public class Decryptor {

    private byte[] decrypted;

    /**
     * Decrypts and checks the data; the plain text is then decryptedData.
     */
    public void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbException {
        // A 16-byte key selects etype 17; every other length is taken as 18.
        EncryptionType type = new AesEType(key.length == 16 ? 17 : 18);
        type.decrypt(data, key, iv, usage);
        // A new type per call, so the result is copied out here.
        decrypted = type.decryptedData(null);
    }

    /** Returns the plain text of the last decryption. */
    public byte[] decryptedData(byte[] data) {
        return decrypted;
    }
}
