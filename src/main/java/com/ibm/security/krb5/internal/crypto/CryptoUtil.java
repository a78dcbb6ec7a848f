package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The primitives of the RC4-HMAC encryption type, RFC 4757.
 */
public class CryptoUtil {

    /** The constant the signing key is derived with, "signaturekey" and a zero byte. */
    public static final byte[] signingConstant = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * Returns the RFC 4757 message type of a key usage, four bytes little-endian.
     */
    public static byte[] usageBytes(int usage) {
        // Usages 3 and 9 map to 8, and 23 maps to 13; all others pass through unchanged. Usage 9
        // gives bytes 08 00 00 00.
        int msUsage = usage == 3 ? 8 : usage == 9 ? 8 : usage == 23 ? 13 : usage;
        return new byte[] { (byte) msUsage, (byte) (msUsage >>> 8), (byte) (msUsage >>> 16),
                (byte) (msUsage >>> 24) };
    }

    /**
     * Returns the keyed hash of the data with the key, through the given Mac.
     */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
        // Re-keys the given Mac, which discards any state it held.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    /**
     * Returns HMAC-MD5 of the data with the key.
     */
    public static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException {
        return hmac(Mac.getInstance("HmacMD5"), key, data);
    }

    /**
     * Returns len bytes of the data from offset put through RC4 with the key (RC4 encrypts and
     * decrypts alike).
     *
     * @param decrypt true to decrypt, false to encrypt
     */
    public static byte[] crypt(byte[] key, byte[] data, int offset, int len, boolean decrypt)
            throws GeneralSecurityException {
        // A new Cipher on each call, so every message starts at the beginning of its key stream.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return rc4.doFinal(data, offset, len);
    }
}
