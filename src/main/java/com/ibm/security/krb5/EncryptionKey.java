package com.ibm.security.krb5;

import java.io.IOException;
import java.util.Arrays;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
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
        // The octets are copied, so the caller's array and this key are independent and destroy()
        // wipes only this key's copy. A null array throws NullPointerException.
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
        // Only the type and the octets are in the DER, so a decoded key's kvno stays null.
        DerValue[] f = Asn1Fields.read(der, -1, 2);
        try {
            this.keyType = Asn1Fields.need(f, 0).getInteger();
            this.keyValue = Asn1Fields.need(f, 1).getOctetString();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Makes the key of a password for the etype, salted with the salt and parameters the KDC
     * sent, or with the principal's default salt.
     *
     * @param saltAndParams what ETYPE-INFO2 gave for the etype, or null
     */
    public static EncryptionKey acquireSecretKey(PrincipalName principal, char[] password, int etype,
            PAData.SaltAndParams saltAndParams) throws KrbException {
        // A salt sent by the KDC takes precedence. The principal's default salt is used only when
        // no ETYPE-INFO2 entry or no salt in it came. The params are null whenever saltAndParams
        // is null.
        String salt = saltAndParams == null || saltAndParams.salt == null ? principal.getSalt()
                : saltAndParams.salt;
        return acquireSecretKey(password, salt, etype,
                saltAndParams == null ? null : saltAndParams.params);
    }

    /**
     * Makes the key of a password for the etype with the salt.
     *
     * @param params the string-to-key parameters, or null for the etype's default
     */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] params)
            throws KrbException {
        return new EncryptionKey(EncryptionType.stringToKey(password, salt, params, etype), etype, null);
    }

    /**
     * Returns the first key of the encryption type, or null.
     */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        // The first match wins, so the order of keys decides among several keys of one etype. An
        // empty array gives null.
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
        // This is the key's own array, not a copy: writes to it change the key, and destroy()
        // zeros what callers hold.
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
        // This goes through the constructor, which copies the octets, so destroying the clone
        // leaves this key intact.
        return new EncryptionKey(keyValue, keyType, kvno);
    }

    /**
     * Overwrites the key octets with zeros.
     */
    public void destroy() {
        // Only the octets are cleared; the type and the kvno still read as before.
        Arrays.fill(keyValue, (byte) 0);
    }
}
