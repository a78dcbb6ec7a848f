package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 / RFC 4757 MIC token.
 */
class ParsedToken
{
	/**
	 * An internal code of TokenType, not the SGN_ALG bytes.
	 */
	private final int signAlg;
	private final byte[] header;
	private final byte[] seqNumber;
	private final byte[] checksum;

	/**
	 * The arrays are kept as given, not copied, so a change made by the caller shows in the token.
	 */
	ParsedToken (int signAlg, byte[] header, byte[] seqNumber, byte[] checksum)
	{
		this.signAlg = signAlg;
		this.header = header;
		this.seqNumber = seqNumber;
		this.checksum = checksum;
	}

	/** returns the sign algorithm (TokenType.getType()) */
	int getSignAlg ()
	{
		return signAlg;
	}

	/** returns the 8 header bytes, which the checksum covers before the message */
	byte[] getHeader ()
	{
		return header;
	}

	/** returns the encrypted sequence number (SND_SEQ) */
	byte[] getSeqNumber ()
	{
		return seqNumber;
	}

	/** returns the checksum (SGN_CKSUM) */
	byte[] getChecksum ()
	{
		return checksum;
	}
}
