package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RFC 4121 Wrap tokens: header 05 04, flags (0x01 sent by acceptor, 0x02 sealed,
 * 0x04 acceptor subkey), filler ff, EC, RRC, SND_SEQ. Token types: 1 wraps data, 2 unwraps a
 * received token, 3 is the unwrapped result.
 */
abstract class Krb5Token3 extends Krb5Token
{
	int tokenType;
	byte[] headerBytes; // the flags octet at [0]: its sealed bit sets the privacy, its subkey bit is sent
	MessageProp msgProp;
	int sequenceNumber;
	boolean initiator; // this side's role

	/**
	 * @param tokenBuffer the token's flags octet at [0], or null to take the privacy from msgProp
	 */
	Krb5Token3 (int tokenType, byte[] tokenBuffer, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key) throws GSSException
	{
		// Only the three token types of the class comment are accepted, and this is checked before
		// any field is set.
		if (tokenType < 1 || tokenType > 3)
			I18NException.throwGSSException (GSSException.FAILURE, 0, "Wrap token type {0} is not 1, 2 or 3", new Integer[]{tokenType});
		if (key == null || msgProp == null)
			I18NException.throwGSSException (GSSException.FAILURE, 0, "Wrap token without a key or a MessageProp");
		this.tokenType = tokenType;
		this.msgProp = msgProp;
		this.sequenceNumber = seqNumber;
		this.initiator = initiator;
		this.key = key;
	}

	/** returns the unwrapped data of a type 3 token */
	abstract byte[] getPayload () throws GSSException;

	/** returns the first 8 header bytes, EC and RRC zero */
	byte[] buildHeader ()
	{
		// Keeps from the given flags octet only the bits masked by fourBytes[0], then sets 0x02
		// from the privacy of msgProp and 0x01 when this side is the acceptor.
		int flags = (headerBytes == null ? 0 : headerBytes[0] & fourBytes[0]) | (msgProp.getPrivacy () ? 2 : 0) | (initiator ? 0 : 1);
		return new byte[] {5, 4, (byte) flags, allOnesByte, 0, 0, 0, 0};
	}

	/** splits a received Wrap token, rotating its data back by RRC; checks its id and direction */
	ParsedToken2 parseToken (byte[] token) throws GSSException
	{
		// Sixteen bytes is the header alone, so a token of exactly 16 bytes passes with an empty
		// data array.
		if (token.length < 16 || token[0] != 5 || token[1] != 4 || token[3] != allOnesByte)
			I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0, "not an RFC 4121 Wrap token");
		// The 0x01 bit must be set exactly when this side is the initiator, so a token that this
		// side's own role would send is rejected.
		if (((token[2] & 1) == 0) == initiator)
			I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0, "Wrap token sent from this side's role");
		int ec = (token[4] & 0xFF) << 8 | token[5] & 0xFF;
		int rrc = (token[6] & 0xFF) << 8 | token[7] & 0xFF;
		byte[] data = new byte[token.length - 16];
		for (int i = 0; i < data.length; i++)
			data[i] = token[16 + (i + rrc) % data.length];
		byte[] header = Arrays.copyOf (token, 16);
		// EC and RRC are zeroed in the copy only; ec keeps the value read.
		Arrays.fill (header, 4, 8, zeroByte);
		return new ParsedToken2 (new byte[] {token[2]}, data, (token[2] & 2) != 0, header, ec, Arrays.copyOfRange (token, 8, 16));
	}

	/** returns the checksum over data[off, off + len) and the 16-byte header */
	byte[] computeChecksum (byte[] header, byte[] data, int off, int len, int keyUsage, EncryptionKey key) throws GSSException
	{
		return new ChecksumBuilder (header, Arrays.copyOfRange (data, off, off + len), key, keyUsage).buildChecksum ();
	}
}
