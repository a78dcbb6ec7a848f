package com.ibm.security.krb5;

import java.io.IOException;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * Encrypted data (EncryptedData of RFC 4120 5.2.9): the encryption type, the version number
 * of the key, if given, and the cipher text.
 */
public class EncryptedData {

    private int eType;
    private Integer kvno;
    private byte[] cipher;

    /**
     * Creates the value from its fields.
     *
     * @param kvno the key version number, or null
     */
    public EncryptedData(int eType, Integer kvno, byte[] cipher) {
        this.eType = eType;
        this.kvno = kvno;
        // Cloned, so the caller may reuse its array; a null cipher throws NullPointerException.
        this.cipher = cipher.clone();
    }

    /**
     * Encrypts the plain text with the key for the key usage.
     */
    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    /**
     * Encrypts the plain text with the key, the initial vector (null for zeros) and the key usage.
     */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] iv, int usage) throws KrbException {
        this.eType = key.getEType();
        this.kvno = key.getKeyVersionNumber();
        this.cipher = EncryptionType.getInstance(eType).encrypt(plain, key.getBytes(), iv, usage);
    }

    /**
     * Decodes an EncryptedData.
     *
     * @throws Asn1Exception if the DER is not an EncryptedData
     */
    public EncryptedData(DerValue der) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(der, -1, 3);
        try {
            this.eType = Asn1Fields.need(f, 0).getInteger();
            // Field 1 is optional: when it is absent kvno is null, and asn1Encode then leaves it
            // out.
            this.kvno = f[1] == null ? null : f[1].getInteger();
            this.cipher = Asn1Fields.need(f, 2).getOctetString();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Decrypts with the key for the key usage and returns the plain text.
     *
     * @throws KrbException 31 when the integrity check fails, e.g. for another key or usage
     */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        EncryptionType type = EncryptionType.getInstance(eType);
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(null);
    }

    /**
     * Returns the decrypted data without what follows its DER encoding (the padding some
     * etypes add).
     *
     * @param encoded true when the data is one DER value
     */
    public byte[] reset(byte[] data, boolean encoded) throws Asn1Exception {
        // Data that is not one DER value, or too short for a tag and a length, is returned as it
        // is.
        if (!encoded || data.length < 2) {
            return data;
        }
        // Short form: the second byte is the length, so 30 10 keeps 2 + 16 = 18 bytes.
        int length = data[1] & 0xff;
        int header = 2;
        // Long form: the low 7 bits count the length bytes, so 30 82 01 00 gives header 4 and
        // length 256, keeping 260 bytes.
        if (length > 0x80) {
            header += length & 0x7f;
            length = 0;
            for (int i = 2; i < header && i < data.length; i++) {
                length = (length << 8) | (data[i] & 0xff);
            }
        }
        // Four length bytes starting at 0x80 or more make length negative; a header running past
        // the data also fails here.
        if (header + length > data.length || length < 0) {
            throw new Asn1Exception(Krb5.ASN1_PARSE_ERROR);
        }
        // Bytes after the DER value are dropped; a copy is returned even when nothing is cut.
        return java.util.Arrays.copyOf(data, header + length);
    }

    /** Returns true for the single-DES etypes (1, 2, 3). */
    public static boolean isDesEncType(int etype) {
        return etype >= 1 && etype <= 3;
    }

    /** Returns true for the RC4-HMAC etypes (23, and 24, its export form). */
    public static boolean isRc4HMacEncType(int etype) {
        return etype == 23 || etype == 24;
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 0, eType);
        // kvno is written only when present, matching the optional field the decoder reads.
        if (kvno != null) {
            Asn1Fields.putInteger(f, 1, kvno);
        }
        Asn1Fields.putOctets(f, 2, cipher);
        return Asn1Fields.sequence(f, -1);
    }

    /** Returns the encryption type. */
    public int getEType() {
        return eType;
    }

    /** Returns the key version number, or null. */
    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /** Returns the cipher text. */
    public byte[] getBytes() {
        // Returns the internal array, not a copy.
        return cipher;
    }
}
