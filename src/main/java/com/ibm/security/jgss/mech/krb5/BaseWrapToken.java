/*
 * Holds the shared state and byte layout of a Kerberos per-message token whose concrete AES form
 * is chosen by the key's encryption type. The static factories read the key's etype and hand the
 * raw bytes or the stream to a 128- or 256-bit subclass, which does the per-token work through
 * process and getChecksum. Subclasses write an 8-byte header of token id, flags and filler through
 * buildHeader or writeTo, read incoming headers through parseHeader and compute checksums through
 * computeChecksum. parseHeader overwrites the flags set by the constructor with the byte it finds
 * on the wire.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class BaseWrapToken extends Krb5Token
{
  /**
   * Two-byte identifier that buildHeader writes first and that parseHeader requires at the start
   * of every buffer it accepts.
   */
  protected static final byte[] tokenId = { 4, 4 };

  /**
   * Defaults to one zero byte and is replaced only by a non-null constructor argument or by
   * parseHeader, so the header length from buildHeader follows this array's length.
   */
  protected byte[] flags = { 0 };
  /**
   * Five 0xFF bytes placed after the flags; with one-byte flags the header is 2 + 1 + 5 = 8 bytes.
   */
  protected static final byte[] filler = { -1, -1, -1, -1, -1 };
  protected int seqNumber = 0;
  protected MessageProp msgProp;
  /**
   * The constructor accepts only 1, 2 or 3, and only type 3 lets getSignature and getPayload
   * return data.
   */
  protected int tokenType;
  protected EncryptionKey key;
  protected boolean initiator = true;
  protected byte[] signature = null;
  protected byte[] payload = null;

  /**
   * Call sites pick entries by position, so reordering this array changes which text each error or
   * debug line reports.
   */
  private static final String[] messages = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode("")
  };

  // Message strings are stored XOR-masked and unmasked when the class is loaded.
  private static String decode(String s)
  {
    // Each char is XORed with a mask that repeats every five positions, and because XOR is its own
    // inverse, the same pass restores the input.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
      case 0:
        mask = 32;
        break;
      case 1:
        mask = 6;
        break;
      case 2:
        mask = 7;
        break;
      case 3:
        mask = 90;
        break;
      default:
        mask = 38;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Dispatches on the key's encryption type: 17 builds Aes128WrapToken and 18 builds
   * Aes256WrapToken over token[offset, offset+len), and any other type is reported as BAD_QOP with
   * the type number. The key must be non-null because getEType is called before any check.
   */
  static BaseWrapToken createFromBytes(int tokenType, byte[] token, int offset, int len, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    int eType = key.getEType();
    switch (eType)
    {
    case 17:
      return new Aes128WrapToken(tokenType, token, offset, len, msgProp, seqNumber, initiator, key, flags);
    case 18:
      return new Aes256WrapToken(tokenType, token, offset, len, msgProp, seqNumber, initiator, key, flags);
    }
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0], new Integer[] { new Integer(eType) });

    return null;
  }

  /**
   * Stream counterpart of createFromBytes with the same etype dispatch, creating the
   * stream-reading subclasses and reporting an unsupported type through a different message entry.
   */
  static BaseWrapToken createFromStream(int tokenType, InputStream token, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    int eType = key.getEType();
    switch (eType)
    {
    case 17:
      return new Aes128WrapStreamToken(tokenType, token, msgProp, seqNumber, initiator, key, flags);
    case 18:
      return new Aes256WrapStreamToken(tokenType, token, msgProp, seqNumber, initiator, key, flags);
    }
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11], new Integer[] { new Integer(eType) });

    return null;
  }

  protected BaseWrapToken(int tokenType, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    // A token type outside 1 to 3 is rejected before anything is stored. A null key is then
    // reported as FAILURE and a null MessageProp as BAD_QOP, both before any other field is set.
    if ((tokenType != 1) && (tokenType != 2) && (tokenType != 3))
    {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14], new Integer[] { new Integer(tokenType) });
    }
    else this.tokenType = tokenType;

    if (key == null) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16]);
    if (msgProp == null) I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[15]);

    this.msgProp = msgProp;
    this.seqNumber = seqNumber;
    this.initiator = initiator;
    this.key = key;

    // A null flags argument keeps the one-byte zero default.
    if (flags != null) this.flags = flags; 
  }

  /**
   * Runs the common checks, then stores the received signature and keeps the header argument in
   * payload, which getPayload returns for type 3.
   */
  protected BaseWrapToken(int tokenType, MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey key, byte[] signature, byte[] header, byte[] flags)
    throws GSSException
  {
    this(tokenType, msgProp, seqNum, initiator, key, flags);
    this.signature = signature;
    this.payload = header;
  }

  protected byte[] buildHeader()
    throws GSSException
  {
    // With the default flags the header is 8 bytes: the id at offsets 0 and 1, the flags at 2 and
    // the filler at 3 to 7.
    int totalLen = tokenId.length + this.flags.length + filler.length;

    byte[] headerToken = new byte[totalLen];

    int pos = 0;

    System.arraycopy(tokenId, 0, headerToken, pos, tokenId.length);

    pos += tokenId.length;

    System.arraycopy(this.flags, 0, headerToken, pos, this.flags.length);

    pos += this.flags.length;

    System.arraycopy(filler, 0, headerToken, pos, filler.length);

    return headerToken;
  }

  protected void writeTo(ByteArrayOutputStream outStream) throws GSSException
  {
    // A null stream raises IllegalArgumentException before any header is built.
    if (outStream == null) {
      I18NException.throwIllegalArgumentException(messages[12]);
    }

    byte[] hdr = buildHeader();

    outStream.write(hdr, 0, hdr.length);
  }

  protected TokenHeader2 parseHeader(byte[] msgBuf)
    throws Exception
  {
    // The first 16 bytes are kept whole for TokenHeader2, so msgBuf must hold at least 16 bytes or
    // arraycopy throws IndexOutOfBoundsException.
    byte[] seqDataBuf = new byte[16];
    System.arraycopy(msgBuf, 0, seqDataBuf, 0, 16);

    int fromIndex = 0;

    byte[] tkId = new byte[tokenId.length];
    System.arraycopy(msgBuf, fromIndex, tkId, 0, tokenId.length);

    if (!Arrays.equals(tkId, tokenId)) I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[9]);

    fromIndex += tokenId.length;

    byte[] byteFlags = new byte[1];
    System.arraycopy(msgBuf, fromIndex, byteFlags, 0, 1);
    flags = byteFlags;

    fromIndex += 1;

    // Stepping over the filler puts the 8-byte sequence field read next at offsets 8 to 15.
    fromIndex += filler.length;

    byte[] sntSndSeq = new byte[8];

    System.arraycopy(msgBuf, fromIndex, sntSndSeq, 0, 8);

    fromIndex += 8;

    // Etypes 17 and 18 take 12 bytes after the sequence field and any other type takes 8. For 17
    // the field spans offsets 16 to 27, so a buffer shorter than 28 bytes is reported as FAILURE.
    int encTypeLenToUse = 0;
    int eType = this.key.getEType();
    if (eType == 17)
      encTypeLenToUse = 12;
    else if (eType == 18) {
      encTypeLenToUse = 12;
    }
    else
    {
      encTypeLenToUse = 8;
    }

    if (fromIndex + encTypeLenToUse > msgBuf.length) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8]);

    byte[] encAlg = new byte[encTypeLenToUse];
    System.arraycopy(msgBuf, fromIndex, encAlg, 0, encTypeLenToUse);
    fromIndex += encTypeLenToUse;

    return new TokenHeader2(eType, seqDataBuf, sntSndSeq, encAlg, flags);
  }

  byte[] getSignature()
    throws GSSException
  {
    // Only a type 3 token returns its stored signature, which stays null if the first constructor
    // built it, and other types report UNAVAILABLE with the type number.
    if (this.tokenType == 3) return this.signature; I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[10], new Integer[] { new Integer(this.tokenType) });

    return null;
  }

  int getSeqNumber()
  {
    return this.seqNumber;
  }

  MessageProp getMsgProp() {
    return this.msgProp;
  }

  byte[] getPayload()
    throws GSSException
  {
    if (this.tokenType == 3) return this.payload; I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[13], new Integer[] { new Integer(this.tokenType) });

    return null;
  }

  /** Reads a MIC token from the stream: RFC 4121 tokens carry no RFC 2743 framing (section 4.4). */
  static byte[] readUnframedToken(InputStream in) throws GSSException
  {
    try {
      // Reads to end of stream, so the stream must end where the token ends, and an IOException
      // becomes DEFECTIVE_TOKEN with the exception's text.
      return in.readAllBytes();
    } catch (IOException e) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
    }
    return null;
  }

  abstract void process(byte[] data, int offset, int len)
    throws GSSException;

  abstract byte[] getChecksum() throws GSSException;

  protected byte[] checksum(byte[] data, byte[] cksumBuf, EncryptionKey keyToUse, int key_usage, boolean conf)
    throws GSSException
  {
    // Passes every argument unchanged to computeChecksum, where its boolean lands in the fifth
    // parameter.
    return computeChecksum(data, cksumBuf, keyToUse, key_usage, conf);
  }

  protected byte[] computeChecksum(byte[] data, byte[] cksumBuf, EncryptionKey keyToUse, int key_usage, boolean initiator)
    throws GSSException
  {
    // The ChecksumBuilder result is returned unchanged whether or not debugging is on.
    byte[] retBuf = new ChecksumBuilder(data, cksumBuf, keyToUse, initiator, key_usage).buildChecksum();

    // With unmarshal debugging on, logs the thread name, the input data, the checksum buffer, the
    // result and the key usage, each after a messages entry.
    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[2] + Thread.currentThread().getName() + messages[6]);

      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, data);

      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, cksumBuf);

      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[1]);
      debug.out(Debug.OPTS_CAT_UNMARSHAL, retBuf);

      debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5] + key_usage);
    }

    return retBuf;
  }
}
