package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * The SND_SEQ field of RFC 4757 tokens: the sequence number (4 bytes big-endian) and the
 * direction (00000000 from the initiator, ffffffff from the acceptor), RC4-encrypted with
 * Kseq = HMAC-MD5(HMAC-MD5(key, 0), checksum).
 */
class SequenceCipher
{
	private final boolean initiator;
	private final byte[] seqKey;

	/**
	 * @param initiator true on the context initiator's side
	 * @param checksum the token's checksum (SGN_CKSUM, 8 bytes)
	 */
	SequenceCipher (boolean initiator, byte[] checksum, EncryptionKey key) throws GSSException
	{
		this.initiator = initiator;
		// Only the first 8 checksum bytes key the cipher; Arrays.copyOf pads a shorter checksum
		// with zeros.
		this.seqKey = new KeyDerivation (key, Arrays.copyOf (checksum, 8), 0).derive ();
	}

	/** returns the encrypted SND_SEQ of a token this side sends */
	byte[] encrypt (int seqNumber) throws GSSException
	{
		byte[] plain = new byte[8];
		Krb5Token.writeIntBigEndian (seqNumber, plain);
		// The acceptor sets bytes 4 to 7 to ff; the initiator leaves them zero.
		if (!initiator)
			Arrays.fill (plain, 4, 8, (byte) 0xff);
		return crypt (plain);
	}

	/** returns the sequence number of a received SND_SEQ, checking that the peer sent it */
	int decrypt (byte[] encrypted) throws GSSException
	{
		byte[] plain = crypt (encrypted);
		// The expected direction is the peer's: the initiator wants ff from the acceptor, the
		// acceptor wants zeros.
		for (int i = 4; i < 8; i++)
			if (plain[i] != (initiator ? (byte) 0xff : 0))
				I18NException.throwGSSException (GSSException.BAD_MIC, 0, "Wrong direction in the sequence number");
		return Krb5Token.readIntBigEndian (plain);
	}

	private byte[] crypt (byte[] data) throws GSSException
	{
		try{
			// RC4 encrypts and decrypts alike, so both directions share this; only bytes 0 to 7
			// are used, and any failure becomes DEFECTIVE_TOKEN.
			return CryptoUtil.crypt (seqKey, data, 0, 8, false);
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0, "Sequence number not read: {0}",
					new String[]{e.toString ()});
			return null; // unreachable
		}
	}
}
