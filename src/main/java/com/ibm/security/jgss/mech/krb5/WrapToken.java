/*
 * Base for Kerberos GSS wrap tokens: it holds per-token state (wrap type, QOP properties, sequence
 * number, initiator flag, key and chosen algorithms) and the header and parsing logic that
 * subclasses share. The static factories first turn the MessageProp QOP and the key into a
 * TokenType through selectAlgorithms, then pick an RC4 or AES subclass by its seal type, in
 * byte-array or stream form. Subclasses implement encode, using buildHeader or writeHeader for the
 * fixed 8-byte prefix. They use parseToken to split a received token into header, sequence number,
 * checksum and encrypted payload.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class WrapToken extends Krb5Token
{
    /**
     * These are the first two header bytes of every token; parseToken rejects any token whose
     * first two bytes differ.
     */
    protected static final byte[] tokenId = { (byte)0x02, (byte)0x01};
    /**
     * These are the last two header bytes; buildHeader writes them, and parseToken steps over them
     * without comparing them.
     */
    protected static final byte[] filler = { (byte)0xFF, (byte)0xFF};
    /**
     * Written into the seal-algorithm slot of the header instead of the real seal bytes when the
     * MessageProp does not ask for privacy.
     */
    protected static final byte[] nullSealAlg = { (byte)0xFF, (byte)0xFF};
    /**
     * The constructor that takes arguments accepts only 1, 2 and 3; the no-argument constructor
     * leaves this at 0.
     */
    protected int wrapType;
    protected int sequenceNumber = 0;
    protected TokenType algorithms = null;
    protected MessageProp messageProp = null;
    protected boolean initiator = true;
    protected EncryptionKey key = null;
    protected byte[] extraBytes = null;
    private static Debug debug = new Debug();
    /**
     * Error and debug texts, picked by fixed index throughout the class; each entry goes through
     * decode once, when the class loads.
     */
    private static final String[] messages = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

    /**
     * Unmasks a stored message: each character is XORed with a repeating five-value key.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 29;
                    break;
                default:
                    mask = 17;
                    break;
            }
            // XOR is its own inverse, so the same key applied twice gives back the input; position
            // i uses the key value at i % 5, so the sixth character reuses the first value.
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interning returns the pooled instance, so equal messages share one String object.
        return new String(chars).intern();
    }

    /**
     * Does no validation and leaves the other fields at their declared defaults, for subclasses
     * that set their state themselves.
     */
    protected WrapToken()
    {
        this.extraBytes = null;
    }

    protected WrapToken(int wrapType, MessageProp prop, int sequence, boolean initiator, EncryptionKey key, TokenType algorithms) throws GSSException
    {

        // The checks run in the order wrap type, prop, algorithms, key, so the first one that
        // fails sets the reported error.
        if (wrapType != 1 && wrapType != 2 && wrapType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new Integer[] { new Integer(wrapType) });
        }
        else
            this.wrapType = wrapType;


        if (prop == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11]);
        }

        if (algorithms == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[9]);
        }

        if (key == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12]);
        }

        this.messageProp = prop;
        this.algorithms = algorithms;
        this.sequenceNumber = sequence;
        this.initiator = initiator;
        this.key = key;
    }

    static WrapToken createFromBytes(int wrapType, byte[] inToken, int start, int inTokenLen, MessageProp prop, int sequence, boolean initiator, EncryptionKey key) throws GSSException
    {
        WrapToken wrapToken;


        // A null prop fails here before any subclass is built; after that, the seal type of the
        // result picks the concrete class.
        TokenType algorithms = selectAlgorithmsForProp(prop, key);

        // Seal type 7 selects RC4, while 6, 8 and 9 select AES; any other seal type ends in
        // BAD_QOP.
        switch (algorithms.getSealType())
        {
            case 7:
                wrapToken = new Rc4WrapToken(wrapType, inToken, start, inTokenLen, prop, sequence, initiator, key, algorithms);
                break;
            case 6:
            case 8:
            case 9:
                wrapToken = new AesWrapToken(wrapType, inToken, start, inTokenLen, prop, sequence, initiator, key, algorithms);
                break;
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2], new Integer[] { new Integer(algorithms.getSealType()) });


                wrapToken = null;
        }

        return wrapToken;
    }

    static WrapToken createFromStream(int wrapType, InputStream inStream, MessageProp prop, int sequence, boolean initiator, EncryptionKey key) throws GSSException
    {
        WrapToken wrapToken;


        TokenType algorithms = selectAlgorithmsForProp(prop, key);

        // Uses the same seal-type mapping as createFromBytes; the AES stream variant reads the
        // token only when unwrap is called.
        switch (algorithms.getSealType())
        {
            case 7:
                wrapToken = new Rc4StreamWrapToken(wrapType, inStream, prop, sequence, initiator, key, algorithms);
                break;
            case 6:
            case 8:
            case 9:
                wrapToken = new AesStreamWrapToken(wrapType, inStream, prop, sequence, initiator, key, algorithms);
                break;
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0], new Integer[] { new Integer(algorithms.getSealType()) });


                wrapToken = null;
        }

        return wrapToken;
    }

    /**
     * Maps a QOP to a TokenType whose seal type is the QOP itself, except for QOP 0, where the
     * key's encryption type picks both algorithms. For example, QOP 0 with etype 16 gives sign 5
     * and seal 8, an RC4-HMAC etype gives 4 and 7, and any other etype gives 2 and 6. QOP 9 keeps
     * seal 9 but picks the sign type from the key the same way, so QOP 9 with etype 16 gives sign
     * 5 and seal 9.
     */
    static TokenType selectAlgorithms(int qop, EncryptionKey key) throws GSSException
    {
        TokenType algorithms = null;
        int signAlgorithmType = 0;

        // QOP 0 means the algorithms follow from the key's encryption type
        if (qop == 0) {
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3]);
            }

            int encryptionKeyType = key.getEType();

            if (encryptionKeyType == 16) {
                algorithms = new TokenType(5, 8);
            } else if (EncryptedData.isRc4HMacEncType(encryptionKeyType)) {
                algorithms = new TokenType(4, 7);
            } else
                algorithms = new TokenType(2, 6);

            debug.out(Debug.OPTS_CAT_MARSHAL, messages[5] + algorithms + messages[6] + encryptionKeyType);
        }
        else
        {
            // QOPs 6, 7 and 8 set the sign type directly, whatever the key.
            if (qop == 8)
                signAlgorithmType = 5;
            else if (qop == 6)
                signAlgorithmType = 2;
            else if (qop == 7)
                signAlgorithmType = 4;
            else if (qop == 9) {
                int encryptionKeyType = key.getEType();

                if (encryptionKeyType == 16) {
                    signAlgorithmType = 5;
                } else if (EncryptedData.isRc4HMacEncType(encryptionKeyType)) {
                    signAlgorithmType = 4;
                } else
                    signAlgorithmType = 2;
            }
            else {
                // Any QOP other than 0 and 6 to 9 is rejected, with the value in the message.
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[4], new Integer[] { new Integer(qop) });
            }

            algorithms = new TokenType(signAlgorithmType, qop);

            debug.out(Debug.OPTS_CAT_MARSHAL, messages[7] + algorithms);
        }

        return algorithms;
    }

    private static TokenType selectAlgorithmsForProp(MessageProp prop, EncryptionKey key)
        throws GSSException
    {
        if (prop == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13]);
        }


        return selectAlgorithms(prop.getQOP(), key);
    }

    abstract byte[] encode() throws GSSException;

    protected byte[] buildHeader() throws GSSException {
        // Two bytes each for token id, sign algorithm, seal algorithm and filler add up to 8. The
        // check below holds that sum if the constant arrays change.
        byte[] outToken = new byte[tokenId.length + 2 + 2 + filler.length];


        if (outToken.length != 8) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] { new Integer(outToken.length), new Integer(8) });
        }

        int index = 0;
        System.arraycopy(tokenId, 0, outToken, index, tokenId.length);

        index += tokenId.length;
        // The sign and seal arrays are copied at their own lengths into two-byte slots, so
        // TokenType has to return two-byte arrays for the header to stay 8 bytes.
        byte[] signAlgBytes = this.algorithms.getSignAlgorithmBytes();
        System.arraycopy(signAlgBytes, 0, outToken, index, signAlgBytes.length);

        index += signAlgBytes.length;

        byte[] sealAlgBytes;

        if (this.messageProp.getPrivacy()) {
            sealAlgBytes = this.algorithms.getSealAlgorithmBytes();
        }
        else
            sealAlgBytes = nullSealAlg;
        System.arraycopy(sealAlgBytes, 0, outToken, index, sealAlgBytes.length);

        index += sealAlgBytes.length;
        System.arraycopy(filler, 0, outToken, index, filler.length);

        return outToken;
    }

    protected void writeHeader(ByteArrayOutputStream out)
        throws GSSException
    {
        // A null stream is reported as IllegalArgumentException, not as GSSException.
        if (out == null) {
            I18NException.throwIllegalArgumentException(messages[8]);
        }

        byte[] header = buildHeader();
        out.write(header, 0, header.length);
    }

    /**
     * Splits a token laid out as a 2-byte id, 2-byte sign algorithm, 2-byte seal algorithm, 2
     * filler bytes, an 8-byte sequence number, an 8- or 20-byte checksum and the rest as encrypted
     * data. It reads this.algorithms, so it needs an instance that was built with algorithms.
     */
    protected WrapTokenParts parseToken(byte[] token)
        throws Exception
    {
        if (token == null) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[14]);
        }

        // Sixteen bytes cover the 8-byte header plus the 8-byte sequence number; the checksum
        // length is checked later, once the seal type is known.
        if (token.length < 16) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }

        // This copy holds the whole 8-byte header, not only the sign field, and it is passed on in
        // WrapTokenParts.
        byte[] tokenSignAlgorithm = new byte[8];
        System.arraycopy(token, 0, tokenSignAlgorithm, 0, 8);

        int offset = 0;

        byte[] bytes = new byte[tokenId.length];
        System.arraycopy(token, offset, bytes, 0, tokenId.length);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[17]);

        debug.out(Debug.OPTS_CAT_UNMARSHAL, bytes);
        if (!Arrays.equals(bytes, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[18], new String[] { Byte.toString(bytes[0]) + Byte.toString(bytes[1]) });
        }

        offset += tokenId.length;

        bytes = new byte[2];
        System.arraycopy(token, offset, bytes, 0, 2);
        int signAlgorithmType = TokenType.readType(bytes);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[21] + signAlgorithmType);

        offset += 2;

        bytes = new byte[2];
        System.arraycopy(token, offset, bytes, 0, 2);
        int sealAlgorithmType = TokenType.readShortBigEndian(bytes);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[15] + sealAlgorithmType);

        offset += 2;

        offset += filler.length;

        bytes = new byte[8];
        System.arraycopy(token, offset, bytes, 0, 8);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[16]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, bytes);
        byte[] tokenSequenceNumber = bytes;

        offset += 8;

        int checksumLength = 0;

        // 20-byte checksums for seal type 8, or seal type 9 with type-8 algorithms; 8 bytes otherwise
        if (sealAlgorithmType == 8) {
            checksumLength = 20;
        }
        else if ((sealAlgorithmType == 9) && (this.algorithms.getSealType() == 8))
        {
            checksumLength = 20;
        }
        else {
            checksumLength = 8;
        }
        // For example, a 30-byte token has 14 bytes left after offset 16: enough for an 8-byte
        // checksum but not for 20.
        if (token.length - offset < checksumLength) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        bytes = new byte[checksumLength];
        System.arraycopy(token, offset, bytes, 0, checksumLength);

        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[19]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, bytes);
        byte[] tokenChecksum = bytes;

        offset += checksumLength;

        // Everything after the checksum is payload; it is an empty array when the token ends right
        // after the checksum.
        int encryptedDataLength = token.length - offset;
        bytes = new byte[encryptedDataLength];
        System.arraycopy(token, offset, bytes, 0, encryptedDataLength);

        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[20]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, bytes);
        byte[] encryptedData = bytes;

        return new WrapTokenParts(signAlgorithmType, sealAlgorithmType, tokenSignAlgorithm, tokenSequenceNumber, tokenChecksum, encryptedData);
    }

    /**
     * Returns the sequence number given to the constructor, or 0 for tokens made with the
     * no-argument constructor.
     */
    int getSequenceNumber() {
        return this.sequenceNumber;
    }
}
