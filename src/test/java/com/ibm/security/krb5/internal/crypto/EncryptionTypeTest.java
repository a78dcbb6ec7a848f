/*
 * Checks the Kerberos crypto layer against fixed vectors and by round trips. It covers n-fold
 * output, string-to-key for etypes 17, 18 and 23, and an AES keyed checksum. Encryption and
 * decryption are run for several message lengths, with the key usage number required to match.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import com.ibm.security.krb5.internal.KrbApErrException;

import org.junit.jupiter.api.Test;

class EncryptionTypeTest {

    static byte[] hex(String s) {
        // Spaces are removed, so a vector may be written in groups.
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    void nFoldGivesTheRfc3961Vectors() {
        // The argument to fold is the output length in bytes, so 8, 7, 21, 24 and 16 mean 64, 56,
        // 168, 192 and 128 bits. This covers output both shorter and longer than the input.
        assertArrayEquals(hex("be072631276b1955"), new NFold("012345").fold(8));
        assertArrayEquals(hex("78a07b6caf85fa"), new NFold("password").fold(7));
        assertArrayEquals(hex("bb6ed30870b7f0e0"), new NFold("Rough Consensus, and Running Code").fold(8));
        assertArrayEquals(hex("59429585e66c284b061919421d2cd1ba90a53a4477"), new NFold("password").fold(21));
        assertArrayEquals(hex("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b"),
                new NFold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY").fold(24));
        assertArrayEquals(hex("6b65726265726f737b9b5b2b93132b93"), new NFold("kerberos").fold(16));
    }

    @Test
    void stringToKeyGivesTheRfcVectors() throws Exception {
        char[] password = "password".toCharArray();
        // The salt is the realm followed by the principal's name. The four bytes after it give an
        // iteration count of 1, as a 32-bit big-endian number.
        String salt = "ATHENA.MIT.EDUraeburn";
        assertArrayEquals(hex("42263c6e89f4fc28b8df68ee09799f15"),
                EncryptionType.stringToKey(password, salt, new byte[] { 0, 0, 0, 1 }, 17));
        assertArrayEquals(hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"),
                EncryptionType.stringToKey(password, salt, new byte[] { 0, 0, 0, 1 }, 18));
        // RFC 4757: the key is the MD4 of the UTF-16LE password (the NT hash)
        assertArrayEquals(hex("88323d4fbf6258dd0f1e22eb939a2da0"), EncryptionType.stringToKey(password, "", null, 23));
    }

    @Test
    void encryptedDataDecryptsWithItsUsageOnly() throws Exception {
        byte[] message = "a message longer than one AES block".getBytes(StandardCharsets.UTF_8);
        for (int etype : new int[] { 17, 18, 23 }) {
            EncryptionType type = EncryptionType.getInstance(etype);
            byte[] key = Confounder.generate(type.keySize());
            // The full message is 35 bytes, so lengths 0, 1, 16 and 35 cover empty input, less
            // than a block, one whole block, and several blocks with a partial one.
            for (int length : new int[] { 0, 1, 16, message.length }) {
                byte[] plain = java.util.Arrays.copyOf(message, length);
                byte[] cipher = type.encrypt(plain, key, 7);
                type.decrypt(cipher, key, 7);
                // decrypt keeps the plaintext in the type, and it is fetched afterward with
                // decryptedData.
                assertArrayEquals(plain, type.decryptedData(null), etype + "/" + length);
                // A different usage number gives a different derived key, so the integrity check
                // fails.
                assertThrows(KrbApErrException.class, () -> type.decrypt(cipher, key, 8));
            }
        }
    }

    @Test
    void keyedChecksumsMatchTheJdk() throws Exception {
        // hmac-sha1-96-aes128 of "abc", usage 15, key 00..0f, as the JDK's own Kerberos computes it
        assertArrayEquals(hex("8a9f42049000408274c14341"),
                new AesEType(17).checksum("abc".getBytes(StandardCharsets.US_ASCII), hex("000102030405060708090a0b0c0d0e0f"), 15));
    }

    @Test
    void des3ChecksItsArguments() {
        Des3EType des3 = new Des3EType();
        byte[] key = new byte[24];
        // A 24-byte key is accepted; the lines below refuse null data, a null key, a 16-byte key,
        // and a 4-byte extra array in both encrypt and decrypt.
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 1));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], null, 1));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], new byte[16], 1));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], key, new byte[4], 1));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[8], key, new byte[4], 1));
    }
}
