/*
 * Checks the RFC 1964 style tokens that KrbWrapToken and WrapToken build for RC4 keys of etype 23.
 * An RC4 MIC is made with type 1 and read back with type 2 through both the byte and the stream
 * factory, compared with fixed bytes, and altered copies are fed to the reader to match each field
 * check to its GSSException major code. TokenType's algorithm bytes are checked in both
 * directions. For the other key types only the class each factory chooses and its argument checks
 * are tested.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** The GSS tokens of RFC 1964 and RFC 4757. */
class RfcTokensTest {

    static final byte[] MESSAGE = "Hello, RFC 4757".getBytes(StandardCharsets.US_ASCII);

    static EncryptionKey rc4Key(byte[] value) {
        // Makes an etype 23 key from the given bytes; most tests pass random bytes, the
        // fixed-output test fixed ones so the token is reproducible.
        return new EncryptionKey(value, 23, null);
    }

    static byte[] mic(EncryptionKey key, int sequence, boolean initiator) throws GSSException {
        // A MIC token with QOP 0 and no privacy, for the given sequence number and role.
        return KrbWrapToken.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(0, false), sequence, initiator, key).wrap();
    }

    static KrbWrapToken read(byte[] token, EncryptionKey key, boolean initiator) throws GSSException {
        // Parses as the given role with sequence 0; the token's own number is read back through
        // getSequence.
        return (KrbWrapToken) KrbWrapToken.create(2, token, 0, token.length, new MessageProp(0, false), 0, initiator, key).unwrap();
    }

    static int major(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(GSSException.class, call).getMajor();
    }

    @Test
    void rc4MicTokenVerifiesItsMessageAndGivesBackItsSequenceNumber() throws Exception {
        EncryptionKey key = rc4Key(Confounder.generate(16));
        byte[] token = mic(key, 77, true);

        KrbWrapToken got = read(token, key, false);
        // processBytes checks the message against the token's checksum and throws BAD_MIC on a
        // mismatch, as the altered message below shows.
        got.processBytes(MESSAGE, 0, MESSAGE.length);
        assertEquals(77, got.getSequence());

        // The stream factory parses the same bytes and must give the same sequence number 77.
        KrbWrapToken streamed = (KrbWrapToken) KrbWrapToken.createStream(2, new ByteArrayInputStream(token),
                new MessageProp(0, false), 0, false, key).unwrap();
        streamed.processBytes(MESSAGE, 0, MESSAGE.length);
        assertEquals(77, streamed.getSequence());

        byte[] altered = MESSAGE.clone();
        altered[3] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> got.processBytes(altered, 0, altered.length)));
    }

    @Test
    void rc4MicTokenIsTheJdksByteForByte() throws Exception {
        // made by the JDK's own MicToken (sun.security.jgss.krb5) with this key and sequence number
        EncryptionKey key = rc4Key(HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f"));
        // The expected tokens for the two roles differ in only four bytes, so the role changes
        // just that part of an otherwise identical token.
        assertEquals("602306092a864886f71201020201011100ffffffffe12c8a8c366336c79acde50a351c8cf1",
                HexFormat.of().formatHex(mic(key, 0x01020304, true)));
        assertEquals("602306092a864886f71201020201011100ffffffffe12c8a8cc99cc9389acde50a351c8cf1",
                HexFormat.of().formatHex(mic(key, 0x01020304, false)));
    }

    @Test
    void rc4MicTokenReaderChecksIdAlgorithmDirectionAndChecksum() throws Exception {
        EncryptionKey key = rc4Key(Confounder.generate(16));
        byte[] token = mic(key, 5, true);
        // The mechanism token is the last 24 bytes; mech indexes its first byte, and the offsets
        // below count from it.
        int mech = token.length - 24; // the token after its RFC 2743 framing

        // Read by the role that sent it, the token is refused with BAD_MIC.
        assertEquals(GSSException.BAD_MIC, major(() -> read(token, key, true)));      // sent by this side
        byte[] wrongId = token.clone();
        // A changed first byte gives DEFECTIVE_TOKEN, byte mech + 2 set to 0 gives BAD_QOP, and a
        // flipped last checksum byte gives BAD_MIC.
        wrongId[mech] = 2;
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> read(wrongId, key, false)));
        byte[] desSign = token.clone();
        desSign[mech + 2] = 0;
        assertEquals(GSSException.BAD_QOP, major(() -> read(desSign, key, false)));
        byte[] badChecksum = token.clone();
        badChecksum[token.length - 1] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> read(badChecksum, key, false)));
    }

    @Test
    void tokenTypeMapsTheRfcWireValues() {
        // Each row is a pair for the TokenType constructor; wire holds that row's expected sign
        // bytes at 2i and seal bytes at 2i + 1, and both must read back to the row's values.
        int[][] codes = { { 2, 6 }, { 4, 7 }, { 5, 8 }, { 2, 9 } };
        String[] wire = { "0000", "0000", "1100", "1000", "0400", "0200", "0000", "ffff" };
        for (int i = 0; i < codes.length; i++) {
            TokenType type = new TokenType(codes[i][0], codes[i][1]);
            byte[] sign = type.getSignAlgorithmBytes();
            byte[] seal = type.getSealAlgorithmBytes();
            assertEquals(wire[2 * i], HexFormat.of().formatHex(sign));
            assertEquals(wire[2 * i + 1], HexFormat.of().formatHex(seal));
            assertEquals(codes[i][0], TokenType.readType(sign));
            assertEquals(codes[i][1], TokenType.readShortBigEndian(seal));
        }
        // Sign bytes that match no row read as -1.
        assertEquals(-1, TokenType.readType(new byte[] { 1, 0 }));
    }

    // DES, DES3 and RC4 Wrap tokens end at hidden algorithm names (DESIGN section 2): what still
    // works is the choice of token by key and QOP, and the checks of the arguments
    @Test
    void tokensAreChosenByKeyAndQop() throws Exception {
        MessageProp prop = new MessageProp(0, true);
        EncryptionKey des = new EncryptionKey(new byte[8], 3, null);
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, null);
        EncryptionKey rc4 = rc4Key(new byte[16]);
        // KrbWrapToken.create gives DesWrapToken for both the 8-byte etype 3 key and the 24-byte
        // etype 16 key and RC4WrapToken for etype 23, while WrapToken.createFromBytes gives
        // AesWrapToken for the first two and Rc4WrapToken for etype 23.
        assertInstanceOf(DesWrapToken.class, KrbWrapToken.create(1, MESSAGE, 0, 5, prop, 0, true, des));
        assertInstanceOf(DesWrapToken.class, KrbWrapToken.create(1, MESSAGE, 0, 5, prop, 0, true, des3));
        assertInstanceOf(RC4WrapToken.class, KrbWrapToken.create(1, MESSAGE, 0, 5, prop, 0, true, rc4));
        assertInstanceOf(AesWrapToken.class, WrapToken.createFromBytes(1, MESSAGE, 0, 5, prop, 0, true, des));
        assertInstanceOf(AesWrapToken.class, WrapToken.createFromBytes(1, MESSAGE, 0, 5, prop, 0, true, des3));
        assertInstanceOf(Rc4WrapToken.class, WrapToken.createFromBytes(1, MESSAGE, 0, 5, prop, 0, true, rc4));
        assertInstanceOf(RC4StreamWrapToken.class, KrbWrapToken.createStream(2, new ByteArrayInputStream(MESSAGE), prop, 0, true, rc4));

        // With the RC4 key, QOP 3 without privacy and QOP 5 with privacy are both BAD_QOP.
        assertEquals(GSSException.BAD_QOP, major(() -> KrbWrapToken.create(1, MESSAGE, 0, 5, new MessageProp(3, false), 0, true, rc4)));
        assertEquals(GSSException.BAD_QOP, major(() -> WrapToken.createFromBytes(1, MESSAGE, 0, 5, new MessageProp(5, true), 0, true, rc4)));
        // Length 99 runs past the 15-byte MESSAGE, giving FAILURE.
        assertEquals(GSSException.FAILURE, major(() -> KrbWrapToken.create(1, MESSAGE, 0, 99, prop, 0, true, rc4)));
        // Creating with type 2 succeeds, but calling wrap on it gives UNAVAILABLE.
        assertEquals(GSSException.UNAVAILABLE, major(() -> KrbWrapToken.create(2, MESSAGE, 0, 5, prop, 0, true, rc4).wrap()));
    }
}
