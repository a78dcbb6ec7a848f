/*
 * Builds and checks per-message tokens: a type-1 token wraps application bytes, a type-2 token is
 * unwrapped, and unwrapping yields a new type-3 token whose payload holds the recovered bytes.
 * wrap joins a 16-byte header-and-sequence block with either the data plus a keyed checksum or,
 * under privacy, a ciphertext of the data followed by that block. decrypt parses an incoming
 * buffer, verifies the checksum or decrypts, and passes the result back into the first
 * constructor. Both constructors cache the privacy choice in a field that wrap and decrypt read;
 * when a header buffer is given, that choice comes from its first byte and overrides the caller's
 * MessageProp.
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

/**
 * Handles wrap and unwrap of application messages.
 */
class WrapToken2 extends Krb5Token3 {
    
    private Debug debug;
    
    /**
     * After the first constructor this array holds exactly the requested application bytes, so
     * tokenOffset is 0 and tokenLength equals token.length.
     */
    private byte[] token;
    private int tokenOffset;
    private int tokenLength;
    /**
     * Set only for type-3 tokens and returned by getPayload.
     */
    private byte[] payload;    
    private boolean privacy;

    /**
     * Shared message texts, indexed by the error and debug calls below; filled once by the static
     * block.
     */
    private static final String[] MESSAGES;

    static {
        // message texts are stored masked and decoded once at class load
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "" };
        MESSAGES = new String[encoded.length];
        // Each character is XORed with a mask that cycles every five positions, so the character
        // at index 7 uses the mask for 7 % 5 = 2, namely 37.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 6;
                        break;
                    case 2:
                        mask = 37;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            // Interning lets equal texts share one String instance.
            MESSAGES[n] = new String(chars).intern();
        }
    }
    
    /**
     * Creates a token around the given range of application data.
     */
    WrapToken2(int tokenId, byte[] appToken, int appOffset, int appLength, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] tokenBuffer) throws GSSException {
        super(tokenId, tokenBuffer, msgProp, seqNumber, initiator, key);
        debug = new Debug();
        privacy = false;
        
        // save the app token
        if (appToken == null) {
            // A null array is refused before any offset arithmetic touches it.
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[19]);
        }
        token = appToken;
        tokenOffset = appOffset;
        tokenLength = appLength;

        // check if we need to copy the arrays
        if ((appOffset != 0) || ((appToken.length - appOffset) != appLength)) {

            // the requested range must lie within the array
            if ((appToken.length - appOffset) < appLength) {
                // The error carries the array length, offset and requested length, for example 10,
                // 4 and 8 when only 6 bytes remain.
                I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[20], new Integer[] {
                        new Integer(appToken.length), new Integer(appOffset), new Integer(appLength) });
            }

            // create, copy, and set the arrays equal
            byte[] tokenCopy = new byte[appLength];
            System.arraycopy(appToken, appOffset, tokenCopy, 0, appLength);
            token = tokenCopy;
            tokenOffset = 0;
        }

        // we have the payload already
        if (tokenId == 3) {
            // Type 3 is the result of unwrapping, so its bytes are the recovered application data
            // and are copied into payload.
            payload = new byte[tokenLength];
            System.arraycopy(token, tokenOffset, payload, 0, tokenLength);
        }
        
        // set privacy
        if (tokenBuffer != null) {
            headerBytes = tokenBuffer;
            // The privacy flag is read from the first header byte, tested against bits of
            // twoBytes[0], and written into the caller's MessageProp; without a buffer the
            // caller's own setting stands.
            if ((headerBytes[0] & twoBytes[0]) == twoBytes[0])
                msgProp.setPrivacy(true);
            else
                msgProp.setPrivacy(false);
        }      
        privacy = msgProp.getPrivacy();
    }
    
    /**
     * Creates a token from a token buffer.
     */
    protected WrapToken2(int tokenId, byte[] tokenBuffer, MessageProp mProp, int seqNumber, boolean initiator, EncryptionKey key) throws GSSException {
        super(tokenId, tokenBuffer, mProp, seqNumber, initiator, key);
        debug = new Debug();
        privacy = false;
        
        if (tokenBuffer != null) {
            headerBytes = tokenBuffer;
            if ((headerBytes[0] & twoBytes[0]) == twoBytes[0])
                mProp.setPrivacy(true);
            else
                mProp.setPrivacy(false);
        }
        privacy = mProp.getPrivacy();
    }

    /**
     * Gets the payload.
     */
    @Override
    byte[] getPayload() throws GSSException {
        // Only type-3 tokens, produced by decrypt, carry a payload; other types raise a failure
        // naming the actual type.
        if (tokenType == 3) {
            return payload;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[21], new Integer[] {
                    new Integer(tokenType) });
        }
        // Keeps the compiler satisfied, since the helper call is not known to always throw.
        return null;
    }
    
    /**
     * Wraps the application token.
     */
    @Override
    byte[] wrap() throws GSSException {
        // check the token id
        if (tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[22], new Integer[] {
                    new Integer(tokenType) });
        }

        // wrap the token
        try {
            // log wrap request
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[35] + tokenLength + MESSAGES[24] + tokenOffset
                                        + MESSAGES[29]);
                debug.out(Debug.OPTS_CAT_MARSHAL, token);
            }

            // create the wrap token
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] tokenHeader = buildHeader();
            // The sequence number stored by the superclass is turned into bytes and placed right
            // after the header.
            byte[] seqBytes = new SequenceNumber().toBytes(sequenceNumber);

            // log wrap token elements
            debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[25]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, seqBytes);

            // combine header and sequence number
            byte[] headerAndSeq = new byte[16];
            System.arraycopy(tokenHeader, 0, headerAndSeq, 0, tokenHeader.length);
            System.arraycopy(seqBytes, 0, headerAndSeq, tokenHeader.length, seqBytes.length);

            // key usage number, depends on the initiator flag
            int keyUsage = 22;
            if (initiator)
                keyUsage = 24;

            // do the encryption, but log it first
            byte[] checksum = null;
            byte[] encrypted = null;

            // log the encryption with privacy request
            if (privacy) {
                if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    debug.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[34]);
                }

                // combine token and token header
                byte[] combinedToken = new byte[tokenLength + headerAndSeq.length];
                System.arraycopy(token, tokenOffset, combinedToken, 0, tokenLength);
                System.arraycopy(headerAndSeq, 0, combinedToken, tokenLength, headerAndSeq.length);

                // encyrpt the token
                EncryptedData ciphertext = new EncryptedData(key, combinedToken, null, keyUsage);
                encrypted = ciphertext.getBytes();
            } else {
                if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    debug.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[30]);
                }

                // checksum the token
                checksum = computeChecksum(headerAndSeq, token, tokenOffset, tokenLength, keyUsage, key);
                // Bytes 4 and 5 take the checksum length big-endian, so a 12-byte checksum gives
                // 0x00 and 0x0C.
                headerAndSeq[4] = (byte) (checksum.length >>> 8); // EC
                headerAndSeq[5] = (byte) checksum.length; // EC
            }

            // create the token
            os.write(headerAndSeq);

            // write the checksum if no encryption
            if (encrypted == null) {
                // Writing the whole array is correct because the constructor guarantees token
                // holds only the requested range.
                os.write(token);
                os.write(checksum);
            } else {
                os.write(encrypted);
            }

            // log wrap
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[31]);
                debug.out(Debug.OPTS_CAT_MARSHAL, headerAndSeq);
                debug.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[26]);
                debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
                debug.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[23]);
                debug.out(Debug.OPTS_CAT_MARSHAL, (encrypted == null) ? token : encrypted);
                debug.out(Debug.OPTS_CAT_MARSHAL, MESSAGES[27] + keyUsage);
            }

            return os.toByteArray();
        } catch (GSSException gsse) {
            // GSS errors pass through unchanged so the generic handler below does not rewrap them.
            throw gsse;
        } catch (KrbException ke) {
            // The Kerberos return code is kept as the minor status of the raised failure.
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), MESSAGES[33], new String[] { ke.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[28], new String[] { e.toString() });
        }

        return null;        
    }
    
    /**
     * Unwraps the application token.
     */
    @Override
    Krb5Token unwrap() throws GSSException {
        // check the token id
        if (tokenType != 2) {
            // Only type-2 tokens can be unwrapped; the other types raise a failure naming the
            // actual type.
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[1], new Integer[] {
                    new Integer(tokenType) });
        }

        // log unwrap request
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[0]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
        }

        // decrypt token
        return decrypt(token);        
    }
    
    /**
     * Decrypts the token.
     */
    protected Krb5Token decrypt(byte[] tokenBuffer) throws GSSException {
        try {
            // The parsed token supplies the header, flags, sequence bytes, privacy bit, declared
            // checksum length and remaining data used below.
            ParsedToken2 pToken = parseToken(tokenBuffer);

            // log decryption request
            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[16]);
            }

            byte[] token = null;
            byte[] hash = null;
            byte[] flags = pToken.getFlags();
            byte[] encData = pToken.getData();

            // key usage number, depends on the initiator flag
            int keyUsage = 24;
            if (initiator)
                keyUsage = 22;

            // get the token and hash (msg is not encrypted) and check privacy
            privacy = pToken.isPrivacy();
            if (!privacy) {
                // log no privacy
                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[5]);
                }

                // get the token bytes
                token = new byte[encData.length - 12];
                System.arraycopy(encData, 0, token, 0, token.length);

                // get the hash
                hash = new byte[12];
                System.arraycopy(encData, token.length, hash, 0, hash.length);

                // calculate the hash and check if it is equal to the test hash
                byte[] testHash = computeChecksum(pToken.getHeader(), token, 0, token.length, keyUsage, key);

                // log
                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[13] + Thread.currentThread().getName()
                                               + MESSAGES[17]);

                    debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[2]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, pToken.getHeader());
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[7]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[3]);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, testHash);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[8] + tokenOffset + MESSAGES[11] + tokenLength);
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[10] + keyUsage);
                }

                // check against expected checksum length
                if (pToken.getLength() != testHash.length) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[6]);
                }

                // check the hash
                if (!Arrays.equals(testHash, hash)) {
                    // log bad integrity
                    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[15]);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, hash);
                        debug.out(Debug.OPTS_CAT_UNMARSHAL, testHash);
                    }

                    // we have a bad hash
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[12]);
                }
            } else {
                // log privacy
                if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                    debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[9]);
                }

                // encryption data
                Decryptor ciphertext = new Decryptor();
                // Under privacy the whole data section is ciphertext, decrypted with the raw key
                // bytes and the receiver-side usage.
                ciphertext.decrypt(encData, key.getBytes(), null, keyUsage);

                // get token and remove padding
                byte[] plaintext = ciphertext.decryptedData(null);
                // The last 16 bytes are the header copy that wrap appended; a plaintext shorter
                // than 16 bytes ends up as a generic failure.
                token = new byte[plaintext.length - 16];
                System.arraycopy(plaintext, 0, token, 0, token.length);
            }

            // log
            if (debug.on()) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, MESSAGES[4]);
            }

            // get the proper seq number
            int seqNumber = new SequenceNumber().fromBytes(pToken.getSequenceNumber());

            // create the token
            MessageProp mProp = new MessageProp(privacy);
            // The parsed flags serve as the header buffer, so the new token's constructor takes
            // its privacy setting from their first byte, and type 3 makes it copy the data into
            // payload.
            return new WrapToken2(3, token, 0, token.length, mProp, seqNumber, initiator, key, flags);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            // Any non-GSS problem, including malformed lengths, becomes a FAILURE carrying the
            // exception text.
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[18], new String[] { e.toString() });
        }

        return null;
    }

}
