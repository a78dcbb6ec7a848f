package com.ibm.security.krb5;

import java.io.IOException;
import java.util.Arrays;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A Kerberos key (EncryptionKey of RFC 4120 5.2.9): its type, its octets and the key version
 * number it has, if known.
 */
public class EncryptionKey implements Cloneable {

    private int keyType;
    private byte[] keyValue;
    private Integer kvno;

    /**
     * Creates a key.
     *
     * @param kvno the key version number, or null
     */
    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /**
     * Decodes an EncryptionKey.
     *
     * @throws Asn1Exception if the DER is not an EncryptionKey
     */
    public EncryptionKey(DerValue der) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(der, -1, 2);
        try {
            this.keyType = Asn1Fields.need(f, 0).getInteger();
            this.keyValue = Asn1Fields.need(f, 1).getOctetString();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Returns the first key of the encryption type, or null.
     */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        for (EncryptionKey k : keys) {
            if (k.keyType == etype) {
                return k;
            }
        }
        return null;
    }

    /**
     * Returns the DER encoding (the key version number is not part of it).
     */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 0, keyType);
        Asn1Fields.putOctets(f, 1, keyValue);
        return Asn1Fields.sequence(f, -1);
    }

    /** Returns the key type, i.e. the encryption type. */
    public int getKeyType() {
        return keyType;
    }

    /** Returns the encryption type; the same as {@link #getKeyType()}. */
    public int getEType() {
        return keyType;
    }

    /** Returns the key octets. */
    public byte[] getBytes() {
        return keyValue;
    }

    /** Returns the key version number, or null. */
    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /**
     * Returns a copy of this key with its own octets.
     */
    @Override
    public Object clone() {
        return new EncryptionKey(keyValue, keyType, kvno);
    }

    /**
     * Overwrites the key octets with zeros.
     */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }
}
