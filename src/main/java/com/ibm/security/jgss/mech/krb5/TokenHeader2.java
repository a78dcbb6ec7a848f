package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 MIC token (04 04): its 16-byte header, its sequence number,
 * its checksum and its flags.
 */
class TokenHeader2
{
	/**
	 * The 16-byte header, kept as given.
	 */
	private byte[] header;
	private byte[] sequence;
	private byte[] checksum;
	private byte[] flags;

	/** eType only sized the checksum, which the caller has cut already */
	TokenHeader2 (int eType, byte[] header, byte[] sequence, byte[] checksum, byte[] flags)
	{
		// The arrays are kept as given, not copied; eType is not stored.
		this.header = header;
		this.sequence = sequence;
		this.checksum = checksum;
		this.flags = flags;
	}

	/** returns the 8-byte SND_SEQ */
	byte[] getSequence ()
	{
		return sequence;
	}

	/** returns the received checksum, which callers keep as the token's signature for process() to compare */
	byte[] getChecksum ()
	{
		return checksum;
	}

	/** returns the 16-byte header, which callers keep as the payload that process() checksums after the message */
	byte[] getHeader ()
	{
		return header;
	}

	/** returns the flags octet, which callers keep as the token's flags field */
	byte[] getFlags ()
	{
		return flags;
	}
}
