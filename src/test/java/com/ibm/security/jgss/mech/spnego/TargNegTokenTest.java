/*
 * Checks TargNegToken's DER against the openssl command-line tool in both directions. encode
 * writes bytes that openssl asn1parse must show with the expected tags and values, and openssl's
 * genconf builds a token from a text description that the DerInputStream constructor must decode.
 * Both tests need openssl on the path and work in a JUnit temporary directory.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.ibm.security.util.DerInputStream;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TargNegTokenTest {

    static final String KRB5 = "1.2.840.113554.1.2.2";

    static String openssl(Path dir, String... args) throws Exception {
        // Running in dir makes the relative file names resolve there; stderr is merged so a
        // nonzero exit fails with the tool's own complaint as the message.
        Process p = new ProcessBuilder(args).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void encodesTheRfc4178StructureOpensslReads(@TempDir Path dir) throws Exception {
        byte[] der = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, new Oid(KRB5),
                new byte[] { 1, 2, (byte) 0xa0, (byte) 0xff }, new byte[] { (byte) 0xaa, (byte) 0xbb }).encode();
        Files.write(dir.resolve("targ.der"), der);
        // Runs of spaces are collapsed so the expected fragments don't depend on asn1parse's
        // column alignment; each fragment need only appear somewhere in the output.
        String parsed = openssl(dir, "openssl", "asn1parse", "-inform", "DER", "-in", "targ.der")
                .replaceAll(" +", " ");
        // The outer SEQUENCE holds 32 bytes, the result is ENUMERATED 01 under [0], and the mech,
        // response token and MIC follow under tags 1 to 3 in order.
        String[] expected = { "d=0 hl=2 l= 32 cons: SEQUENCE", "d=1 hl=2 l= 3 cons: cont [ 0 ]",
                "d=2 hl=2 l= 1 prim: ENUMERATED :01", "cons: cont [ 1 ]", "OBJECT :" + KRB5,
                "cons: cont [ 2 ]", "OCTET STRING [HEX DUMP]:0102A0FF", "cons: cont [ 3 ]",
                "OCTET STRING [HEX DUMP]:AABB" };
        for (String line : expected) {
            assertTrue(parsed.contains(line), line + " in\n" + parsed);
        }
    }

    @Test
    void decodesDerFromAnIndependentEncoder(@TempDir Path dir) throws Exception {
        // EXPLICIT:n wraps each field in context tag n; negResult 2 must decode as REJECT, and the
        // hex octet strings must come back byte for byte.
        Files.writeString(dir.resolve("targ.cnf"), "asn1=SEQUENCE:targ\n[targ]\n"
                + "negResult=EXPLICIT:0,ENUMERATED:2\n"
                + "supportedMech=EXPLICIT:1,OID:" + KRB5 + "\n"
                + "responseToken=EXPLICIT:2,FORMAT:HEX,OCTETSTRING:60820102\n"
                + "mechListMIC=EXPLICIT:3,FORMAT:HEX,OCTETSTRING:0badf00d\n");
        openssl(dir, "openssl", "asn1parse", "-genconf", "targ.cnf", "-out", "targ.der", "-noout");
        TargNegToken token = new TargNegToken(new DerInputStream(Files.readAllBytes(dir.resolve("targ.der"))));
        assertEquals(TargNegToken.REJECT, token.getNegResult());
        assertEquals(new Oid(KRB5), token.getSupportedMech());
        assertArrayEquals(new byte[] { 0x60, (byte) 0x82, 1, 2 }, token.getResponseToken());
        assertArrayEquals(new byte[] { 0x0b, (byte) 0xad, (byte) 0xf0, 0x0d }, token.getMechListMIC());

        // a context tag that NegTokenTarg does not define
        byte[] unknown = { 0x30, 0x05, (byte) 0xa4, 0x03, 0x0a, 0x01, 0x00 };
        // 0xa4 is context tag 4, outside the tags 0 to 3 used above, and must be refused.
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(unknown)));
        // a truncated token
        byte[] truncated = { 0x30, 0x05, (byte) 0xa0, 0x03, 0x0a };
        // The outer SEQUENCE claims 5 bytes but only 3 follow.
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(truncated)));
    }
}
