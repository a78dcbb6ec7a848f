/*
 * Builds and checks RC4-style GSS wrap tokens for the Kerberos mechanism. The wrap type given at
 * construction decides which method may run: 1 for wrap, 2 for unwrap and 3 for encode. wrap signs
 * a prefix, the header, an 8-byte confounder, the message and a pad byte with a truncated HMAC,
 * encrypts the sequence number under a key tied to that checksum, seals the body, and emits
 * header, sequence, checksum and body in that order. unwrapData reverses this, verifies the
 * checksum and returns a new type-3 token whose encode yields the recovered message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Rc4WrapToken extends WrapToken {

    private static final byte PAD_BYTE = 1;

    private static final int TOKEN_VERSION = 1;

    private static final int CHECKSUM_LENGTH = 8;

    private byte[] tokenBytes;

    private int tokenOffset;

    private int tokenLength;

    private byte[] payload;

    private Debug debug = new Debug();

    private static final byte KEY_XOR_MASK = (byte) 0xf0;

    private static final byte[] prefix;

    private static final String[] strings;

    protected Rc4WrapToken(int wrapType,
                           byte[] tokenData,
                           int offset,
                           int length,
                           MessageProp msgProp,
                           int sequence,
                           boolean iAmInitiator,
                           EncryptionKey sessionKey,
                           TokenType tokenType)
                               throws GSSException {

        super(wrapType, msgProp, sequence, iAmInitiator, sessionKey, tokenType);

        if (tokenData == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[13]);
        }

        // When the data is not the whole array from index 0, the range is copied into a fresh
        // array, so tokenOffset always ends up 0. For example, a 100-byte array with offset 10 and
        // length 50 gives a 50-byte copy. A range that runs past the end of the array fails before
        // any copy is made.
        if ((offset != 0) || ((tokenData.length - offset) != length)) {
            if ((tokenData.length - offset) < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14], new Integer[]{new Integer(tokenData.length), new Integer(offset), new Integer(length)});
            }
            byte[] localBuffer = new byte[length];
            System.arraycopy(tokenData, offset, localBuffer, 0, length);
            tokenData = localBuffer;
            offset = 0;
        }
        tokenBytes = tokenData;
        tokenOffset = offset;
        tokenLength = length;

        // Type 3 holds a message that is already unwrapped. Its bytes are copied into payload,
        // which encode returns.
        if (wrapType == 3)
        {
            payload = new byte[tokenLength];
            System.arraycopy(tokenBytes, tokenOffset, payload, 0, tokenLength);
        }
    }

    /**
     * Leaves the token byte fields unset. The stream subclass uses this constructor and supplies
     * the bytes later, in unwrap.
     */
    protected Rc4WrapToken(int wrapType,
                           MessageProp msgProp,
                           int sequence,
                           boolean iAmInitiator,
                           EncryptionKey sessionKey,
                           TokenType tokenType)
                             throws GSSException {
        super(wrapType, msgProp, sequence, iAmInitiator, sessionKey, tokenType);
    }

    @Override
    byte[] encode() throws GSSException {
        // encode only applies to the type-3 tokens that unwrapData builds. For any other type
        // payload is never assigned, so the call fails here instead of returning it.
        if (wrapType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[]{new Integer(wrapType)});
        }
        return payload;
    }

    @Override
    byte[] wrap() throws GSSException {
        if (wrapType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9], new Integer[]{new Integer(wrapType)});
            return null;
        }

        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, strings[12] + tokenLength + strings[7] + tokenOffset + strings[8]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] header = buildHeader();

            // Because the constructor trims the array, tokenBytes.length equals tokenLength here.
            // With prefix and header together taking 12 bytes and a 5-byte message, the buffer is
            // 12 + 8 + 5 + 1 = 26 bytes.
            byte[] toBeSigned = new byte[prefix.length + header.length + CHECKSUM_LENGTH + tokenBytes.length + 1];
            System.arraycopy(prefix, 0, toBeSigned, 0, prefix.length);
            System.arraycopy(header, 0, toBeSigned, prefix.length, header.length);

            System.arraycopy(Confounder.generate(CHECKSUM_LENGTH), 0, toBeSigned, prefix.length + header.length, CHECKSUM_LENGTH);

            System.arraycopy(tokenBytes, tokenOffset, toBeSigned, prefix.length + header.length + CHECKSUM_LENGTH, tokenLength);
            toBeSigned[toBeSigned.length - 1] = PAD_BYTE;

            // The checksum covers a fresh confounder, so it differs on every call. It also keys
            // the sequence cipher, so it must be computed before the sequence number is encrypted.
            byte[] checkSum = computeChecksum(key, toBeSigned);

            SequenceCipher seqCipher = new SequenceCipher(initiator, checkSum, key);
            byte[] encryptedSeq = seqCipher.encrypt(sequenceNumber);

            byte[] encSealedPayload;
            // Without the 2478 behaviour the plain sequence number is used as key material
            if (!GSSUtil.is2478Behavior()) {
                // Writes the sequence number big-endian into 4 bytes; for example, 258 becomes 00
                // 00 01 02.
                byte[] reversedSeqNumber = new byte[4];
                Krb5Token.writeIntBigEndian(sequenceNumber, reversedSeqNumber);
                encSealedPayload = decryptPayload(key, reversedSeqNumber, toBeSigned, messageProp.getPrivacy());
            } else {
                // Both peers must follow the same 2478 setting, because unwrapData picks the same
                // key material to reverse this step.
                encSealedPayload = decryptPayload(key, encryptedSeq, toBeSigned, messageProp.getPrivacy());
            }

            // The sealed payload should be of the following format
            // 8 bytes of confounder data = CHECKSUM_LENGTH
            // length(tokenBytes) bytes   = tokenBytes.length
            // one byte of PAD_BYTE       = 1

            if (encSealedPayload.length != (CHECKSUM_LENGTH + tokenBytes.length + 1)) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], new Integer[]{new Integer(encSealedPayload.length), new Integer(CHECKSUM_LENGTH + tokenBytes.length + 1)});
            }

            // The token is the header, the encrypted sequence number, the 8-byte checksum and the
            // sealed body, written in that order.
            bos.write(header);
            bos.write(encryptedSeq);
            bos.write(checkSum);
            bos.write(encSealedPayload);

            byte[] token = bos.toByteArray();

            return wrapToken(token);
        }
        catch (GSSException e) {
            throw e;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[10], new String[]{e.toString()});
        }

        return null;
    }

    @Override
    Krb5Token unwrap() throws GSSException {
        // Type 2 marks received token data. The stored bytes go through unwrapToken, and its
        // result enters the same unwrapData path that the stream subclass uses.
        if (wrapType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[15], new Integer[]{new Integer(wrapType)});
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL))
        {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[16] + tokenLength + strings[17] + tokenOffset + strings[18]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
        }

        byte[] token = unwrapToken(tokenBytes, tokenOffset, tokenLength);
        return unwrapData(token);
    }

    /**
     * Decrypts the sequence number with a cipher keyed by the received checksum. It then opens the
     * sealed data for seal algorithm 7, or takes it as is for 9, recomputes the checksum over
     * prefix, header and sealed data, and compares the two. Finally it returns the bytes between
     * the 8-byte confounder and the trailing pad byte inside a type-3 token.
     */
    protected Krb5Token unwrapData(byte[] token) throws GSSException {
        try {
            // Values from the token
            WrapTokenParts tokenParts = parseToken(token);

            SequenceCipher seqCipher = new SequenceCipher(initiator, tokenParts.getChecksum(), key);
            int seqInHeader = seqCipher.decrypt(tokenParts.getEncryptedSequence());

            byte[] encSealedPayload = null;
            byte[] sealedPayload = null;
            boolean privacy = true;

            int sealAlgorithm = tokenParts.getSealAlgorithm();

            // Seal algorithm 7 means the body is sealed with privacy and 9 means it is not. Any
            // other value fails with BAD_QOP.
            if (sealAlgorithm == 7) {
                privacy = true;
                // Without the 2478 behaviour the plain sequence number is used as key material
                if (!GSSUtil.is2478Behavior()) {
                    byte[] reversedSeqNumber = new byte[4];
                    Krb5Token.writeIntBigEndian(seqInHeader, reversedSeqNumber);
                    sealedPayload = encryptPayload(key, reversedSeqNumber, tokenParts.getSealedData());
                } else {
                    sealedPayload = encryptPayload(key, tokenParts.getEncryptedSequence(), tokenParts.getSealedData());
                }
            }
            else if (sealAlgorithm == 9)
            {
                privacy = false;
                sealedPayload = tokenParts.getSealedData();
            }
            else
            {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[6], new Integer[]{new Integer(sealAlgorithm)});
            }

            // The sealed payload should be of the following format
            // 8 bytes of confounder data = CHECKSUM_LENGTH
            // the message body
            // one byte of PAD_BYTE       = 1

            int messageBodyLength = sealedPayload.length - CHECKSUM_LENGTH - 1;
            // For example, a 14-byte sealed part leaves 14 - 8 - 1 = 5 message bytes, copied from
            // index 8. With algorithm 9 no length check runs, so a part shorter than 9 bytes gives
            // a negative size, and the catch below turns that into a FAILURE.
            byte[] messageBody = new byte[messageBodyLength];
            System.arraycopy(sealedPayload, CHECKSUM_LENGTH, messageBody, 0, messageBody.length);

            byte[] header = tokenParts.getHeader();
            // Rebuilds the same buffer that wrap signed, confounder and pad included, so the
            // recomputed checksum matches only if the header and the sealed data are unchanged.
            byte[] dataBeforeCheckSum = new byte[prefix.length + header.length + sealedPayload.length];
            System.arraycopy(prefix, 0, dataBeforeCheckSum, 0, prefix.length);
            System.arraycopy(header, 0, dataBeforeCheckSum, prefix.length, header.length);
            System.arraycopy(sealedPayload, 0, dataBeforeCheckSum, prefix.length + header.length, sealedPayload.length);

            byte[] checkSum = computeChecksum(key, dataBeforeCheckSum);

            // Arrays.equals compares the two 8-byte values byte by byte. Any difference fails with
            // BAD_MIC.
            if (!Arrays.equals(checkSum, tokenParts.getChecksum()))
            {
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[5]);
            }

            // Both the returned token's properties and this token's messageProp get the privacy
            // flag implied by the seal algorithm.
            MessageProp msgProp = new MessageProp(false);
            msgProp.setPrivacy(privacy);
            messageProp.setPrivacy(privacy);
            // Type 3 lets encode hand back messageBody. The decrypted header sequence number is
            // passed to the new token along with it.
            return new Rc4WrapToken(3, messageBody, 0, messageBody.length, msgProp, seqInHeader, this.initiator, key, selectAlgorithms(sealAlgorithm, key));
        }
        catch (GSSException e) {
            throw e;
        }
        catch (Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], new String[]{e.toString()});
        }

        return null;
    }

    /**
     * Strips the leading 12 bytes and, when privacy is off, returns the rest unchanged. Otherwise
     * it runs CryptoUtil.crypt in the true direction under a key derived from the session key and
     * the sequence bytes. wrap's length check passes only when the prefix and header together take
     * exactly those 12 bytes.
     */
    private byte[] decryptPayload(EncryptionKey sessionKey,
                                  byte[] sequenceNumber,
                                  byte[] encSealedPayload,
                                  boolean isPrivacy)
                                      throws Exception {
        // Drop the first 12 bytes (prefix and header)
        byte[] sealedPayload = new byte[encSealedPayload.length - 12];

        try
        {
            System.arraycopy(encSealedPayload, 12, sealedPayload, 0, sealedPayload.length);
            if (!isPrivacy) return sealedPayload;
        }
        catch (Exception e)
        {
            throw e;
        }

        byte[] derivedKey = deriveKey(sessionKey, sequenceNumber);

        byte[] payload = CryptoUtil.crypt(derivedKey, sealedPayload, 0, sealedPayload.length, true);

        return payload;
    }

    /**
     * Runs CryptoUtil.crypt in the false direction, the opposite of decryptPayload, under the same
     * derived key. A body sealed by wrap is therefore restored here when both sides pass the same
     * sequence bytes.
     */
    private byte[] encryptPayload(EncryptionKey sessionKey,
                                  byte[] sequenceNumber,
                                  byte[] payload)
                                      throws Exception {
        byte[] derivedKey = deriveKey(sessionKey, sequenceNumber);

        byte[] encSealedPayload = CryptoUtil.crypt(derivedKey, payload, 0, payload.length, false);

        // At least 9 bytes are needed to hold the 8-byte confounder and the pad byte. Shorter
        // output fails with both sizes in the message.
        if (encSealedPayload.length < 9)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[19], new Integer[]{new Integer(encSealedPayload.length), new Integer(9)});

        return encSealedPayload;
    }

    /**
     * XORs each session-key byte with 0xf0, so key byte 0x3c becomes 0xcc. It keeps the key type
     * and version number, then passes the new key and the sequence bytes to KeyDerivation.
     */
    private byte[] deriveKey(EncryptionKey baseKey,
                             byte[] sequenceNumber)
                                 throws Exception {
        byte plainKeyBytes[] = baseKey.getBytes();
        byte newPlainKeyBytes[] = new byte[plainKeyBytes.length];

        try
        {
            for(int i = 0; i < plainKeyBytes.length; i++)
            {
                newPlainKeyBytes[i] = (byte)((plainKeyBytes[i] ^ KEY_XOR_MASK) & (int)0xff);
            }
        }
        catch(Exception e)
        {
            throw e;
        }

        EncryptionKey reversedKey = new EncryptionKey(newPlainKeyBytes, baseKey.getKeyType(), baseKey.getKeyVersionNumber());

        KeyDerivation derivation = new KeyDerivation(reversedKey, sequenceNumber, 0);
        byte[] derivedKey = derivation.derive();

        return derivedKey;
    }

    /**
     * Hashes the data with the digest named by entry 3. It then computes an HMAC from the session
     * key and CryptoUtil.signingConstant, and a second HMAC from that result and the hash. Only
     * the first 8 bytes are kept, so a 16-byte result is cut to 8, while a result shorter than 8
     * fails.
     */
    private byte[] computeChecksum(EncryptionKey sessionKey, byte[] dataBeforeCheckSum)
                                       throws Exception
    {
        byte[] sigData = MessageDigest.getInstance(strings[3]).digest(dataBeforeCheckSum);
        Mac mac = Mac.getInstance(strings[2]);

        byte[] k1 = CryptoUtil.hmac(mac, sessionKey.getBytes(), CryptoUtil.signingConstant);
        byte[] k2 = CryptoUtil.hmac(mac, k1, sigData);

        if (k2.length > CHECKSUM_LENGTH)
        {
            byte[] newK2 = new byte[CHECKSUM_LENGTH];
            System.arraycopy(k2, 0, newK2, 0, CHECKSUM_LENGTH);
            k2 = newK2;
        }
        else if (k2.length != CHECKSUM_LENGTH)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[]{new Integer(k2.length), new Integer(CHECKSUM_LENGTH)});
        }

        return k2;
    }

    // Strings are stored masked with a five-value XOR cycle
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 75;
                break;
            case 1:
                mask = 14;
                break;
            case 2:
                mask = 119;
                break;
            case 3:
                mask = 35;
                break;
            default:
                mask = 100;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Sets prefix from usage value 13 through CryptoUtil.usageBytes. wrap and unwrapData both sign
     * these same leading bytes, so the two sides agree.
     */
    static
    {
        String temp[] = new String[20];
        temp[13] = decode("");
        temp[14] = decode("");
        temp[15] = decode("");
        temp[9] = decode("");
        temp[0] = decode("");
        temp[11] = decode("");
        temp[10] = decode("");
        temp[12] = decode("");
        temp[19] = decode("");
        temp[16] = decode("");
        temp[17] = decode("");
        temp[18] = decode("");
        temp[5] = decode("");
        temp[6] = decode("");
        temp[3] = decode("");
        temp[7] = decode("");
        temp[8] = decode("");
        temp[1] = decode("");
        temp[2] = decode("");
        temp[4] = decode("");
        strings = temp;
        prefix = CryptoUtil.usageBytes(13);
    }
}
