package com.ibm.security.krb5.internal;

import java.io.IOException;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * The error message of a KDC or a server (KRB-ERROR of RFC 4120 5.9.1, [APPLICATION 30]).
 * The client and service realms travel in the names' realms.
 */
public class KRBError {

    /** The client's time, or null. */
    public final KerberosTime ctime;
    /** The microseconds of the client's time, or null. */
    public final Integer cusec;
    /** The server's time. */
    public final KerberosTime stime;
    /** The microseconds of the server's time. */
    public final int susec;
    /** The error code. */
    public final int errorCode;
    /** The client, with crealm as its realm, or null. */
    public final PrincipalName cname;
    /** The service, with realm as its realm. */
    public final PrincipalName sname;
    /** The error text, or null. */
    public final String eText;
    /** The error data, or null. */
    public final byte[] eData;

    /**
     * Creates an error.
     *
     * @param ctime the client's time, or null
     * @param cusec its microseconds, or null
     * @param cname the client with its realm, or null
     * @param sname the service with its realm
     * @param eText the error text, or null
     * @param eData the error data, or null
     */
    public KRBError(KerberosTime ctime, Integer cusec, KerberosTime stime, int susec, int errorCode,
            PrincipalName cname, PrincipalName sname, String eText, byte[] eData) {
        this.ctime = ctime;
        this.cusec = cusec;
        this.stime = stime;
        this.susec = susec;
        this.errorCode = errorCode;
        this.cname = cname;
        this.sname = sname;
        this.eText = eText;
        this.eData = eData;
    }

    /**
     * Decodes a KRB-ERROR.
     *
     * @throws Asn1Exception if the bytes are not a KRB-ERROR
     */
    public KRBError(byte[] encoding) throws Asn1Exception {
        this(Asn1Fields.value(encoding));
    }

    /**
     * Decodes a KRB-ERROR.
     *
     * @throws Asn1Exception if the DER is not a KRB-ERROR (code 39 for a pvno other than 5,
     *         40 for a msg-type other than 30)
     */
    public KRBError(DerValue der) throws Asn1Exception {
        // The fields of the [APPLICATION 30] SEQUENCE sit at the index of their context tag, 0 to
        // 12; an absent optional field is null, so ctime is f[2] and e-data is f[12].
        DerValue[] f = Asn1Fields.read(der, 30, 13);
        // pvno and msg-type are checked before any other field is read, so a message of another
        // kind fails with code 39 or 40 rather than with a field error.
        Asn1Fields.checkHeader(f, 0, 30);
        try {
            this.ctime = f[2] == null ? null : new KerberosTime(f[2]);
            this.cusec = f[3] == null ? null : f[3].getInteger();
            this.stime = new KerberosTime(Asn1Fields.need(f, 4));
            this.susec = Asn1Fields.need(f, 5).getInteger();
            this.errorCode = Asn1Fields.need(f, 6).getInteger();
            // A crealm with no cname is dropped; a cname with no crealm gets a null realm, and
            // asn1Encode then writes neither field 7 nor a realm for it.
            this.cname = f[8] == null ? null
                    : new PrincipalName(f[8], f[7] == null ? null : new Realm(f[7]));
            // The service realm and name are both required, unlike the client's.
            this.sname = new PrincipalName(Asn1Fields.need(f, 10), new Realm(Asn1Fields.need(f, 9)));
            this.eText = f[11] == null ? null : f[11].getGeneralString();
            this.eData = f[12] == null ? null : f[12].getOctetString();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Returns the pre-authentication data of the e-data, when it is a METHOD-DATA
     * (SEQUENCE OF PA-DATA), as with the error 25 (pre-authentication required).
     *
     * @return the list, or null when there is no e-data or it is not a METHOD-DATA
     */
    public PAData[] getPA() {
        if (eData == null) {
            return null;
        }
        try {
            return PAData.sequence(Asn1Fields.value(eData));
        } catch (Asn1Exception e) {
            // Any e-data that does not parse as METHOD-DATA gives null, so callers test for null
            // instead of catching.
            return null;
        }
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        // The calls run in ascending tag order because a DER SEQUENCE keeps its fields in that
        // order; pvno 5 and msg-type 30 are always written.
        Asn1Fields.putInteger(f, 0, 5);
        Asn1Fields.putInteger(f, 1, 30);
        if (ctime != null) {
            Asn1Fields.put(f, 2, ctime.asn1Encode());
        }
        if (cusec != null) {
            Asn1Fields.putInteger(f, 3, cusec);
        }
        Asn1Fields.put(f, 4, stime.asn1Encode());
        Asn1Fields.putInteger(f, 5, susec);
        Asn1Fields.putInteger(f, 6, errorCode);
        // crealm goes out only together with cname, matching how the decoder pairs them.
        if (cname != null && cname.getRealm() != null) {
            Asn1Fields.put(f, 7, cname.getRealm().asn1Encode());
        }
        if (cname != null) {
            Asn1Fields.put(f, 8, cname.asn1Encode());
        }
        // sname must carry a realm, since realm [9] is required and its encoding is taken from
        // sname.
        Asn1Fields.put(f, 9, sname.getRealm().asn1Encode());
        Asn1Fields.put(f, 10, sname.asn1Encode());
        if (eText != null) {
            Asn1Fields.putString(f, 11, eText);
        }
        if (eData != null) {
            Asn1Fields.putOctets(f, 12, eData);
        }
        return Asn1Fields.sequence(f, 30);
    }
}
