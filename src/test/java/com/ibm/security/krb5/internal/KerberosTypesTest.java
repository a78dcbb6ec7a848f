/*
 * Round-trips core Kerberos ASN.1 types through DER and checks how they read and compare.
 * Principal names cover parsing, salt, case-blind matching, escaping and the default realm from
 * krb5.conf. KerberosTime covers its microsecond part and the precision its encoding keeps.
 * EncryptedData is checked alone and inside a Ticket.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KerberosTypesTest {

    @Test
    void principalName(@TempDir Path dir) throws Exception {
        PrincipalName p = new PrincipalName("host/h.example.com@EX.COM");
        assertArrayEquals(new String[] { "host", "h.example.com" }, p.getNameStrings());
        assertEquals("EX.COM", p.getRealmString());
        // The salt is the realm followed by each name component, with no separator: "EX.COM" +
        // "host" + "h.example.com".
        assertEquals("EX.COMhosth.example.com", p.getSalt());
        assertEquals(p, new PrincipalName(new DerValue(p.asn1Encode()), p.getRealm()));
        // Matching ignores letter case in the service component, the host and the realm.
        assertTrue(p.match(new PrincipalName("HOST/H.example.com@ex.com")));
        // An escaped slash stays inside a single component and prints back with its backslash.
        assertEquals("a\\/b@X", new PrincipalName("a\\/b@X").toString());
        // Two slashes in a row leave an empty component, which the parser refuses.
        assertThrows(RealmException.class, () -> new PrincipalName("a//b@X"));

        Path conf = dir.resolve("krb5.conf");
        // default_realm also appears under [realms], but only the [libdefaults] value counts, as
        // the DEF.ORG result below shows.
        Files.writeString(conf, "[realms]\n default_realm = NO\n[libdefaults]\n default_realm = DEF.ORG\n");
        // The previous value is kept so the finally block can restore it for other tests, such as
        // those using the test KDC's config.
        String old = System.setProperty("java.security.krb5.conf", conf.toString());
        try {
            assertEquals("alice@DEF.ORG", new PrincipalName("alice").toString());
            System.setProperty("java.security.krb5.conf", dir.resolve("none").toString());
            // With a config path that does not exist, a name with no realm gets a null realm
            // instead of an exception.
            assertNull(new PrincipalName("alice").getRealm());
        } finally {
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", old);
            }
        }
    }

    @Test
    void kerberosTime() throws Exception {
        KerberosTime t = new KerberosTime(1700000000123L, 456);
        // The result is 123 ms of the 1700000000123 ms value times 1000, plus 456 µs, which is
        // 123456.
        assertEquals(123456, t.getMicroSeconds());
        byte[] der = t.asn1Encode();
        assertEquals("180f32303233313131343232313332305a", HexFormat.of().formatHex(der));
        KerberosTime back = new KerberosTime(new DerValue(der));
        // The DER form keeps only whole seconds, so the decoded time loses its 123 ms and sorts
        // before t.
        assertEquals(1700000000000L, back.getTime());
        assertTrue(back.compareTo(t) < 0);
        assertTrue(KerberosTime.now().compareTo(t) > 0);
    }

    @Test
    void encryptedDataAndTicket() throws Exception {
        EncryptedData e = new EncryptedData(new DerValue(new EncryptedData(18, 3, new byte[] { 1, 2 }).asn1Encode()));
        assertEquals(18, e.getEType());
        assertEquals(3, e.getKeyVersionNumber());
        assertArrayEquals(new byte[] { 1, 2 }, e.getBytes());
        // A null key version number is left out of the encoding and comes back as null, even with
        // empty cipher bytes.
        assertNull(new EncryptedData(new DerValue(new EncryptedData(17, null, new byte[0]).asn1Encode()))
                .getKeyVersionNumber());

        PrincipalName sname = new PrincipalName("krbtgt/EX.COM@EX.COM");
        byte[] der = new Ticket(sname, e).asn1Encode();
        // A Ticket is wrapped in the constructed APPLICATION 1 tag.
        assertEquals(0x61, der[0] & 0xff);
        Ticket back = new Ticket(der);
        assertEquals(sname, back.sname);
        // The realm travels inside sname, not as a separate field.
        assertEquals("EX.COM", back.sname.getRealmAsString());
        assertArrayEquals(e.asn1Encode(), back.encPart.asn1Encode());
        // The outer tag is valid, but its SEQUENCE holds a single zero byte instead of the ticket
        // fields.
        assertThrows(Asn1Exception.class, () -> new Ticket(new byte[] { 0x61, 0x03, 0x30, 0x01, 0x00 }));
    }
}
