/*
 * Round-trips RFC 4121 Wrap and MIC tokens through the mechanism's token classes and checks their
 * bytes against the header layout and checksums the standard fixes. Static helpers build a token
 * as one role with a fresh random key, then parse it as the other role, so each test pairs a
 * sending call with a receiving call on the same EncryptionKey. Wrap tokens are tested across both
 * classes in both directions, and MIC tokens through both the byte and the stream reader. Failures
 * are compared by GSSException major code.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** The RFC 4121 Wrap and MIC tokens. */
class Rfc4121TokensTest {

    static final byte[] MESSAGE = "a message longer than one AES block".getBytes(StandardCharsets.UTF_8);
    static final int SEQ = 0x01020304;

    static EncryptionKey key(int etype) {
        // Etype 17 gets a 16-byte random key and every other etype a 32-byte one, so each run uses
        // a new key and no test can rely on fixed checksum or cipher bytes, only on headers and
        // recomputed values.
        return new EncryptionKey(Confounder.generate(etype == 17 ? 16 : 32), etype, null);
    }

    static byte[] hex(String s) {
        // Spaces only group the hex for reading and are removed before parsing.
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** Wraps MESSAGE as the given role, through WrapToken2 or Krb5WrapToken. */
    static byte[] wrap(boolean wrapToken2, boolean initiator, boolean conf, EncryptionKey key) throws GSSException {
        MessageProp prop = new MessageProp(0, conf);
        // Token type 1 builds an outgoing token from the whole of MESSAGE with sequence number
        // SEQ; the privacy flag of the MessageProp picks a sealed or a plain token.
        return (wrapToken2 ? new WrapToken2(1, MESSAGE, 0, MESSAGE.length, prop, SEQ, initiator, key, null)
                : new Krb5WrapToken(1, MESSAGE, 0, MESSAGE.length, prop, SEQ, initiator, key, null)).wrap();
    }

    /** Unwraps a token as the given role. */
    static Krb5Token3 unwrap(boolean wrapToken2, boolean initiator, EncryptionKey key, byte[] token) throws GSSException {
        MessageProp prop = new MessageProp(0, false);
        // Type 2 parses a received token; sequence number 0 is passed, and the tests read the
        // sender's number back from sequenceNumber.
        return (Krb5Token3) (wrapToken2 ? new WrapToken2(2, token, 0, token.length, prop, 0, initiator, key, null)
                : new Krb5WrapToken(2, token, 0, token.length, prop, 0, initiator, key, null)).unwrap();
    }

    static byte[] mic(boolean initiator, EncryptionKey key) throws GSSException {
        return BaseWrapToken.createFromBytes(1, MESSAGE, 0, MESSAGE.length, new MessageProp(0, false), SEQ, initiator,
                key, initiator ? null : new byte[] { 1 }).wrap();
    }

    static BaseWrapToken parseMic(boolean initiator, EncryptionKey key, byte[] token) throws GSSException {
        return (BaseWrapToken) BaseWrapToken.createFromBytes(2, token, 0, token.length, new MessageProp(0, false), 0,
                initiator, key, null).unwrap();
    }

    static int major(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(GSSException.class, call).getMajor();
    }

    @Test
    void wrapTokensUnwrapToTheMessageAndSequenceNumber() throws Exception {
        for (int etype : new int[] { 17, 18 }) {
            EncryptionKey key = key(etype);
            for (boolean conf : new boolean[] { true, false }) {
                for (boolean initiator : new boolean[] { true, false }) {
                    for (boolean wrapToken2 : new boolean[] { true, false }) {
                        // made by one class, unwrapped by the other, by the peer's role
                        Krb5Token3 got = unwrap(!wrapToken2, !initiator, key, wrap(wrapToken2, initiator, conf, key));
                        String what = etype + " conf " + conf + " initiator " + initiator + " WrapToken2 " + wrapToken2;
                        assertArrayEquals(MESSAGE, got.getPayload(), what);
                        assertEquals(SEQ, got.sequenceNumber, what);
                        assertEquals(conf, got.msgProp.getPrivacy(), what);
                    }
                }
            }
        }
    }

    @Test
    void wrapTokenBytesAreRfc4121s() throws Exception {
        EncryptionKey key = key(17);
        byte[] plain = wrap(true, true, false, key);
        byte[] header = hex("0504 00 ff 000c 0000 00000000 01020304");
        // The first 16 bytes are the header, ending in SEQ big-endian as 01020304; with privacy
        // off the message follows in the clear.
        assertArrayEquals(header, Arrays.copyOf(plain, 16));
        assertArrayEquals(MESSAGE, Arrays.copyOfRange(plain, 16, 16 + MESSAGE.length));
        header[5] = 0; // the checksum covers the header with EC and RRC zero, with the initiator's seal usage
        // Whatever follows the header and the message is the checksum: type 15 under usage 24,
        // computed over the message followed by the header.
        assertArrayEquals(new Checksum(15, concat(MESSAGE, header), key, 24).getBytes(),
                Arrays.copyOfRange(plain, 16 + MESSAGE.length, plain.length));

        byte[] sealed = wrap(false, true, true, key);
        // In the sealed token from Krb5WrapToken byte 5 is zero on the wire and byte 2 is 2; its
        // ciphertext after the header decrypts under usage 24 to the message followed by that same
        // header.
        header[2] = 2;
        assertArrayEquals(header, Arrays.copyOf(sealed, 16));
        byte[] cipher = Arrays.copyOfRange(sealed, 16, sealed.length);
        assertArrayEquals(concat(MESSAGE, header), new EncryptedData(17, null, cipher).decrypt(key, 24));
        // A sealed token sent by the acceptor has 3 in byte 2 instead of 2.
        assertEquals(3, wrap(true, false, true, key)[2], "sent by acceptor, sealed");
    }

    @Test
    void receivedWrapTokensAreRotatedBackByRrc() throws Exception {
        EncryptionKey key = key(18);
        byte[] token = wrap(true, true, false, key);
        byte[] rotated = token.clone();
        // Rotates the body after the 16-byte header right by rrc: body byte i moves to (i + 28)
        // mod n, so byte n - 28 lands at position 0 and the last 28 bytes come first.
        int n = token.length - 16, rrc = 28;
        for (int i = 0; i < n; i++) {
            rotated[16 + (i + rrc) % n] = token[16 + i];
        }
        // Byte 7, the low byte of RRC, records the count so the receiver can rotate the body back
        // before checking it.
        rotated[7] = (byte) rrc;
        // Made by WrapToken2 as initiator, read by Krb5WrapToken as acceptor.
        assertArrayEquals(MESSAGE, unwrap(false, false, key, rotated).getPayload());
    }

    @Test
    void alteredOrMisdirectedWrapTokensFail() throws Exception {
        EncryptionKey key = key(17);
        byte[] plain = wrap(true, true, false, key);
        // Offset 20 is byte 4 of the clear-text message, so flipping one bit breaks the checksum
        // and gives BAD_MIC.
        plain[20] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> unwrap(true, false, key, plain)));
        byte[] sealed = wrap(true, true, true, key);
        // In a sealed token the same offset lies inside the ciphertext; the failed decryption is
        // reported as FAILURE, not BAD_MIC.
        sealed[20] ^= 1;
        assertEquals(GSSException.FAILURE, major(() -> unwrap(true, false, key, sealed)));
        byte[] fromInitiator = wrap(false, true, true, key);
        // A token read by the role that sent it is DEFECTIVE_TOKEN, and so is a MIC token handed
        // to the wrap reader.
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> unwrap(false, true, key, fromInitiator)));
        assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> unwrap(false, false, key, mic(true, key))));
    }

    @Test
    void micTokensVerifyTheMessage() throws Exception {
        for (int etype : new int[] { 17, 18 }) {
            EncryptionKey key = key(etype);
            for (boolean initiator : new boolean[] { true, false }) {
                byte[] token = mic(initiator, key);
                BaseWrapToken got = parseMic(!initiator, key, token);
                // process throws BAD_MIC when the message does not match the token's checksum, so
                // returning normally is the pass.
                got.process(MESSAGE, 0, MESSAGE.length);
                assertEquals(SEQ, got.getSeqNumber());
                // the stream form reads the same unframed token
                ((BaseWrapToken) BaseWrapToken.createFromStream(2, new ByteArrayInputStream(token),
                        new MessageProp(0, false), 0, !initiator, key, null).unwrap()).process(MESSAGE, 0, MESSAGE.length);
            }
        }
    }

    @Test
    void micTokenBytesAreRfc4121s() throws Exception {
        EncryptionKey key = key(18);
        byte[] token = mic(true, key);
        // The 16-byte MIC header ends in SEQ; the checksum after it is type 16 under usage 25,
        // over the message followed by the header.
        byte[] header = hex("0404 00 ffffffffff 00000000 01020304");
        assertArrayEquals(header, Arrays.copyOf(token, 16));
        assertArrayEquals(new Checksum(16, concat(MESSAGE, header), key, 25).getBytes(), Arrays.copyOfRange(token, 16, token.length));
    }

    @Test
    void alteredOrMisdirectedMicTokensGiveBadMic() throws Exception {
        EncryptionKey key = key(17);
        byte[] token = mic(true, key);
        byte[] altered = MESSAGE.clone();
        altered[0] ^= 1;
        // A changed message fails, and so does the right message when the reader takes the
        // sender's role.
        assertEquals(GSSException.BAD_MIC, major(() -> parseMic(false, key, token).process(altered, 0, altered.length)));
        assertEquals(GSSException.BAD_MIC, major(() -> parseMic(true, key, token).process(MESSAGE, 0, MESSAGE.length)));
    }

    @Test
    void verifyingAMicTracesNoKey() throws Exception {
        EncryptionKey key = key(17);
        BaseWrapToken got = parseMic(false, key, mic(true, key));
        // stdout is captured so the unmarshal trace can be searched; the finally block switches
        // the category off and restores stdout even if process throws, so later tests print
        // normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            Krb5Token.debug.set(Debug.OPTS_CAT_UNMARSHAL);
            got.process(MESSAGE, 0, MESSAGE.length);
        } finally {
            Krb5Token.debug.unset(Debug.OPTS_CAT_UNMARSHAL);
            System.setOut(out);
        }
        // The key's hex dump must not appear, while the first 20 characters of the message's dump
        // must, which shows the trace did run.
        String keyDump = new HexDumpEncoder().encodeBuffer(key.getBytes()).trim();
        assertTrue(printed.toString().contains(new HexDumpEncoder().encodeBuffer(MESSAGE).substring(0, 20)), printed.toString());
        assertFalse(printed.toString().contains(keyDump), printed.toString());
    }
}
