/*
 * Implements the two AES Kerberos encryption types. Every operation first derives a subkey from
 * the base key and key usage with deriveKey. encrypt and decrypt then run AES-CTS through cts and
 * append or check a 12-byte HMAC-SHA1 taken over the plain text, confounder included. decrypt
 * keeps the plain text without its confounder in decrypted, which decryptedData returns, so
 * callers read it after each decrypt. stringToKey turns a password into a base key with PBKDF2 and
 * one final derivation.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * aes128-cts-hmac-sha1-96 (17) and aes256-cts-hmac-sha1-96 (18): RFC 3962, the simplified
 * profile of RFC 3961 with AES in CBC mode with ciphertext stealing.
 */
public final class AesEType extends EncryptionType {

    private static final int BLOCK_SIZE = 16;
    private static final int HMAC_SIZE = 12;

    private final int etype;
    /**
     * Set only by a decrypt whose HMAC matches; a failed decrypt leaves the earlier value in
     * place.
     */
    private byte[] decrypted;

    /**
     * @param etype 17 or 18
     */
    public AesEType(int etype) {
        this.etype = etype;
    }

    @Override
    public int eType() {
        return etype;
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        // The argument is ignored; the result stays null until a decrypt succeeds.
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int checksumSize() {
        return HMAC_SIZE;
    }

    @Override
    public int checksumType() {
        return etype == 17 ? 15 : 16;
    }

    @Override
    public int keyType() {
        return etype;
    }

    @Override
    public int keySize() {
        return etype == 17 ? 16 : 32;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
        try {
            // A fresh random 16-byte confounder goes in front, so the same data encrypts
            // differently each time.
            byte[] plain = concat(Confounder.generate(BLOCK_SIZE), data);
            // The ciphertext uses the subkey of purpose 0xaa and the tag the subkey of purpose
            // 0x55; the tag covers the plain text, not the ciphertext, and is appended after it.
            return concat(cts(true, deriveKey(key, usage, 0xaa), iv, plain), hmac(deriveKey(key, usage, 0x55), plain));
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    @Override
    public void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        // One block of confounder plus the tag is the least that can be valid; shorter input fails
        // with error 31, just like a bad tag.
        if (data.length < BLOCK_SIZE + HMAC_SIZE) {
            throw new KrbApErrException(31);
        }
        try {
            byte[] cipher = Arrays.copyOf(data, data.length - HMAC_SIZE);
            byte[] plain = cts(false, deriveKey(key, usage, 0xaa), iv, cipher);
            byte[] mac = hmac(deriveKey(key, usage, 0x55), plain);
            // The last 12 bytes must equal the HMAC of the recovered plain text.
            if (!Arrays.equals(mac, Arrays.copyOfRange(data, cipher.length, data.length))) {
                throw new KrbApErrException(31);
            }
            decrypted = Arrays.copyOfRange(plain, BLOCK_SIZE, plain.length);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns the keyed checksum hmac-sha1-96-aes128/256 (types 15, 16) of the data.
     */
    public byte[] checksum(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        try {
            // Purpose 0x99 gives the checksum subkey, distinct from the two encryption subkeys.
            return hmac(deriveKey(key, usage, 0x99), data);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns the key of the password, RFC 3962 section 4: PBKDF2-HMAC-SHA1 then DK with "kerberos".
     *
     * @param params the iteration count, four bytes big-endian, or null for 4096
     */
    byte[] stringToKey(char[] password, String salt, byte[] params) throws KrbCryptoException {
        // Read big-endian: params {0, 0, 0x10, 0} give 4096, the same as null.
        int iterations = params == null ? 4096
                : ((params[0] & 0xff) << 24) | ((params[1] & 0xff) << 16) | ((params[2] & 0xff) << 8)
                        | (params[3] & 0xff);
        try {
            // The PBKDF2 output is keySize bytes, 16 or 32, so the intermediate key fits this AES
            // type.
            byte[] tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8), iterations,
                            keySize() * 8)).getEncoded();
            return deriveKey(tkey, "kerberos".getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    private byte[] deriveKey(byte[] key, int usage, int purpose) throws GeneralSecurityException {
        // The constant is the usage in four big-endian bytes followed by the purpose byte: usage 2
        // with purpose 0xaa gives 00 00 00 02 aa.
        return deriveKey(key, new byte[] { (byte) (usage >>> 24), (byte) (usage >>> 16),
                (byte) (usage >>> 8), (byte) usage, (byte) purpose });
    }

    /** DK(key, constant) of RFC 3961 section 5.1: blocks of the key's encryption of n-fold(constant). */
    private byte[] deriveKey(byte[] key, byte[] constant) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] block = new NFold(constant).fold(BLOCK_SIZE);
        byte[] derived = new byte[key.length];
        // Each block is the encryption of the one before, so a 16-byte key takes one block and a
        // 32-byte key two.
        for (int n = 0; n < derived.length; n += BLOCK_SIZE) {
            block = aes.doFinal(block);
            System.arraycopy(block, 0, derived, n, Math.min(BLOCK_SIZE, derived.length - n));
        }
        return derived;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return Arrays.copyOf(mac.doFinal(data), HMAC_SIZE);
    }

    /** AES-CBC with ciphertext stealing (the last two blocks swapped), RFC 3962 section 5. */
    private static byte[] cts(boolean encrypt, byte[] key, byte[] iv, byte[] in) throws GeneralSecurityException {
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        // A null IV means sixteen zero bytes.
        IvParameterSpec ivSpec = new IvParameterSpec(iv == null ? new byte[BLOCK_SIZE] : iv);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        int n = in.length;
        if (n < BLOCK_SIZE) {
            throw new GeneralSecurityException("AES-CTS input shorter than a block");
        }
        cbc.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, ivSpec);
        // A single block is plain CBC, with nothing to swap.
        if (n == BLOCK_SIZE) {
            return cbc.doFinal(in);
        }
        // m rounds n up to whole blocks: n = 20 gives m = 32 and last = 4, while n = 32 gives last
        // = 16, a full block that is still swapped.
        int m = (n + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        int last = n - (m - BLOCK_SIZE); // bytes in the last, partial block
        if (encrypt) {
            // Zero-padding to m bytes lets the final block be encrypted whole before the output is
            // cut back to n bytes.
            byte[] c = cbc.doFinal(Arrays.copyOf(in, m));
            byte[] out = Arrays.copyOf(c, n);
            System.arraycopy(c, m - BLOCK_SIZE, out, m - 2 * BLOCK_SIZE, BLOCK_SIZE);
            System.arraycopy(c, m - 2 * BLOCK_SIZE, out, m - BLOCK_SIZE, last);
            return out;
        }
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, spec);
        // The second-to-last input block is the final CBC block; decrypting it alone gives the
        // zero-padded last plain block XORed with the previous ciphertext block, so d holds that
        // block's tail past last.
        byte[] d = ecb.doFinal(in, m - 2 * BLOCK_SIZE, BLOCK_SIZE);
        byte[] c = Arrays.copyOf(in, m - BLOCK_SIZE); // the blocks in CBC order
        // Rebuilds the previous ciphertext block from its head, found at the input's end, and its
        // tail from d.
        System.arraycopy(in, m - BLOCK_SIZE, c, m - 2 * BLOCK_SIZE, last);
        System.arraycopy(d, last, c, m - 2 * BLOCK_SIZE + last, BLOCK_SIZE - last);
        byte[] out = Arrays.copyOf(cbc.doFinal(c), n);
        // The partial last plain block is d XORed with the rebuilt block's head.
        for (int i = 0; i < last; i++) {
            out[m - BLOCK_SIZE + i] = (byte) (d[i] ^ in[m - BLOCK_SIZE + i]);
        }
        return out;
    }
}
