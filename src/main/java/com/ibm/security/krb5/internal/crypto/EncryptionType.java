package com.ibm.security.krb5.internal.crypto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type of RFC 3961: its sizes, encryption and decryption with a key usage, and
 * string-to-key. Instances keep the result of their last decryption.
 */
public abstract class EncryptionType {

    /** The types used when krb5.conf names none: aes256-cts-hmac-sha1-96, aes128-cts-hmac-sha1-96. */
    private static final int[] DEFAULTS = { 18, 17 };

    /** Returns the etype number. */
    public abstract int eType();

    /** Returns the plain text of the last decryption. */
    public abstract byte[] decryptedData(byte[] data);

    /** Returns the size of the confounder. */
    public abstract int confounderSize();

    /** Returns the least padding added. */
    public abstract int minimumPadSize();

    /** Returns the cipher's block size. */
    public abstract int blockSize();

    /** Returns the size of the integrity checksum. */
    public abstract int checksumSize();

    /** Returns the checksum type that goes with this encryption type. */
    public abstract int checksumType();

    /** Returns the key type. */
    public abstract int keyType();

    /** Returns the key size in bytes. */
    public abstract int keySize();

    /**
     * Returns an unkeyed checksum of the data; the types here have none and return null.
     */
    public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
        return null;
    }

    /** Encrypts without a key usage: only types older than RFC 3961 do. */
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        // The types here override only the usage forms, so this default throws.
        throw new KrbCryptoException("etype " + eType() + " encrypts with a key usage only", true);
    }

    /** Decrypts without a key usage: only types older than RFC 3961 do. */
    public void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        throw new KrbCryptoException("etype " + eType() + " decrypts with a key usage only", true);
    }

    /** Encrypts without a key usage and with a zero initial vector. */
    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        // The cast picks the overload without a usage.
        return encrypt(data, key, (byte[]) null);
    }

    /** Decrypts without a key usage and with a zero initial vector. */
    public void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, (byte[]) null);
    }

    /** Encrypts with a key usage and a zero initial vector. */
    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        // A null iv means a zero block for AES; rc4-hmac ignores it.
        return encrypt(data, key, null, usage);
    }

    /** Decrypts with a key usage and a zero initial vector; the plain text is then decryptedData. */
    public void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, usage);
    }

    /** Encrypts with a key usage: confounder, data, and an integrity check. */
    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

    /**
     * Decrypts with a key usage and checks the integrity.
     *
     * @throws KrbApErrException 31 when the integrity check fails
     */
    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException;

    /** Returns the two arrays one after the other. */
    static byte[] concat(byte[] first, byte[] second) {
        // A 16-byte confounder with 5 data bytes gives 21 bytes.
        byte[] both = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * Returns the encryption type of the etype number.
     *
     * @throws KrbException 14 (KDC_ERR_ETYPE_NOSUPP) for a type this library does not have
     */
    public static EncryptionType getInstance(int etype) throws KrbException {
        // Only 16, 17, 18 and 23 are supported; any other value throws 14.
        switch (etype) {
        case 16:
            return new Des3EType();
        case 17:
        case 18:
            return new AesEType(etype);
        case 23:
            return new ArcFourHmacEType();
        default:
            throw new KrbException(14);
        }
    }

    /**
     * Returns the key of the password for the etype.
     *
     * @param params the string-to-key parameters, or null for the type's default
     */
    public static byte[] stringToKey(char[] password, String salt, byte[] params, int etype)
            throws KrbException {
        switch (etype) {
        case 16:
            return Des3EType.stringToKey(new String(password), salt);
        case 17:
        case 18:
            return new AesEType(etype).stringToKey(password, salt, params);
        case 23:
            return ArcFourHmacEType.stringToKey(password);
        default:
            throw new KrbException(14);
        }
    }

    /**
     * Returns the etypes the krb5.conf setting names (for example default_tkt_enctypes),
     * those this library has, in order; the defaults when it names none.
     */
    public static int[] getDefaults(String setting) {
        List<Integer> types = new ArrayList<>();
        String value = null;
        try {
            // A configuration error is treated like no setting, so the defaults apply.
            value = Config.getInstance().get("libdefaults", setting);
        } catch (KrbException e) {
            value = null;
        }
        if (value != null) {
            // Names may be separated by spaces, commas or both; unknown names and repeats are
            // skipped. "rc4-hmac, aes256-cts rc4-hmac" gives {23, 18}.
            for (String name : value.split("[\\s,]+")) {
                int etype = getType(name);
                if (etype > 0 && !types.contains(etype)) {
                    types.add(etype);
                }
            }
        }
        // When every name is unknown the defaults apply too, so this never returns an empty array.
        if (types.isEmpty()) {
            // Returns a copy so callers cannot change DEFAULTS.
            return DEFAULTS.clone();
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Returns the etypes of getDefaults(setting) that one of the keys has.
     */
    public static int[] getDefaults(String setting, EncryptionKey[] keys) {
        List<Integer> types = new ArrayList<>();
        // The order follows the setting, not the keys. The result is empty when no key matches.
        for (int etype : getDefaults(setting)) {
            for (EncryptionKey key : keys) {
                if (key.getEType() == etype && !types.contains(etype)) {
                    types.add(etype);
                }
            }
        }
        return types.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int getType(String name) {
        // Matching ignores case, using the default locale's lowercasing.
        switch (name.toLowerCase()) {
        case "des3-cbc-sha1":
        case "des3-hmac-sha1":
        case "des3-cbc-sha1-kd":
            return 16;
        case "aes128-cts":
        case "aes128-cts-hmac-sha1-96":
            return 17;
        case "aes256-cts":
        case "aes256-cts-hmac-sha1-96":
            return 18;
        case "arcfour-hmac":
        case "arcfour-hmac-md5":
        case "rc4-hmac":
            return 23;
        default:
            return -1;
        }
    }
}
