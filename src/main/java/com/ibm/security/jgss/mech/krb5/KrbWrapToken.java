/*
 * Builds and reads the header fields of Kerberos wrap tokens, and picks a concrete token subclass
 * for each message. The static factories `create` and `createStream` pass the message's QOP and
 * the session key to `selectAlgorithmFor` and `selectAlgorithm`. These yield a `TokenType`, and
 * its type number chooses an RC4 or DES token class, in a buffered or a streaming form. The
 * protected constructors check and store the state that subclasses share. `buildToken` and
 * `writeTo` emit the fixed header, and `parseToken` splits a received token into its type, header,
 * sequence and checksum fields.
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

abstract class KrbWrapToken extends Krb5Token {
   // TOKEN FORMAT:
   //     Tokenid                     2 bytes
   //     Sign/Seal Algorithm         2 bytes
   //     Filler                      4 bytes of 0xff
   //     Sequence Number             8 bytes
   //     Checksum                    8 or 20 bytes

    protected static final byte tokenId[] = { 0x01, 0x01 };
    /**
     * Four 0xff bytes sit after the algorithm bytes in the header; `parseToken` steps over them
     * without checking their value.
     */
    protected static final byte filler[] = {
       (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

    /**
     * The constructor accepts only 1, 2 or 3 here, and `getData`, `getChecksum` and
     * `getCipherType` answer only when it is 3.
     */
    protected int wrapType;
    protected int sequence;
    protected TokenType tokenType;
    protected MessageProp msgProp;
    protected EncryptionKey key;
    protected boolean initiator = true;
    /**
     * Only the second constructor sets `dataBytes` and `checksum`; after the first constructor
     * both stay null.
     */
    protected byte dataBytes[] = null;
    protected byte checksum[] = null;

    private static Debug debug = new Debug();
    /**
     * Callers pick an entry by a fixed index, so reordering this array changes which text each
     * error reports.
     */
    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    // messages are stored XOR-scrambled with a five-step key
    private static String decode(String s) {
       // Each character is XORed with a key chosen by its position modulo 5: index 7, for example,
       // gives 7 % 5 = 2 and so key 61. Since XOR undoes itself, applying the same cycle twice
       // returns the input.
       char[] chars = s.toCharArray();
       int i = 0;
       while (i < chars.length) {
          int k;
          switch (i % 5) {
          case 0:
             k = 41;
             break;
          case 1:
             k = 35;
             break;
          case 2:
             k = 61;
             break;
          case 3:
             k = 117;
             break;
          default:
             k = 124;
             break;
          }
          chars[i] = (char) (chars[i] ^ k);
          i++;
       }
       return new String(chars).intern();
    }

    // factory methods
    static KrbWrapToken create(int wrapType, byte data[], int offset,
        int length, MessageProp msgProp, int sequence,
        boolean initiator, EncryptionKey key) throws GSSException {
       // The type number picks the subclass: QOP 0 with key etype 16 yields type 5 and a
       // `DesWrapToken`, and type 4 yields an `RC4WrapToken`.
       TokenType tokenType = selectAlgorithmFor(msgProp, key);
       switch(tokenType.getType()) {
       case 4:
          return new RC4WrapToken(wrapType, data, offset, length, msgProp,
             sequence, initiator, key, tokenType);
       case 2:
       case 5:
          return new DesWrapToken(wrapType, data, offset, length, msgProp,
             sequence, initiator, key, tokenType);
       default:
          I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[15], new Integer[] { new Integer(tokenType.getType()) });
          return null;
       }
    }

    /**
     * Uses the same type-to-class mapping as `create`, but builds the streaming subclasses, which
     * read their data from `input`.
     */
    static KrbWrapToken createStream(int wrapType, InputStream input,
      MessageProp msgProp, int sequence,
      boolean initiator, EncryptionKey key) throws GSSException {
       TokenType tokenType = selectAlgorithmFor(msgProp, key);
       switch(tokenType.getType()) {
       case 4:
          return new RC4StreamWrapToken(wrapType, input,
	     msgProp, sequence, initiator, key, tokenType);
       case 2:
       case 5:
	  return new DesStreamWrapToken(wrapType, input,
	     msgProp, sequence, initiator, key, tokenType);
       default:
	  I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[9], new Integer[] { new Integer(tokenType.getType()) });
	  return null;
       }
    }

    // select an algorithm from the requested QOP, or from the key's encryption type for the default QOP
    static TokenType selectAlgorithm(int requestedQOP, EncryptionKey key) throws GSSException {

       TokenType tokenType = null;
       int checksumType = 0;

       // QOP 0 derives the algorithm from the key's encryption type; the explicit QOPs 2, 4 and 5
       // pair with checksum types 6, 7 and 8.
       switch(requestedQOP) {

       case 0: // default
          // Only the default QOP needs the key here, because `getEType` is called on it.
          if (key == null) 
             I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6]);

          int keyType = key.getEType();

          if (keyType == 16) { // des3-cbc-sha1-kd
             checksumType = 8;
             tokenType = new TokenType(5, checksumType);
          }
          else if (EncryptedData.isRc4HMacEncType(keyType)) {
             checksumType = 7;
             tokenType = new TokenType(4, checksumType);
          }
          else {
             // Any encryption type that is neither 16 nor RC4-HMAC falls back to type 2 with
             // checksum type 6.
             checksumType = 6;
             tokenType = new TokenType(2, checksumType);
          }

          debug.out(Debug.OPTS_CAT_MARSHAL, messages[4] + tokenType + messages[5] + keyType);
          break;

       default:
          // An explicit QOP becomes the token type number itself, so only 2, 4 and 5 are accepted
          // and any other value raises BAD_QOP.
          switch(requestedQOP) {
          case 5:
             checksumType = 8;
             break;
          case 2:
             checksumType = 6;
             break;
          case 4:
             checksumType = 7;
             break;
          default:
             I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[8], new Integer[] { new Integer(requestedQOP) });
          }

          tokenType = new TokenType(requestedQOP, checksumType);
          debug.out(Debug.OPTS_CAT_MARSHAL, messages[7] + tokenType);
          break;
       }

       return tokenType;
    }

    // select an algorithm from the QOP of the message property
    private static TokenType selectAlgorithmFor(MessageProp msgProp, EncryptionKey key) throws GSSException {
       // This rejects a null `msgProp` before `getQOP` would dereference it.
       if (msgProp == null) 
          I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11]);
       return selectAlgorithm(msgProp.getQOP(), key);
    }

    protected KrbWrapToken(int wrapType, MessageProp msgProp, int sequence,
     boolean initiator, EncryptionKey key, TokenType tokenType) 
     throws GSSException {

       // The wrap type is checked first, then the key, the message property and the token type,
       // each with its own error.
       if ((wrapType != 1) &&
           (wrapType != 2) &&
           (wrapType != 3)) {
           I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2], new Integer[] { new Integer(wrapType) });
       }
       else {
            this.wrapType = wrapType;
       }

       if (key == null) 
          I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3]);

       if (msgProp == null) 
          I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[1]);

       if (tokenType == null) 
          I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0]);

       this.msgProp = msgProp;
       this.tokenType = tokenType;
       this.sequence = sequence;
       this.initiator = initiator;
       this.key = key;
    }

    protected KrbWrapToken(int wrapType, MessageProp msgProp, int sequence,
        boolean initiator, EncryptionKey key, byte dataBytes[], byte checksum[], TokenType tokenType) throws GSSException {

       // Delegates all validation to the first constructor, then keeps the given array references
       // without copying them.
       this(wrapType, msgProp, sequence, initiator, key, tokenType);
       this.dataBytes = dataBytes;
       this.checksum = checksum;
    }

    /**
     * Concatenates the token id, the sign-algorithm bytes and the filler; with a two-byte
     * algorithm field this is 2 + 2 + 4 = 8 bytes, the same 8-byte header that `parseToken`
     * copies.
     */
    protected byte[] buildToken() throws GSSException {
       byte tokenTypeBytes[] = tokenType.getSignAlgorithmBytes();

       byte result[] = new byte[tokenId.length + tokenTypeBytes.length + filler.length];

       System.arraycopy(tokenId, 0, result, 0, tokenId.length);
       System.arraycopy(tokenTypeBytes, 0, result, tokenId.length, tokenTypeBytes.length);
       System.arraycopy(filler, 0, result, tokenId.length + tokenTypeBytes.length, filler.length);

       return result;
    }

    protected void writeTo(ByteArrayOutputStream out) throws GSSException {
       if (out == null) 
          I18NException.throwIllegalArgumentException(messages[16]);

       // Only the header from `buildToken` reaches the stream; a null stream is rejected first.
       byte tokenBytes[] = buildToken();
       out.write(tokenBytes, 0, tokenBytes.length);
    }

    /**
     * Subclasses implement how message bytes are fed in and how the finished token bytes are
     * produced.
     */
    abstract void processBytes(byte inBuf[], int offset, int len) throws GSSException;

    abstract byte[] finishToken() throws GSSException;

    /**
     * Reads the layout: id at 0, type at 2, filler at 4, sequence at 8 and checksum at 16. A
     * type-5 token therefore needs 16 + 20 = 36 bytes, and any other type needs 24.
     */
    protected ParsedToken parseToken(byte token[]) throws Exception {

       // the first 8 bytes (token header) are kept whole; parsing starts again at offset 0
       byte header[] = new byte[8];
       System.arraycopy(token, 0, header, 0, 8);

       int offset = 0;

       byte gotBytes[] = new byte[tokenId.length];

       try {
          // extract tokenId
          System.arraycopy(token, offset, gotBytes, 0, tokenId.length);

          // A token whose first two bytes differ from `tokenId` is reported as DEFECTIVE_TOKEN.
          if (!Arrays.equals(gotBytes, tokenId)) 
             I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[14]);
       }
       catch (Exception e) {
          throw e;
       }

       offset += tokenId.length;

       byte tokenTypeBytes[] = new byte[2];

       // extract token type
       System.arraycopy(token, offset, tokenTypeBytes, 0, tokenTypeBytes.length);
       offset += tokenTypeBytes.length;

       int type = TokenType.readType(tokenTypeBytes);
       // The filler is skipped by advancing the offset only.
       offset += filler.length;

       // extract sequenceNumber field
       byte sequenceNumberBytes[] = new byte[8];
       System.arraycopy(token, offset, sequenceNumberBytes, 0, sequenceNumberBytes.length);
       offset += sequenceNumberBytes.length;

       // extract checksum field
       int checksumLen;
       // Type 5 is the only type that carries a 20-byte checksum; every other type is read with 8
       // bytes.
       if (type == 5) {
          checksumLen = 20;
       }
       else {
          checksumLen = 8;
       }

       try {
          // This ensures the checksum fits within the token before it is copied; 24 bytes with
          // type 5 fails, since 16 + 20 > 24.
          if (offset+checksumLen > token.length)
             I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13]);
       }
       catch (Exception e) {
          throw e;
       }

       byte output_checksum[] = new byte[checksumLen];
       System.arraycopy(token, offset, output_checksum, 0, checksumLen);
       offset += checksumLen;

       // The header copy, the sequence bytes and the checksum go back as separate arrays; the
       // sequence bytes are returned raw and are not decoded here.
       return new ParsedToken(type, header, sequenceNumberBytes, output_checksum);
    }

    // only valid for tokens with wrap type 3
    byte[] getData() throws GSSException {
       // For wrap types 1 and 2 this raises UNAVAILABLE, with the wrap type in the message.
       if (wrapType == 3) 
          return dataBytes;
       else 
          I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[12], new Integer[] { new Integer(wrapType) });

       return null;
    }

    int getSequence() {
       // Returns the sequence number as it was passed to the constructor, unchanged.
       return sequence;
    }

    MessageProp getMsgProp() {
       return msgProp;
    }

    // only valid for tokens with wrap type 3
    byte[] getChecksum() throws GSSException {
       if (wrapType == 3) 
          return checksum;
       else 
          I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[17], new Integer[] { new Integer(wrapType) });

       return null;
    }

    // only valid for tokens with wrap type 3
    int getCipherType() throws GSSException {
       // Returns the type number chosen by `selectAlgorithm`, for example 5 for a key with etype
       // 16 under the default QOP.
       if (wrapType == 3) 
          return tokenType.getType();
       else 
          I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[10], new Integer[] { new Integer(wrapType) });

       return -1;
    }
}
