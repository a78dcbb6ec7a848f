/*
 * Builds and opens Kerberos wrap tokens for GSS-API messages, with each object playing one of
 * three roles chosen by its token type. Type 1 produces a token through wrap. Type 2 parses and
 * checks a received token through unwrap. Type 3 holds the recovered plaintext that getPayload
 * returns. Wrapping puts a 16-byte block of header plus sequence number in front of either the
 * message and a keyed checksum, or the encryption of the message with that block appended.
 * Unwrapping verifies or decrypts, strips the trailer and returns the plaintext inside a new
 * type-3 instance.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken extends Krb5Token3 {
    private Debug debug = new Debug();
    /**
     * Message bytes for wrap, or the received token for unwrap; after the first constructor,
     * offset is always 0 and length equals the array length whenever this array was copied.
     */
    private byte[] token;
    private int offset;
    private int length;
    /**
     * Set only for type 3, as a private copy of the message bytes, so later changes to the
     * caller's array do not affect it.
     */
    private byte[] payload;
    /**
     * Decides between the encrypted and checksummed layouts; unwrapToken overwrites it from the
     * parsed token.
     */
    private boolean privacy = false;
    /**
     * Message table filled once by the static initializer; the code looks up indices 0 to 35.
     */
    private static final String[] strings;

    Krb5WrapToken(int tType, byte[] pktData, int off, int len, MessageProp msgProp, int sqNumber, boolean initiator, EncryptionKey subkey, byte[] origToken) throws GSSException {
        super(tType, origToken, msgProp, sqNumber, initiator, subkey);
        if (pktData == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[20]);
        }
        // Any slice that is not the whole array gets copied. For example, length 50, off 10, len
        // 30 copies 30 bytes and resets offset to 0. Length 50, off 0, len 50 shares the caller's
        // array without copying.
        if (off != 0 || pktData.length - off != len) {
            // Rejects a slice that runs past the end. This also catches off 0 with len greater
            // than the array length, because that case enters this branch.
            if (pktData.length - off < len) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[19], new Integer[]{new Integer(pktData.length), new Integer(off), new Integer(len)});
            }
            byte[] temp = new byte[len];
            System.arraycopy(pktData, off, temp, 0, len);
            this.token = temp;
            this.length = len;
            this.offset = 0;
        } else {
            this.token = pktData;
            this.offset = off;
            this.length = len;
        }
        if (tType == 3) {
            this.payload = new byte[this.length];
            System.arraycopy(this.token, this.offset, this.payload, 0, this.length);
        }
        // When the received header is given, its first byte overrides the caller's privacy
        // setting. The bit tested is the superclass mask twoBytes[0]. Without a header, msgProp's
        // existing value is kept.
        if (origToken != null) {
            this.headerBytes = origToken;
            if ((this.headerBytes[0] & Krb5WrapToken.twoBytes[0]) == Krb5WrapToken.twoBytes[0]) {
                msgProp.setPrivacy(true);
            } else {
                msgProp.setPrivacy(false);
            }
        }
        this.privacy = msgProp.getPrivacy();
    }

    /**
     * Sets up only the header and privacy state, leaving token, offset, length and payload unset
     * for a subclass or a later call to fill.
     */
    protected Krb5WrapToken(int tType, byte[] origToken, MessageProp msgProp, int sqNumber, boolean initiator, EncryptionKey subkey) throws GSSException {
        super(tType, origToken, msgProp, sqNumber, initiator, subkey);
        if (origToken != null) {
            this.headerBytes = origToken;
            if ((this.headerBytes[0] & Krb5WrapToken.twoBytes[0]) == Krb5WrapToken.twoBytes[0]) {
                msgProp.setPrivacy(true);
            } else {
                msgProp.setPrivacy(false);
            }
        }
        this.privacy = msgProp.getPrivacy();
    }

    @Override // com.ibm.security.jgss.mech.krb5.Krb5Token3
    byte[] getPayload() throws GSSException {
        // Only type-3 objects, which unwrapToken creates, carry a payload.
        if (this.tokenType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[21], new Integer[]{new Integer(this.tokenType)});
            return null;
        }
        return this.payload;
    }

    @Override // com.ibm.security.jgss.mech.krb5.Krb5Token3
    byte[] wrap() throws GSSException {
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[27], new Integer[]{new Integer(this.tokenType)});
        }
        try {
            if (this.debug.on(Debug.OPTS_CAT_MARSHAL)) {
                this.debug.out(Debug.OPTS_CAT_MARSHAL, strings[34] + this.length + strings[29] + this.offset + strings[25]);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, this.token);
            }
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // The header and the 4-byte-or-larger sequence number must fit together in 16 bytes;
            // otherwise the arraycopy into checkSumData throws, and the generic catch turns that
            // into a FAILURE.
            byte[] header = buildHeader();
            byte[] seqNumber = new SequenceNumber().toBytes(this.sequenceNumber);
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[32]);
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, seqNumber);
            byte[] checkSumData = new byte[16];
            System.arraycopy(header, 0, checkSumData, 0, header.length);
            System.arraycopy(seqNumber, 0, checkSumData, header.length, seqNumber.length);
            byte[] content = null;
            byte[] checksum = null;
            // The sender uses 24 when it is the initiator and 22 when it is the acceptor.
            // unwrapToken picks the opposite value, so the receiver verifies with the sender's
            // usage.
            int keyUsage = this.initiator ? 24 : 22;
            if (!this.privacy) {
                if (this.debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    this.debug.out(Debug.OPTS_CAT_MARSHAL, strings[30]);
                }
                // The checksum covers the 16-byte block as it is before bytes 4 and 5 are
                // rewritten below.
                checksum = computeChecksum(checkSumData, this.token, this.offset, this.length, keyUsage, this.key);
                // Stores the checksum length big-endian in bytes 4 and 5. A 12-byte checksum gives
                // 0x00 then 0x0C.
                checkSumData[4] = (byte) (checksum.length >>> 8);
                checkSumData[5] = (byte) checksum.length;
            } else {
                if (this.debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    this.debug.out(Debug.OPTS_CAT_MARSHAL, strings[22]);
                }
                // Plaintext followed by a copy of the 16-byte block. A 100-byte message is
                // encrypted as 116 bytes, and unwrapToken drops the last 16 bytes after
                // decrypting.
                byte[] tobeEncrypted = new byte[this.length + checkSumData.length];
                System.arraycopy(this.token, this.offset, tobeEncrypted, 0, this.length);
                System.arraycopy(checkSumData, 0, tobeEncrypted, this.length, checkSumData.length);
                content = new EncryptedData(this.key, tobeEncrypted, null, keyUsage).getBytes();
            }
            bs.write(checkSumData);
            if (content == null) {
                // Writing the whole array is correct because the constructor normalized offset to
                // 0 and length to the array size.
                bs.write(this.token);
                bs.write(checksum);
            } else {
                bs.write(content);
            }
            if (this.debug.on(Debug.OPTS_CAT_MARSHAL)) {
                this.debug.out(Debug.OPTS_CAT_MARSHAL, strings[23]);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, checkSumData);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, strings[28]);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, strings[26]);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, content == null ? this.token : content);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, strings[31]);
                this.debug.out(Debug.OPTS_CAT_MARSHAL, strings[35] + keyUsage);
            }
            return bs.toByteArray();
        } catch (GSSException ge) {
            throw ge;
        } catch (KrbException ke) {
            // Kerberos failures pass their return code through as the minor status.
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), strings[33], new String[]{ke.toString()});
            return null;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[24], new String[]{e.toString()});
            return null;
        }
    }

    @Override // com.ibm.security.jgss.mech.krb5.Krb5Token3
    Krb5Token unwrap() throws GSSException {
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[18], new Integer[]{new Integer(this.tokenType)});
        }
        if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[17]);
            this.debug.out(Debug.OPTS_CAT_UNMARSHAL, this.token);
        }
        // The whole stored token is parsed; the first constructor already trimmed it to the given
        // slice.
        return unwrapToken(this.token);
    }

    protected Krb5Token unwrapToken(byte[] pktData) throws GSSException {
        try {
            ParsedToken2 pToken = parseToken(pktData);
            if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[10]);
            }
            byte[] plainData = null;
            byte[] checksum = null;
            byte[] flags = pToken.getFlags();
            byte[] withChecksum = pToken.getData();
            int keyUsage = this.initiator ? 22 : 24;
            // The received token's own flag decides the layout, not the value set at construction.
            this.privacy = pToken.isPrivacy();
            if (!this.privacy) {
                if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[14]);
                }
                // The last 12 bytes are the checksum. A 40-byte body gives 28 plaintext bytes and
                // 12 checksum bytes. A body shorter than 12 makes the array size negative, and the
                // generic catch reports that as FAILURE.
                checksum = new byte[12];
                plainData = new byte[withChecksum.length - checksum.length];
                System.arraycopy(withChecksum, 0, plainData, 0, plainData.length);
                System.arraycopy(withChecksum, plainData.length, checksum, 0, checksum.length);
                // Recomputes over the parsed header and the extracted plaintext, using the key
                // usage the peer used to wrap.
                byte[] computedCheckSum = computeChecksum(pToken.getHeader(), plainData, 0, plainData.length, keyUsage, this.key);
                if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[9] + Thread.currentThread().getName() + strings[8]);
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[12]);
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, pToken.getHeader());
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[2]);
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, plainData);
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[1]);
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, computedCheckSum);
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[16] + this.offset + strings[15] + this.length);
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[5]);
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[6] + keyUsage);
                }
                // The length declared in the token must match the computed checksum size before
                // the bytes are compared.
                if (pToken.getLength() != computedCheckSum.length) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[7]);
                }
                if (!Arrays.equals(computedCheckSum, checksum)) {
                    if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                        this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[0]);
                        this.debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
                        this.debug.out(Debug.OPTS_CAT_UNMARSHAL, computedCheckSum);
                    }
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[3]);
                }
            } else {
                if (this.debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[13]);
                }
                Decryptor eData = new Decryptor();
                eData.decrypt(withChecksum, this.key.getBytes(), null, keyUsage);
                byte[] decryptedData = eData.decryptedData(null);
                // Removes the 16-byte block that wrap appended before encrypting.
                plainData = new byte[decryptedData.length - 16];
                System.arraycopy(decryptedData, 0, plainData, 0, plainData.length);
            }
            if (this.debug.on()) {
                this.debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[4]);
            }
            // The peer's sequence number is carried into the result for the caller's ordering
            // checks.
            int remoteSeqNumber = new SequenceNumber().fromBytes(pToken.getSequenceNumber());
            MessageProp msgProp = new MessageProp(this.privacy);
            // Passing the flags as the original token makes the new instance re-derive privacy
            // from their first byte.
            return new Krb5WrapToken(3, plainData, 0, plainData.length, msgProp, remoteSeqNumber, this.initiator, this.key, flags);
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], new String[]{e.toString()});
            return null;
        }
    }

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Sized to hold all 36 table entries, matching the number of encoded strings.
        String[] tmp = new String[36];
        // each entry is stored XOR-masked with a repeating five-value key
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    default:
                        mask = 73;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interned so that equal messages share one String instance.
            tmp[index] = new String(chars).intern();
        }
        strings = tmp;
    }
}
