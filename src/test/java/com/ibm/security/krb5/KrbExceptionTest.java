/*
 * Checks KrbException and Asn1Exception messages and codes, and round-trips a KRB-ERROR through
 * asn1Encode and its DER constructor. The error helper fixes every field but the code and the
 * e-data, so decoded fields can be compared with known values. The e-data is built as a sequence
 * of PA-DATA so getPA and PAData's salt and etype lookups can be checked, and malformed or foreign
 * DER must fail with the matching ASN.1 code.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HexFormat;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import org.junit.jupiter.api.Test;

class KrbExceptionTest {

    /* ETYPE-INFO2: { etype 18, salt "EX.COMalice", s2kparams 00001000 }, { etype 23 } */
    static final byte[] ETYPE_INFO2 = HexFormat.of().parseHex("3025301ca003020112a10d1b0b"
            + "45582e434f4d616c696365a206040400001000" + "3005a003020117");

    static KRBError error(int code, byte[] eData) throws Exception {
        // Two KerberosTime values one second apart, cusec 123 and susec 456789; the round-trip
        // test reads these back.
        return new KRBError(new KerberosTime(1700000000000L), 123, new KerberosTime(1700000001000L),
                456789, code, new PrincipalName("alice@EX.COM"), new PrincipalName("krbtgt/EX.COM@EX.COM"),
                "need preauth", eData);
    }

    @Test
    void messagesAndCodes() throws Exception {
        KrbException e = new KrbException(6);
        assertEquals("Client not found in Kerberos database", e.getMessage());
        assertEquals(6, e.returnCode());
        assertEquals("Pre-authentication information was invalid", new KrbException(24).getMessage());
        assertEquals("ASN.1 parse error", new Asn1Exception(Krb5.ASN1_PARSE_ERROR).getMessage());

        KRBError error = error(24, null);
        // The KRBError passed in is kept as the same object, and the message still comes from the
        // code.
        KrbException withError = new KrbException(24, error);
        assertSame(error, withError.getError());
        assertEquals(24, withError.returnCode());
        assertEquals("Pre-authentication information was invalid", withError.getMessage());
    }

    @Test
    void krbErrorRoundTripWithEtypeInfo2() throws Exception {
        DerOutputStream pas = new DerOutputStream();
        pas.writeBytes(new PAData(2, new byte[0]).asn1Encode());
        pas.writeBytes(new PAData(19, ETYPE_INFO2).asn1Encode());
        DerOutputStream methodData = new DerOutputStream();
        // Wraps the two encoded PA-DATA in one SEQUENCE: an empty type 2 entry, then the
        // ETYPE-INFO2 bytes as type 19.
        methodData.write(DerValue.tag_Sequence, pas);

        byte[] der = error(25, methodData.toByteArray()).asn1Encode();
        KRBError back = new KRBError(der);
        assertEquals(25, back.errorCode);
        assertEquals("need preauth", back.eText);
        assertEquals(new PrincipalName("alice@EX.COM"), back.cname);
        assertEquals("krbtgt/EX.COM@EX.COM", back.sname.toString());
        assertEquals(1700000001000L, back.stime.getTime());
        assertEquals(456789, back.susec);
        assertEquals(123, back.cusec);

        PAData[] pa = back.getPA();
        assertEquals(2, pa.length);
        // Lookup by etype: 18 finds its salt and params, 23 finds an entry with no salt, and 17,
        // which is not listed, gives null.
        PAData.SaltAndParams sp = PAData.getSaltAndParams(18, pa);
        assertEquals("EX.COMalice", sp.salt);
        assertArrayEquals(new byte[] { 0, 0, 0x10, 0 }, sp.params);
        assertNull(PAData.getSaltAndParams(23, pa).salt);
        assertNull(PAData.getSaltAndParams(17, pa));
        // Given the PA-DATA, the preferred etype is 18 rather than the passed 17; given null, the
        // passed 17 comes back.
        assertEquals(18, PAData.getPreferredEType(pa, 17));
        assertEquals(17, PAData.getPreferredEType(null, 17));
        // E-data that is not a PA-DATA sequence makes getPA return null rather than throw.
        assertNull(error(6, new byte[] { 1, 2 }).getPA());
    }

    @Test
    void badKrbErrorGivesAsn1Exception() throws Exception {
        byte[] der = error(6, null).asn1Encode();
        Asn1Exception e = assertThrows(Asn1Exception.class,
                () -> new KRBError(Arrays.copyOf(der, der.length - 3)));
        assertEquals(Krb5.ASN1_PARSE_ERROR, e.returnCode());

        byte[] ticket = new Ticket(new PrincipalName("host/h@EX.COM"),
                new EncryptedData(18, 1, new byte[] { 9 })).asn1Encode();
        // A well-formed Ticket has a different outer tag, so it fails with ASN1_BAD_ID rather than
        // a parse error.
        assertEquals(Krb5.ASN1_BAD_ID, assertThrows(Asn1Exception.class, () -> new KRBError(ticket)).returnCode());
    }
}
