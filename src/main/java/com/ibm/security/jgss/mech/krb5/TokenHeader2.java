package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 MIC token (04 04): its 16-byte header, its sequence number,
 * its checksum and its flags. The accessor names are those BaseWrapToken's subclasses call;
 * what each returns follows what their process() needs.
 */
class TokenHeader2
{
	private byte[] header;
	private byte[] sequence;
	private byte[] checksum;
	private byte[] flags;

	/** eType only sized the checksum, which the caller has cut already */
	TokenHeader2 (int eType, byte[] header, byte[] sequence, byte[] checksum, byte[] flags)
	{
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

	/** callers keep this as the token's signature, which process() compares: the received checksum */
	byte[] getFlags ()
	{
		return checksum;
	}

	/** callers keep this as the payload that process() checksums after the message: the 16-byte header */
	byte[] getFiller ()
	{
		return header;
	}

	/** callers keep this as the token's flags field: the flags octet */
	byte[] getSignature ()
	{
		return flags;
	}
}
