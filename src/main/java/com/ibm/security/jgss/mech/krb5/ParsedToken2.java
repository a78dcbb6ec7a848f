package com.ibm.security.jgss.mech.krb5;

/** The parts of a received RFC 4121 Wrap token (05 04), its data rotated back by RRC. */
class ParsedToken2
{
	/**
	 * A one-byte array, so it can be handed on wherever a flags octet is read at [0].
	 */
	private byte[] flags;
	private byte[] data;
	private boolean privacy;
	private byte[] header;
	/**
	 * Holds EC, not the length of the token or of the data.
	 */
	private int length;
	private byte[] sequenceNumber;

	/**
	 * Arrays are kept as given; privacy is passed separately though it repeats bit 0x02 of flags.
	 */
	ParsedToken2 (byte[] flags, byte[] data, boolean privacy, byte[] header, int length, byte[] sequenceNumber)
	{
		this.flags = flags;
		this.data = data;
		this.privacy = privacy;
		this.header = header;
		this.length = length;
		this.sequenceNumber = sequenceNumber;
	}

	/** returns the flags octet; callers hand it to the unwrapped token, which tests its sealed bit */
	byte[] getFlags ()
	{
		return flags;
	}

	/** returns what follows the header: the cipher text, or the data and the checksum */
	byte[] getData ()
	{
		return data;
	}

	/** returns true when the token is sealed (flag 0x02) */
	boolean isPrivacy ()
	{
		return privacy;
	}

	/** returns the 16-byte header with EC and RRC zero, as the checksum covers it */
	byte[] getHeader ()
	{
		return header;
	}

	/** returns EC: in a token that is not sealed, the length of the checksum */
	int getLength ()
	{
		return length;
	}

	/** returns the 8-byte SND_SEQ */
	byte[] getSequenceNumber ()
	{
		return sequenceNumber;
	}
}
