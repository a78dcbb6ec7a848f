/*
 * Implements RC4-HMAC. encrypt derives a usage key k1 with HMAC-MD5, takes the HMAC of confounder
 * plus data as a 16-byte checksum, and derives the RC4 key from k1 and that checksum. It outputs
 * the checksum followed by the RC4 ciphertext. decrypt repeats the derivation from the received
 * checksum, decrypts, and compares, storing the plain text without its confounder for
 * decryptedData.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD4Digest;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * rc4-hmac (23), RFC 4757: RC4 encryption with HMAC-MD5 integrity.
 */
public final class ArcFourHmacEType extends EncryptionType {

    private static final int CHECKSUM_SIZE = 16;
    private static final int CONFOUNDER_SIZE = 8;

    /**
     * Holds the result of the latest successful decrypt; a failed one keeps the earlier value.
     */
    private byte[] decrypted;

    @Override
    public int eType() {
        return 23;
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return CONFOUNDER_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return 1;
    }

    @Override
    public int checksumSize() {
        return CHECKSUM_SIZE;
    }

    @Override
    public int checksumType() {
        return -138;
    }

    @Override
    public int keyType() {
        return 23;
    }

    @Override
    public int keySize() {
        return 16;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
        try {
            // usageBytes maps some Kerberos usages to RFC 4757 numbers, such as 3 to 8, in
            // little-endian order.
            byte[] k1 = CryptoUtil.hmacMd5(key, CryptoUtil.usageBytes(usage));
            byte[] plain = concat(Confounder.generate(CONFOUNDER_SIZE), data);
            byte[] checksum = CryptoUtil.hmacMd5(k1, plain);
            byte[] k3 = CryptoUtil.hmacMd5(k1, checksum);
            // The output is 16 checksum bytes and then the RC4 stream of confounder and data, 24
            // bytes longer than the input.
            return concat(checksum, CryptoUtil.crypt(k3, plain, 0, plain.length, false));
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    @Override
    public void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        // Checksum plus confounder is the least input that can decrypt.
        if (data.length < CHECKSUM_SIZE + CONFOUNDER_SIZE) {
            throw new KrbApErrException(31);
        }
        try {
            byte[] k1 = CryptoUtil.hmacMd5(key, CryptoUtil.usageBytes(usage));
            byte[] checksum = Arrays.copyOf(data, CHECKSUM_SIZE);
            // The RC4 key depends on the received checksum, so an altered checksum also garbles
            // the plain text and fails the comparison.
            byte[] k3 = CryptoUtil.hmacMd5(k1, checksum);
            byte[] plain = CryptoUtil.crypt(k3, data, CHECKSUM_SIZE, data.length - CHECKSUM_SIZE, true);
            if (!MessageDigest.isEqual(checksum, CryptoUtil.hmacMd5(k1, plain))) {
                throw new KrbApErrException(31);
            }
            decrypted = Arrays.copyOfRange(plain, CONFOUNDER_SIZE, plain.length);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns the keyed checksum hmac-md5 (type -138) of the data, RFC 4757 section 4.
     */
    public byte[] checksum(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        try {
            // The signing key comes from the fixed constant; the result is its HMAC over the MD5
            // of the usage bytes followed by the data.
            byte[] signingKey = CryptoUtil.hmacMd5(key, CryptoUtil.signingConstant);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(CryptoUtil.usageBytes(usage));
            return CryptoUtil.hmacMd5(signingKey, md5.digest(data));
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /** Returns the key of the password: MD4 of its UTF-16LE bytes. */
    static byte[] stringToKey(char[] password) {
        byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_16LE);
        MD4Digest md4 = new MD4Digest();
        md4.update(bytes, 0, bytes.length);
        byte[] key = new byte[md4.getDigestSize()];
        md4.doFinal(key, 0);
        // Clears the byte copy of the password once it has been hashed.
        Arrays.fill(bytes, (byte) 0);
        return key;
    }
}
