package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 / RFC 4757 Wrap token.
 */
class WrapTokenParts
{
	/**
	 * Internal codes of TokenType, not the wire bytes.
	 */
	private final int signAlgorithm;
	private final int sealAlgorithm;
	private final byte[] header;
	private final byte[] encryptedSequence;
	private final byte[] checksum;
	private final byte[] sealedData;

	/**
	 * Nothing is checked here: an algorithm code is stored as given, -1 included, and the arrays
	 * are not copied.
	 */
	WrapTokenParts (int signAlgorithm, int sealAlgorithm, byte[] header, byte[] encryptedSequence,
			byte[] checksum, byte[] sealedData)
	{
		this.signAlgorithm = signAlgorithm;
		this.sealAlgorithm = sealAlgorithm;
		this.header = header;
		this.encryptedSequence = encryptedSequence;
		this.checksum = checksum;
		this.sealedData = sealedData;
	}

	/** returns the sign algorithm (TokenType.getType()) */
	int getSignAlgorithm ()
	{
		return signAlgorithm;
	}

	/** returns the seal algorithm (TokenType.getSealType()) */
	int getSealAlgorithm ()
	{
		return sealAlgorithm;
	}

	/** returns the 8 header bytes */
	byte[] getHeader ()
	{
		return header;
	}

	/** returns the encrypted sequence number (SND_SEQ) */
	byte[] getEncryptedSequence ()
	{
		return encryptedSequence;
	}

	/** returns the checksum (SGN_CKSUM) */
	byte[] getChecksum ()
	{
		return checksum;
	}

	/** returns the bytes after the checksum: confounder, message and padding, sealed or not */
	byte[] getSealedData ()
	{
		return sealedData;
	}
}
