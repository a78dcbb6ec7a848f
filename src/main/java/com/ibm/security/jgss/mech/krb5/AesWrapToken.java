/*
 * Builds and reads RFC 1964 Wrap tokens for DES and DES3 keys, with one object per role chosen by
 * wrapType: 1 makes a token from the caller's message, 2 reads a received one, and 3 holds an
 * unwrapped message. wrap pads the message, checksums the header and plaintext, encrypts the
 * sequence number with that checksum, then seals if privacy is asked for. unwrapToken undoes this:
 * it decrypts the sequence number, unseals, verifies the checksum, strips the padding and returns
 * a type 3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The Wrap token of RFC 1964 section 1.2.2 for DES and DES3 keys (seal algorithms 6 DES,
 * 8 DES3-KD, 9 none): the header, SND_SEQ (Krb5SeqCipher), SGN_CKSUM (WrapCrypto), then an
 * 8 byte confounder, the message and 1 to 8 bytes of padding, sealed when privacy is asked for.
 */
class AesWrapToken extends WrapToken
{
    /**
     * For types 1 and 2 the caller's array is kept by reference, not copied, so changing it before
     * wrap or unwrap changes the token.
     */
    private byte[] tokenBytes;
    private int tokenOffset;
    private int tokenLength;
    private byte[] payload;

    protected AesWrapToken(int wrapType, byte[] data, int offset, int length, MessageProp prop, int sequence, boolean initiator, EncryptionKey key, TokenType algs)
        throws GSSException
    {
        super(wrapType, prop, sequence, initiator, key, algs);
        // Written as a subtraction so that a large offset plus length cannot overflow past the
        // check.
        if (data == null || offset < 0 || length < 0 || data.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "No data at offset {0} length {1}", new Integer[] { offset, length });
        }
        this.tokenBytes = data;
        this.tokenOffset = offset;
        this.tokenLength = length;
        if (wrapType == 3)
            this.payload = Arrays.copyOfRange(data, offset, offset + length);
    }

    /**
     * Leaves tokenBytes null, so wrap rejects a token made this way.
     */
    protected AesWrapToken(int wrapType, MessageProp prop, int sequence, boolean initiator, EncryptionKey key, TokenType algs)
        throws GSSException
    {
        super(wrapType, prop, sequence, initiator, key, algs);
    }

    /**
     * Returns the message of an unwrapped token (type 3).
     */
    @Override
    byte[] encode() throws GSSException
    {
        if (this.wrapType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Not an unwrapped token: type {0}", new Integer[] { this.wrapType });
        }
        return this.payload;
    }

    /**
     * Returns the Wrap token of the message, framed as RFC 2743 3.1 says.
     */
    @Override
    byte[] wrap() throws GSSException
    {
        if (this.wrapType != 1 || this.tokenBytes == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Not a token to make: type {0}", new Integer[] { this.wrapType });
        }
        byte[] header = buildHeader();
        // Always 1 to 8 pad bytes, each holding the pad count: a 15 byte message gets 1 (plain is
        // 24 bytes), and a 16 byte one gets 8 (plain is 32 bytes).
        int pad = 8 - this.tokenLength % 8;
        byte[] plain = new byte[8 + this.tokenLength + pad];
        System.arraycopy(Confounder.generate(8), 0, plain, 0, 8);
        System.arraycopy(this.tokenBytes, this.tokenOffset, plain, 8, this.tokenLength);
        Arrays.fill(plain, 8 + this.tokenLength, plain.length, (byte) pad);

        // The checksum covers the header and the padded plaintext before any sealing, and it must
        // exist before the next step, which uses it to encrypt the sequence number.
        byte[] checksum = new WrapCrypto(header, plain, this.key, this.algorithms.getType(), true).getOutput();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header);
        out.writeBytes(new Krb5SeqCipher().encryptSeqNumber(this.sequenceNumber, this.initiator, checksum, this.key));
        out.writeBytes(checksum);
        // Without privacy the seal algorithm is 9 and the plaintext goes out unencrypted, though
        // still checksummed.
        int seal = this.messageProp.getPrivacy() ? this.algorithms.getSealType() : 9;
        out.writeBytes(seal == 9 ? plain : seal(plain, Cipher.ENCRYPT_MODE, seal));
        return wrapToken(out.toByteArray());
    }

    /**
     * Reads the received token: returns a token of type 3 with its message and sequence number.
     */
    @Override
    Krb5Token unwrap() throws GSSException
    {
        if (this.wrapType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Not a received token: type {0}", new Integer[] { this.wrapType });
        }
        // The inner call removes the RFC 2743 framing; the outer one parses and checks the rest.
        return unwrapToken(unwrapToken(this.tokenBytes, this.tokenOffset, this.tokenLength));
    }

    /**
     * Reads a token without its RFC 2743 framing.
     */
    Krb5Token unwrapToken(byte[] token) throws GSSException
    {
        WrapTokenParts parts = null;
        try {
            parts = parseToken(token);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token not read: {0}", new String[] { e.toString() });
        }
        int seq = new Krb5SeqCipher().decryptSeqNumber(parts.getEncryptedSequence(), this.initiator, parts.getChecksum(), this.key);
        int seal = parts.getSealAlgorithm();
        if (seal != 6 && seal != 8 && seal != 9) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, "Not a DES token: seal algorithm {0}", new Integer[] { seal });
        }
        // Unsealing comes before the checksum check because the checksum was taken over the
        // plaintext.
        byte[] plain = seal == 9 ? parts.getSealedData() : seal(parts.getSealedData(), Cipher.DECRYPT_MODE, seal);
        if (!new WrapCrypto(parts.getHeader(), plain, this.key, parts.getSignAlgorithm(), true).process().matches(parts.getChecksum())) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, "The message does not match its checksum");
        }
        // The last byte is the pad count, read as a signed byte. A plain shorter than the
        // confounder plus one pad byte gives 0, and any count outside 1 to 8 fails below. For 24
        // bytes ending in 1, the message is bytes 8 to 22.
        int pad = plain.length < 9 ? 0 : plain[plain.length - 1];
        if (pad < 1 || pad > 8) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Wrong padding {0}", new Integer[] { pad });
        }
        // Reports to the caller's MessageProp whether the token was sealed.
        this.messageProp.setPrivacy(seal != 9);
        return new AesWrapToken(3, plain, 8, plain.length - 8 - pad, new MessageProp(seal != 9), seq, this.initiator, this.key, selectAlgorithms(seal, this.key));
    }

    // DES-CBC with the key XOR F0 (RFC 1964 1.2.2), or DES3-CBC with the key; zero IV
    private byte[] seal(byte[] data, int mode, int seal) throws GSSException
    {
        try {
            if (seal == 8)
                return Des3EType.des3encrypt(data, null, this.key.getBytes(), mode);
            // A copy, so that the XOR with F0 does not alter the context's key bytes.
            byte[] key = this.key.getBytes().clone();
            for (int i = 0; i < key.length; i++)
                key[i] ^= (byte) 0xf0;
            // No padding is added here: wrap already makes plain a multiple of 8 bytes.
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(mode, Krb5Token.makeDesKey(key), new IvParameterSpec(new byte[8]));
            return des.doFinal(data);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Sealing failed: {0}", new String[] { e.toString() });
            // Never reached, since throwGSSException always throws; it satisfies the compiler.
            return null;
        }
    }
}
