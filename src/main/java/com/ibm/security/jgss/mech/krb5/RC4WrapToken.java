package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The MIC token of RFC 4757 section 7.2 (RC4-HMAC keys): the header (TOK_ID 01 01, SGN_ALG 11 00,
 * filler ff ff ff ff), SND_SEQ (SequenceCipher) and SGN_CKSUM (WrapCrypto, sign algorithm 4).
 * Wrap type 1 makes the token over a message, 2 reads a received token into a token of type 3,
 * which checks the message.
 */
class RC4WrapToken extends KrbWrapToken {

    private byte[] tokenData; // type 1: the message; 2: the token; 3: the token read, without framing
    private int offset;
    private int length;

    protected RC4WrapToken(int wrapType, byte[] data, int offset, int length,
            MessageProp msgProp, int sequence, boolean initiator,
            EncryptionKey key, TokenType tokenType) throws GSSException {
        super(wrapType, msgProp, sequence, initiator, key, tokenType);
        // Subtracting keeps the bound from overflowing: offset + length could pass
        // Integer.MAX_VALUE, data.length - offset cannot, and an offset past the end makes it
        // negative, so every length fails.
        if (data == null || offset < 0 || length < 0 || data.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "No data at offset {0} length {1}",
                    new Integer[] { offset, length });
        }
        this.tokenData = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Leaves tokenData null, so wrap refuses a token made this way.
     */
    protected RC4WrapToken(int wrapType, MessageProp msgProp, int sequence,
            boolean initiator, EncryptionKey key, TokenType tokenType) throws GSSException {
        super(wrapType, msgProp, sequence, initiator, key, tokenType);
    }

    /**
     * Returns the MIC token over the message, framed as RFC 2743 3.1 says.
     */
    @Override
    byte[] wrap() throws GSSException {
        if (wrapType != 1 || tokenData == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "Not a token to make: type {0}",
                    new Integer[] { wrapType });
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        // The checksum is computed before SND_SEQ is encrypted, since SequenceCipher derives its
        // key from the checksum.
        byte[] checksum = new WrapCrypto(buildToken(), Arrays.copyOfRange(tokenData, offset, offset + length),
                key, tokenType.getType(), true).getOutput();
        // SND_SEQ goes before SGN_CKSUM, after what writeTo put in out.
        out.writeBytes(new SequenceCipher(initiator, checksum, key).encrypt(sequence));
        out.writeBytes(checksum);
        return wrapToken(out.toByteArray());
    }

    /**
     * Reads the received token: returns a token of type 3 with its sequence number.
     */
    @Override
    Krb5Token unwrap() throws GSSException {
        if (wrapType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Not a received token: type {0}",
                    new Integer[] { wrapType });
        }
        return fromBytes(unwrapToken(tokenData, offset, length));
    }

    protected Krb5Token fromBytes(byte[] in) throws GSSException {
        ParsedToken parsed = null;
        try {
            // A GSSException keeps its own code; any other failure while parsing becomes
            // DEFECTIVE_TOKEN.
            parsed = parseToken(in);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token not read: {0}",
                    new String[] { e.toString() });
        }
        // Only HMAC MD5 (code 4) is accepted; another algorithm gives BAD_QOP before the sequence
        // number is read.
        if (parsed.getSignAlg() != 4) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, "Not an RC4 token: sign algorithm {0}",
                    new Integer[] { parsed.getSignAlg() });
        }
        // Also checks the direction bytes, so a token carrying this side's own direction fails
        // with BAD_MIC.
        int seq = new SequenceCipher(initiator, parsed.getChecksum(), key).decrypt(parsed.getSeqNumber());
        // The type 3 token reports no privacy.
        RC4WrapToken token = new RC4WrapToken(3, new MessageProp(false), seq, initiator, key,
                selectAlgorithm(4, key));
        // Header and checksum are kept for processBytes, which checksums the header with the
        // message and compares.
        token.dataBytes = parsed.getHeader();
        token.checksum = parsed.getChecksum();
        // For type 3, tokenData is the token read, which finishToken returns.
        token.tokenData = in;
        return token;
    }

    /**
     * Checks the message against the token read: BAD_MIC when it does not match.
     */
    @Override
    void processBytes(byte[] inBuf, int offset, int len) throws GSSException {
        if (wrapType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "Not a token read: type {0}",
                    new Integer[] { wrapType });
        }
        // The checksum covers the 8 header bytes, then the message range; matches compares with
        // MessageDigest.isEqual.
        if (!new WrapCrypto(dataBytes, Arrays.copyOfRange(inBuf, offset, offset + len), key,
                tokenType.getType(), true).process().matches(checksum)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, "The message does not match its MIC token");
        }
    }

    /**
     * Returns the token read (type 3).
     */
    @Override
    byte[] finishToken() throws GSSException {
        if (wrapType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "Not a token read: type {0}",
                    new Integer[] { wrapType });
        }
        return tokenData;
    }
}
