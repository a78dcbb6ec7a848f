/*
 * Builds and reads DES-based wrap tokens, using an integer wrap type to decide which operations an
 * instance allows: type 1 may wrap, type 2 may unwrap, and type 3 may verify and finish. wrap
 * writes a header, an encrypted sequence number and the WrapCrypto output, then passes the result
 * to wrapToken. unwrap passes the token bytes through unwrapToken and then to fromBytes, which
 * checks the signing algorithm, decrypts the sequence number and returns a new type 3 token. On
 * that token, processBytes checks message data against the stored bytes and finishToken returns
 * the payload that setToken copied.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class DesWrapToken extends KrbWrapToken {

    protected DesWrapToken(int wrapType, byte[] msgBytes, int offset, int len,
            MessageProp msgProp, int seqNum, boolean isInitiatorToken,
            EncryptionKey key, TokenType tokenType) throws GSSException {

        super(wrapType, msgProp, seqNum, isInitiatorToken, key, tokenType);
        setToken(msgBytes, offset, len);
    }

    /**
     * Leaves tokenData unset; the stream subclass uses this form and supplies its bytes through
     * its own unwrap.
     */
    protected DesWrapToken(int wrapType, MessageProp msgProp, int seqNum,
            boolean isInitiatorToken, EncryptionKey key, TokenType tokenType)
            throws GSSException {

        super(wrapType, msgProp, seqNum, isInitiatorToken, key, tokenType);
    }

    // Used by fromBytes
    private DesWrapToken(int wrapType, byte[] msgBytes, int offset, int len,
            MessageProp msgProp, int seqNum, boolean isInitiatorToken,
            EncryptionKey key, byte[] checksum, byte[] dataBytes,
            TokenType tokenType) throws GSSException {

        // The parsed checksum and data bytes are passed up so that processBytes can later verify
        // against them.
        super(wrapType, msgProp, seqNum, isInitiatorToken, key, checksum,
                dataBytes, tokenType);
        setToken(msgBytes, offset, len);
    }

    /**
     * Normalises the slice so that tokenData holds exactly length bytes starting at this.offset; a
     * slice that already spans the whole array is kept by reference.
     */
    private void setToken(byte[] msgBytes, int offset, int len)
            throws GSSException {

        // reject a null message
        if (msgBytes == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[0]);
        }

        tokenData = msgBytes;
        this.offset = offset;
        this.length = len;

        // copy the token when it does not start at offset 0 or has
        // trailing bytes
        if (offset != 0 || ((msgBytes.length - offset) != len)) {

           // Example: a 10-byte array with offset 2 has 8 bytes left, so len 5 is copied out and
           // offset is reset to 0, while len 9 fails here with the three sizes reported.
           if ((msgBytes.length - offset) < len){
              Integer[] pVals =
                 {new Integer(msgBytes.length),
                  new Integer(offset),
                  new Integer(len)};

              I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[1], pVals);
           }

           byte[] temp = new byte[len];
           System.arraycopy(msgBytes, offset, temp, 0, len);
           tokenData = temp;
           this.offset = 0;
        }

        // keep a copy of the payload for finishToken
        if (wrapType == 3) {

            // Only type 3 tokens keep this separate copy, which finishToken later returns.
            payload = new byte[length];

            System.arraycopy(tokenData, this.offset,
                             payload, 0, length);
        }

    }

    /**
     * Wraps the token data into a sealed token.
     */
    @Override
    byte[] wrap() throws GSSException {

        // Only a type 1 token may be wrapped; any other type fails with UNAVAILABLE.
        if (wrapType != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages2[6],
                    new Integer[] { new Integer(wrapType) });
        }

        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages2[5] + length + messages2[3]
                        + offset + messages2[2]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenData);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // write the token
            byte[] token = buildToken();
            bos.write(token);

            // The numeric code of the token type selects the algorithm that WrapCrypto applies.
            int sndSignAlg = tokenType.getType();

            WrapCrypto crypto = new WrapCrypto(token, tokenData, key,
                    sndSignAlg, true);
            byte[] encryptData = crypto.getOutput();

            // encrypt seq. num and write it out
            Krb5SeqCipher sNumCipher = new Krb5SeqCipher();
            // The WrapCrypto output is given to the sequence cipher together with the key and
            // initiator flag, so the data must be processed before the sequence number can be
            // encrypted.
            byte encryptSeq[] = sNumCipher.encryptSeqNumber(sequence,
                    initiator, encryptData, key);
            // The output order is header, then encrypted sequence number, then sealed data.
            bos.write(encryptSeq);

            // write the sealed data
            bos.write(encryptData);

            return wrapToken(bos.toByteArray());
        } catch (GSSException e) {
            // GSSExceptions pass through unchanged; any other exception becomes a FAILURE carrying
            // its text.
            throw e;
        } catch (Exception e) {
           I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[4],
                  new String[] { e.toString() });
           return null;
        }
    }

    @Override
    Krb5Token unwrap() throws GSSException {
        // Only a type 2 token, one built to receive bytes, may be unwrapped.
        if (wrapType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages2[12], new Integer[] { new Integer(wrapType) });
        }

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages2[13] + length
                    + messages2[15] + offset + messages2[14]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenData);
        }

        // return token data
        return fromBytes(unwrapToken(tokenData, offset, length));
    }

    /**
     * Parses raw token bytes into a new type 3 token; both unwrap paths end here.
     */
    protected Krb5Token fromBytes(byte in[]) throws GSSException {
        try {

            ParsedToken parsedToken = parseToken(in);

            // ensure proper algorithm is being attempted
            int reqSignAlg = parsedToken.getSignAlg();
            // Only sign algorithm codes 2 and 5 are accepted; for example, code 4 fails with
            // BAD_QOP before any decryption.
            if (reqSignAlg != 2 && reqSignAlg != 5) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                        messages2[9], new Integer[] { new Integer(reqSignAlg) });
            }

            // decrypt the sequence number
            Krb5SeqCipher sNumCipher = new Krb5SeqCipher();
            // The sequence number is decrypted using the parsed checksum, mirroring wrap, where
            // the sealed output was used to encrypt it.
            int sequence = sNumCipher.decryptSeqNumber(parsedToken.getSeqNumber(),
                    initiator, parsedToken.getChecksum(), this.key);

            // A received token starts with a MessageProp whose privacy flag is false.
            MessageProp msgProp = new MessageProp(false);

            // The whole input array becomes the token data, so setToken keeps it without copying
            // and then copies it into payload; the token type is chosen from the sign algorithm
            // and key.
            return new DesWrapToken(3, in, 0,
                    in.length, msgProp, sequence, initiator, this.key,
                    parsedToken.getChecksum(), parsedToken.getHeader(), selectAlgorithm(
                            reqSignAlg, this.key));

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
           I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[10],
                  new String[] { e.toString() });
        }
        // shouldn't ever get here
        return null;
    }

    @Override
    void processBytes(byte[] msgData, int offset, int len) throws GSSException {
        // Only parsed type 3 tokens carry the checksum and dataBytes needed for verification.
        if (wrapType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages2[8],
                    new Integer[] { new Integer(wrapType) });
        }

        // compute checksum
        byte[] data = new byte[len];
        // The slice is copied so that WrapCrypto receives exactly len bytes, whatever the offset.
        System.arraycopy(msgData, offset, data, 0, len);
        WrapCrypto crypto = new WrapCrypto(checksum, data, key, tokenType.getType(),
                true).process();

        // A mismatch between the recomputed result and dataBytes fails with BAD_MIC; a match
        // returns without changing any state.
        if (!crypto.matches(dataBytes)) {
           I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                  messages2[7]);
        }
    }

    @Override
    byte[] finishToken() throws GSSException {
        if (wrapType == 3) {
            // The payload array itself is returned, not a copy, so the caller shares it with this
            // token.
            return payload;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages2[11], new Integer[] { new Integer(wrapType) });
        }
        return null;
    }

    /**
     * Token bytes after setToken has normalised them; offset and length describe the slice within
     * this array.
     */
    private byte[] tokenData;
    private int offset;
    private int length;
    private byte[] payload;
    private static final String[] messages2;
    /**
     * Each token has its own Debug instance, which is checked before marshal or unmarshal traces
     * are written.
     */
    private Debug debug = new Debug();

    // message texts are stored masked and unmasked on class load
    static {
        // Sixteen masked texts are unmasked the same way as in DesStreamWrapToken, but with a
        // different five-mask cycle, and are interned into messages2.
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] ts = new String[16];
        for (int j = 0; j < encoded.length; j++) {
            char[] ac = encoded[j].toCharArray();
            for (int l = 0; l < ac.length; l++) {
                int mask;
                switch (l % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 33;
                    break;
                default:
                    mask = 73;
                    break;
                }
                ac[l] = (char) (ac[l] ^ mask);
            }
            ts[j] = new String(ac).intern();
        }
        messages2 = ts;
    }
}
