package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * Pre-authentication data (PA-DATA of RFC 4120 5.2.7): a type and its octets. It also reads
 * the salts and string-to-key parameters a KDC sends in ETYPE-INFO2 (type 19) or ETYPE-INFO
 * (type 11).
 */
public class PAData {

    private final int type;
    private final byte[] value;

    /**
     * The salt and string-to-key parameters of one encryption type.
     */
    public static class SaltAndParams {

        /** The salt, or null for the default salt. */
        public final String salt;
        /** The string-to-key parameters, or null for the defaults. */
        public final byte[] params;

        /**
         * Creates the pair; either may be null.
         */
        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }

    /**
     * Creates pre-authentication data.
     */
    public PAData(int type, byte[] value) {
        this.type = type;
        // Copied here and in getValue, so a caller changing its array never alters the encoding; a
        // null value throws NullPointerException.
        this.value = value.clone();
    }

    /**
     * Decodes a PA-DATA.
     *
     * @throws Asn1Exception if the DER is not a PA-DATA
     */
    public PAData(DerValue der) throws Asn1Exception {
        // PA-DATA has no application tag; its fields use tags 1 and 2, so slot 0 stays unused.
        DerValue[] f = Asn1Fields.read(der, -1, 3);
        try {
            this.type = Asn1Fields.need(f, 1).getInteger();
            this.value = Asn1Fields.need(f, 2).getOctetString();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /** Returns the padata-type. */
    public int getType() {
        return type;
    }

    /** Returns the padata-value. */
    public byte[] getValue() {
        return value.clone();
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 1, type);
        Asn1Fields.putOctets(f, 2, value);
        return Asn1Fields.sequence(f, -1);
    }

    /**
     * Decodes a SEQUENCE OF PA-DATA (METHOD-DATA).
     */
    public static PAData[] sequence(DerValue der) throws Asn1Exception {
        DerValue[] seq = Asn1Fields.sequenceOf(der);
        PAData[] pas = new PAData[seq.length];
        for (int i = 0; i < seq.length; i++) {
            pas[i] = new PAData(seq[i]);
        }
        return pas;
    }

    /**
     * Returns the salt and parameters the KDC gives for an encryption type, from the
     * ETYPE-INFO2 or, when there is none, the ETYPE-INFO of the list.
     *
     * @param pas the pre-authentication data, or null
     * @return the salt and parameters (each null when not given), or null when neither
     *         list names the encryption type
     * @throws IOException if the ETYPE-INFO2 or ETYPE-INFO is not valid DER
     */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] pas) throws IOException {
        for (DerValue[] e : entries(pas)) {
            // The first entry with the encryption type wins.
            if (e[0].getInteger() == etype) {
                // The raw value bytes are taken so the salt reads alike whether it arrives as an
                // OCTET STRING (ETYPE-INFO) or a KerberosString (ETYPE-INFO2).
                return new SaltAndParams(e[1] == null ? null
                        : new String(e[1].getValue(), StandardCharsets.UTF_8),
                        e[2] == null ? null : e[2].getOctetString());
            }
        }
        return null;
    }

    /**
     * Returns the encryption type the KDC prefers: the first of its ETYPE-INFO2 or, when
     * there is none, of its ETYPE-INFO.
     *
     * @param pas the pre-authentication data, or null
     * @param fallback the type returned when neither list is there
     * @throws IOException if the ETYPE-INFO2 or ETYPE-INFO is not valid DER
     */
    public static int getPreferredEType(PAData[] pas, int fallback) throws IOException {
        DerValue[][] entries = entries(pas);
        // entries[0][0] is never null, as entries requires field 0 of each entry.
        return entries.length == 0 ? fallback : entries[0][0].getInteger();
    }

    /* the fields etype [0], salt [1], s2kparams [2] of each ETYPE-INFO2 or ETYPE-INFO entry */
    private static DerValue[][] entries(PAData[] pas) throws IOException {
        PAData info = null;
        for (int i = 0; pas != null && i < pas.length; i++) {
            // && binds tighter than ||: an ETYPE-INFO2 replaces an ETYPE-INFO seen earlier, and an
            // ETYPE-INFO is taken only while nothing has been found. Of two ETYPE-INFO2, the last
            // wins.
            if (pas[i].type == 19 || pas[i].type == 11 && info == null) {
                info = pas[i];
            }
        }
        if (info == null) {
            // No list gives an empty array, so getPreferredEType returns its fallback.
            return new DerValue[0][];
        }
        try {
            DerValue[] seq = Asn1Fields.sequenceOf(new DerValue(info.value));
            DerValue[][] entries = new DerValue[seq.length][];
            for (int i = 0; i < seq.length; i++) {
                // ETYPE-INFO entries have only etype [0] and salt [1]; ETYPE-INFO2 adds s2kparams
                // [2].
                entries[i] = Asn1Fields.read(seq[i], -1, info.type == 19 ? 3 : 2);
                Asn1Fields.need(entries[i], 0);
                // Padded to three so e[2] is null for ETYPE-INFO and callers index both kinds
                // alike.
                entries[i] = Arrays.copyOf(entries[i], 3);
            }
            return entries;
        } catch (Asn1Exception e) {
            // Rethrown as IOException so callers catch one type.
            throw new IOException(e.getMessage(), e);
        }
    }
}
