package com.ibm.security.jgss.mech.krb5;

import java.nio.ByteBuffer;

/** The 8-byte big-endian sequence number (SND_SEQ) of the RFC 4121 tokens. */
class SequenceNumber
{
	/** returns the unsigned 32-bit sequence number as 8 bytes, most significant first */
	byte[] toBytes (int seqNumber)
	{
		// The mask reads the int as unsigned: -1 becomes 00 00 00 00 ff ff ff ff.
		return ByteBuffer.allocate (8).putLong (seqNumber & 0xFFFFFFFFL).array ();
	}

	/** returns the low 32 bits of the 8-byte sequence number */
	int fromBytes (byte[] bytes)
	{
		// The cast drops the high four bytes; fewer than 8 bytes throws BufferUnderflowException.
		return (int) ByteBuffer.wrap (bytes).getLong ();
	}
}
