package com.ibm.security.krb5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A Kerberos principal name (PrincipalName of RFC 4120 5.2.2): a name type, the name
 * components and the realm, which travels beside it in the messages. Its text form is
 * {@code a/b@REALM}, with {@code \} escaping a {@code /}, {@code @} or {@code \} in a
 * component.
 */
public class PrincipalName {

    /** The name type of a user or host principal. */
    public static final int KRB_NT_PRINCIPAL = 1;

    private final int nameType;
    private final String[] nameStrings;
    private final Realm nameRealm;

    /**
     * Parses a name of type {@link #KRB_NT_PRINCIPAL}.
     *
     * @param name {@code a/b@REALM}; without a realm, the {@code default_realm} of the
     *        krb5.conf named by the system property {@code java.security.krb5.conf} (else
     *        {@code /etc/krb5.conf}) is taken, or none when there is none
     * @throws RealmException if the name or a component or the realm is empty
     */
    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    /**
     * Parses a name, as {@link #PrincipalName(String)} does, with a name type.
     *
     * @throws RealmException if the name or a component or the realm is empty
     */
    public PrincipalName(String name, int type) throws RealmException {
        // Parsing example: "a/b@R" gives components a and b with realm R, and "a\/b@R" gives the
        // one component a/b. A trailing lone backslash is kept as is.
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        String realm = null;
        int n = name == null ? 0 : name.length();
        for (int i = 0; i < n; i++) {
            char c = name.charAt(i);
            // A backslash takes the next character literally, including another backslash.
            if (c == '\\' && i + 1 < n) {
                sb.append(name.charAt(++i));
            } else if ((c == '/' || c == '@') && realm == null) {
                parts.add(sb.toString());
                sb.setLength(0);
                realm = c == '@' ? "" : null;
            } else {
                sb.append(c);
            }
        }
        if (realm == null) {
            parts.add(sb.toString());
            // Without an @, the default realm is used, which may be null.
            realm = defaultRealm();
        } else {
            realm = sb.toString();
        }
        // "", "/a", "a//b" and "@R" are all rejected. "a@" passes here but fails in the Realm
        // constructor on its empty realm.
        if (n == 0 || parts.contains("")) {
            throw new RealmException(Krb5.ILLEGAL_NAME, String.valueOf(name));
        }
        this.nameType = type;
        this.nameStrings = parts.toArray(new String[0]);
        this.nameRealm = realm == null ? null : new Realm(realm);
    }

    /**
     * Creates a name from its parts.
     *
     * @param realm the realm, or null for none
     */
    public PrincipalName(int type, String[] names, Realm realm) {
        this.nameType = type;
        // The components are copied but not checked, so empty ones pass here unlike in parsing.
        this.nameStrings = names.clone();
        this.nameRealm = realm;
    }

    /**
     * Decodes a PrincipalName.
     *
     * @param realm the realm carried beside it, or null
     * @throws Asn1Exception if the DER is not a PrincipalName
     */
    public PrincipalName(DerValue der, Realm realm) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(der, -1, 2);
        try {
            this.nameType = Asn1Fields.need(f, 0).getInteger();
            DerValue[] names = Asn1Fields.sequenceOf(Asn1Fields.need(f, 1));
            this.nameStrings = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                nameStrings[i] = names[i].getGeneralString();
            }
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
        // The realm is not part of this DER and is taken as given.
        this.nameRealm = realm;
    }

    /* the default_realm of krb5.conf, or null */
    private static String defaultRealm() {
        try {
            // A krb5.conf that cannot be read counts as having no default realm.
            return Config.getInstance().get("libdefaults", "default_realm");
        } catch (KrbException e) {
            return null;
        }
    }

    /**
     * Returns the DER encoding of the name type and the components (not the realm).
     */
    public byte[] asn1Encode() {
        DerOutputStream names = new DerOutputStream();
        for (String s : nameStrings) {
            names.putGeneralString(s);
        }
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 0, nameType);
        Asn1Fields.put(f, 1, Asn1Fields.sequence(names, -1));
        return Asn1Fields.sequence(f, -1);
    }

    /** Returns the name type. */
    public int getNameType() {
        return nameType;
    }

    /** Returns the name components. */
    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /** Returns the realm, or null. */
    public Realm getRealm() {
        return nameRealm;
    }

    /** Returns the realm name, or null. */
    public String getRealmAsString() {
        return nameRealm == null ? null : nameRealm.toString();
    }

    /** Returns the realm name, or null; the same as {@link #getRealmAsString()}. */
    public String getRealmString() {
        return getRealmAsString();
    }

    /** Returns the components in text form, {@code a/b}, without the realm. */
    public String getNameString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameStrings.length; i++) {
            // Escaping makes the text parse back to the same components: the component a/b is
            // written as a\/b.
            sb.append(i == 0 ? "" : "/").append(nameStrings[i].replaceAll("([/@\\\\])", "\\\\$1"));
        }
        return sb.toString();
    }

    /**
     * Returns the default salt of RFC 4120 4: the realm followed by the components.
     */
    public String getSalt() {
        // Example: realm REALM with components user and admin gives REALMuseradmin. Without a
        // realm, the components alone form the salt.
        StringBuilder sb = new StringBuilder(nameRealm == null ? "" : nameRealm.toString());
        for (String s : nameStrings) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns true when the components match, ignoring case, and the realms too where both
     * names have one; the name types do not matter.
     */
    public boolean match(PrincipalName other) {
        // && binds tighter than ||, so the result is false when both realms exist and differ, or
        // when the counts differ. A missing realm on either side matches any realm.
        if (nameRealm != null && other.nameRealm != null
                && !nameRealm.toString().equalsIgnoreCase(other.nameRealm.toString())
                || nameStrings.length != other.nameStrings.length) {
            return false;
        }
        for (int i = 0; i < nameStrings.length; i++) {
            if (!nameStrings[i].equalsIgnoreCase(other.nameStrings[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text form, {@code a/b@REALM}.
     */
    @Override
    public String toString() {
        return nameRealm == null ? getNameString() : getNameString() + "@" + nameRealm;
    }

    /**
     * Returns true for the same components and realm (the name type is a hint only,
     * RFC 4120 6.2).
     */
    @Override
    public boolean equals(Object o) {
        // Unlike match(), the comparison is case-sensitive and a null realm matches only a null
        // realm.
        return o instanceof PrincipalName && Arrays.equals(((PrincipalName) o).nameStrings, nameStrings)
                && Objects.equals(((PrincipalName) o).nameRealm, nameRealm);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals(), so equal names hash alike.
        return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(nameRealm);
    }
}
