/*
 * Builds and checks a per-message token protected by a keyed checksum, in one of three roles
 * chosen by tokenType. Type 1 is the sending side: wrap emits a 16-byte header (header fields,
 * then the sequence number) followed by a checksum over that header and the payload. Type 2 holds
 * received bytes, and unwrap parses them with decryptToken into a new type-3 token that carries
 * the parsed checksum, header and flags. A type-3 token verifies: process recomputes the checksum
 * over a message and compares it with the received one, and getChecksum returns the stored payload
 * copy. Each of these methods rejects any other type with a GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Aes128WrapToken extends BaseWrapToken {

    /**
     * Payload buffer with its offset and length. initPayload keeps the caller's array only when it
     * spans the whole array; otherwise it substitutes a trimmed copy and resets the offset to 0.
     */
    private byte[] data;
    private int offset;
    private int length;

    /**
     * Extra copy of the payload, made only for type-3 tokens and returned by getChecksum.
     */
    private byte[] dataCopy;

    private static final String[] messages;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // message strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    protected Aes128WrapToken(int tokType, byte[] msg, int offset, int len, MessageProp msgProp, int seqNumber,
            boolean clientCtx, EncryptionKey key, byte[] flags) throws GSSException {
        super(tokType, msgProp, seqNumber, clientCtx, key, flags);
        initPayload(msg, offset, len, flags);
    }

    /**
     * Leaves data unset. The stream subclass uses it and supplies its bytes later through
     * decryptToken.
     */
    protected Aes128WrapToken(int tokType, MessageProp msgProp, int seqNumber, boolean clientCtx, EncryptionKey key,
            byte[] flags) throws GSSException {
        super(tokType, msgProp, seqNumber, clientCtx, key, flags);
    }

    /**
     * Called only from decryptToken, to build the type-3 token from the parsed signature, header
     * and flags.
     */
    private Aes128WrapToken(int tokType, byte[] msg, int offset, int len, MessageProp msgProp, int seqNumber,
            boolean clientCtx, EncryptionKey key, byte[] signature, byte[] header, byte[] flags) throws GSSException {
        super(tokType, msgProp, seqNumber, clientCtx, key, signature, header, flags);
        initPayload(msg, offset, len, flags);
    }

    private void initPayload(byte[] msg, int offset, int len, byte[] flags) throws GSSException {
        if (msg == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }

        this.data = msg;
        this.offset = offset;
        this.length = len;

        // The caller's array is kept only when it is used whole. For example, a 10-byte msg with
        // offset 0 and len 10 skips this block. Offset 2 with len 5 passes the 8 >= 5 check and
        // copies bytes 2 to 6 into a new 5-byte array. Offset 4 with len 8 fails, because only 6
        // bytes remain.
        if (offset != 0 || msg.length - offset != len) {
            if (msg.length - offset < len) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
                        new Integer[] { msg.length, offset, len });
            }
            // copy only the relevant bytes out of the buffer
            byte[] payloadBytes = new byte[len];
            System.arraycopy(msg, offset, payloadBytes, 0, len);
            this.data = payloadBytes;
            this.offset = 0;
        }

        // A null flags argument keeps whatever flags the superclass constructor set.
        if (flags != null) {
            this.flags = flags;
        }

        // Taken after any trimming, so dataCopy holds exactly length bytes starting at the current
        // offset.
        if (tokenType == 3) {
            dataCopy = new byte[this.length];
            System.arraycopy(this.data, this.offset, dataCopy, 0, this.length);
        }
    }

    @Override
    byte[] wrap() throws GSSException {
        byte[] token = null;

        if (tokenType != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2], new Integer[] { tokenType });
        }

        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[5] + this.length + messages[7] + offset + messages[6]);
                debug.out(Debug.OPTS_CAT_MARSHAL, data);
            }

            ByteArrayOutputStream bs = new ByteArrayOutputStream();

            byte[] encHeader = buildHeader();

            byte[] seqNum = new SequenceNumber().toBytes(seqNumber);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, seqNum);

            // 16-byte header: the header fields followed by the sequence number
            byte[] header = new byte[16];
            System.arraycopy(encHeader, 0, header, 0, encHeader.length);

            // checksum calculation
            // depends on "header" and then "payload"
            System.arraycopy(seqNum, 0, header, encHeader.length, seqNum.length);
            bs.write(header);

            // The initiator checksums with usage 25 and the acceptor with 23. process uses the
            // opposite mapping, so a checksum made by one side verifies on the other.
            int keyUsage = 25;

            if (!initiator) {
                keyUsage = 23;
            }

            // The output is the header followed by the checksum; the payload bytes only feed the
            // checksum and are not written into the token.
            bs.write(checksum(header, data, key, keyUsage, true));
            token = bs.toByteArray();
        } catch (GSSException gsse) {
            // A GSSException is rethrown unchanged, so only other exceptions are wrapped with
            // messages[4].
            throw gsse;
        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new String[] { ex.toString() });
        }

        return token;
    }

    @Override
    Krb5Token unwrap() throws GSSException {
        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new Integer[] { tokenType });
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
        }
        Krb5Token krb5TokenObj = decryptToken(data);
        return krb5TokenObj;
    }

    protected Krb5Token decryptToken(byte[] encodedBytes) throws GSSException {
    	Krb5Token krb5TokenObj = null;
    	try {
            TokenHeader2 theHeader = parseHeader(encodedBytes);

            // Turns the sequence bytes of the parsed header back into the int that the new token
            // stores.
            int seqNumber = new SequenceNumber().fromBytes(theHeader.getSequence());

            MessageProp msgProp = new MessageProp(false);

            // Passes the whole encoded array with offset 0 and full length, so initPayload keeps
            // it without trimming. Because the type is 3, initPayload also fills dataCopy from it.
            krb5TokenObj = new Aes128WrapToken(3, encodedBytes, 0, encodedBytes.length, msgProp, seqNumber,
                    initiator, key, theHeader.getChecksum(), theHeader.getHeader(),
                    theHeader.getFlags());
    	} catch (GSSException gsse) {
    		throw gsse;
    	} catch (Exception ex) {
    		I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new String[] { ex.toString() });
    	}

        return krb5TokenObj;
    }

    @Override
    void process(byte[] msg, int offset, int len) throws GSSException {

        // Rejected with UNAVAILABLE rather than FAILURE, the same code wrap and getChecksum use
        // for a wrong type.
        if (tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[11], new Integer[] { tokenType });
        }

        byte[] payloadCopy = new byte[len];
        // A null msg or an out-of-range offset or len throws a runtime exception here, not a
        // GSSException.
        System.arraycopy(msg, offset, payloadCopy, 0, len);

        int keyUsage;
        if (initiator) {
            keyUsage = 23;
        } else {
            keyUsage = 25;
        }

        // The checksum covers the inherited payload field first and then the copied message bytes.
        byte[] computedChecksum = checksum(payload, payloadCopy, key, keyUsage, true);
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[13] + Thread.currentThread().getName() + messages[18]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[14]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, payloadCopy);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[12] + key.getEType());
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[19] + keyUsage);
        }
        // Any difference in length or content fails with BAD_MIC. The debug dump first prints the
        // received signature and then the computed checksum.
        if (!Arrays.equals(computedChecksum, signature)) {
            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[16]);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, signature);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
            }
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[17]);
        }
    }

    @Override
    byte[] getChecksum() throws GSSException {
        // Returns the stored array itself, so a caller that modifies it changes this token's copy.
        if (tokenType == 3)
            return dataCopy;
        else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[20], new Integer[] { tokenType });
        }
        return null;
    }

}
