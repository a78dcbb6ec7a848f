package com.ibm.security.krb5;

import java.io.IOException;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A Kerberos realm name (Realm, a KerberosString, of RFC 4120 5.2.2).
 */
public class Realm {

    private final String name;

    /**
     * Creates a realm.
     *
     * @throws RealmException if the name is null or empty
     */
    public Realm(String name) throws RealmException {
        // Only this constructor rejects an empty name. A decoded realm may be empty.
        if (name == null || name.isEmpty()) {
            throw new RealmException(Krb5.ILLEGAL_NAME, String.valueOf(name));
        }
        this.name = name;
    }

    /**
     * Decodes a KerberosString.
     *
     * @throws Asn1Exception if it is not a string
     */
    public Realm(DerValue der) throws Asn1Exception {
        try {
            // Whatever string the DER holds is taken, even an empty one.
            this.name = der.getGeneralString();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Returns the DER encoding, a GeneralString.
     */
    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralString(name);
        // This is a bare GeneralString with no context tag; the enclosing message adds its own
        // tag.
        return out.toByteArray();
    }

    /**
     * Returns the realm name.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Case-sensitive, whereas PrincipalName.match() compares realm names ignoring case.
        return o instanceof Realm && ((Realm) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
