package com.ibm.security.krb5.internal;

import java.io.IOException;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * Reads and writes the explicitly tagged fields ([0], [1], ...) of the SEQUENCEs that make up
 * the Kerberos messages of RFC 4120, optionally inside an [APPLICATION n] tag.
 */
public final class Asn1Fields {

    private Asn1Fields() {
    }

    /**
     * Reads the fields of a SEQUENCE by their context tag numbers.
     *
     * @param der the SEQUENCE, or the [APPLICATION app] value holding it
     * @param app the application tag number, or -1 for a bare SEQUENCE
     * @param count the number of fields the type defines
     * @return the value inside each field, indexed by tag number; null where absent
     * @throws Asn1Exception for a wrong tag ({@link Krb5#ASN1_BAD_ID}) or bad DER
     *         ({@link Krb5#ASN1_PARSE_ERROR})
     */
    public static DerValue[] read(DerValue der, int app, int count) throws Asn1Exception {
        // Every IOException from the DER layer is turned into ASN1_PARSE_ERROR by the catch at the
        // end.
        try {
            if (app >= 0) {
                // 0x20 is the constructed bit. An explicit tag wraps a whole value, so a primitive
                // [APPLICATION app] is rejected as a wrong tag.
                if (!der.isApplication(app) || (der.getTag() & 0x20) == 0) {
                    throw new Asn1Exception(Krb5.ASN1_BAD_ID);
                }
                // Unwraps the application tag; the SEQUENCE is the value inside it.
                der = new DerValue(der.getValue());
            }
            DerValue[] fields = new DerValue[count];
            // Fields may come in any order here. Each one lands at the index of its tag number.
            for (DerValue v : sequenceOf(der)) {
                int n = v.getTagNumber();
                // A tag number beyond the type, a tag of another class, a primitive field, or a
                // second field with the same number all fail as ASN1_BAD_ID.
                if (n >= count || !v.isContextSpecific(n) || (v.getTag() & 0x20) == 0
                        || fields[n] != null) {
                    throw new Asn1Exception(Krb5.ASN1_BAD_ID);
                }
                // Strips the explicit [n], so callers get the inner value, e.g. the INTEGER inside
                // [0].
                fields[n] = new DerValue(v.getValue());
            }
            return fields;
        } catch (IOException e) {
            throw parseError(e);
        }
    }

    /**
     * Decodes a DER value that fills the array.
     *
     * @throws Asn1Exception with {@link Krb5#ASN1_PARSE_ERROR} if it is not one DER value
     */
    public static DerValue value(byte[] encoding) throws Asn1Exception {
        try {
            return new DerValue(encoding);
        } catch (IOException e) {
            throw parseError(e);
        }
    }

    /**
     * Returns the values of a SEQUENCE (or SEQUENCE OF).
     *
     * @throws Asn1Exception if it is not a SEQUENCE or holds bad DER
     */
    public static DerValue[] sequenceOf(DerValue der) throws Asn1Exception {
        // Only the universal SEQUENCE tag passes. An [APPLICATION n] value must be unwrapped
        // first, as read does.
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        try {
            return der.getData().getValues(4);
        } catch (IOException e) {
            throw parseError(e);
        }
    }

    /**
     * Returns a field that must be present.
     *
     * @throws Asn1Exception with {@link Krb5#ASN1_MISSING_FIELD} when it is absent
     */
    public static DerValue need(DerValue[] fields, int n) throws Asn1Exception {
        if (fields[n] == null) {
            throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
        }
        return fields[n];
    }

    /**
     * Checks the protocol version (5) in fields[first] and, unless msgType is negative, the
     * message type in fields[first + 1].
     *
     * @throws Asn1Exception 39 for another version, 40 for another message type
     */
    public static void checkHeader(DerValue[] fields, int first, int msgType) throws Asn1Exception {
        try {
            if (need(fields, first).getInteger() != 5) {
                throw new Asn1Exception(39);
            }
            // Types without a msg-type field, such as Authenticator, pass -1 so that only the
            // version is checked.
            if (msgType >= 0 && need(fields, first + 1).getInteger() != msgType) {
                throw new Asn1Exception(40);
            }
        } catch (IOException e) {
            throw parseError(e);
        }
    }

    /**
     * Returns an Asn1Exception with {@link Krb5#ASN1_PARSE_ERROR} caused by the exception.
     */
    public static Asn1Exception parseError(IOException cause) {
        Asn1Exception e = new Asn1Exception(Krb5.ASN1_PARSE_ERROR);
        e.initCause(cause);
        return e;
    }

    /**
     * Writes a DER encoding as the field [n].
     */
    public static void put(DerOutputStream out, int n, byte[] encoding) {
        // Explicit tagging: the field is a constructed [n] that holds the complete inner encoding.
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n), encoding);
    }

    /**
     * Writes an INTEGER as the field [n].
     */
    public static void putInteger(DerOutputStream out, int n, int value) {
        DerOutputStream v = new DerOutputStream();
        v.putInteger(value);
        put(out, n, v.toByteArray());
    }

    /**
     * Writes a KerberosString as the field [n].
     */
    public static void putString(DerOutputStream out, int n, String value) {
        DerOutputStream v = new DerOutputStream();
        v.putGeneralString(value);
        put(out, n, v.toByteArray());
    }

    /**
     * Writes an OCTET STRING as the field [n].
     */
    public static void putOctets(DerOutputStream out, int n, byte[] value) {
        DerOutputStream v = new DerOutputStream();
        v.putOctetString(value);
        put(out, n, v.toByteArray());
    }

    /**
     * Returns the DER encoding of a SEQUENCE of the fields written.
     *
     * @param app the application tag number to wrap it in, or -1 for none
     */
    public static byte[] sequence(DerOutputStream fields, int app) {
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, fields);
        // The application tag wraps the finished SEQUENCE, so it is always the outermost tag.
        if (app >= 0) {
            DerOutputStream wrapped = new DerOutputStream();
            wrapped.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) app), out);
            return wrapped.toByteArray();
        }
        return out.toByteArray();
    }
}
