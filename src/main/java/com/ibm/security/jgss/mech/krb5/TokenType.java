package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;

/**
 * The sign and seal algorithms of an RFC 1964 / RFC 4757 token. Internal codes: sign 2 DES MAC
 * MD5, 4 HMAC MD5 (RC4), 5 HMAC SHA1 DES3-KD; seal 6 DES, 7 RC4, 8 DES3-KD, 9 none.
 */
class TokenType
{
	// internal code, then its two bytes on the wire (SGN_ALG, SEAL_ALG)
	private static final int[][] SIGN = {{2, 0x00, 0x00}, {4, 0x11, 0x00}, {5, 0x04, 0x00}};
	/**
	 * Seal 9, no sealing, is ff ff on the wire.
	 */
	private static final int[][] SEAL = {{6, 0x00, 0x00}, {7, 0x10, 0x00}, {8, 0x02, 0x00}, {9, 0xff, 0xff}};

	private final int sign;
	private final int seal;

	/**
	 * Codes are not checked here; an unknown one fails only when its bytes are asked for, with
	 * IllegalArgumentException.
	 */
	TokenType (int sign, int seal)
	{
		this.sign = sign;
		this.seal = seal;
	}

	/** returns the sign algorithm (2, 4 or 5) */
	int getType ()
	{
		return sign;
	}

	/** returns the seal algorithm (6, 7, 8 or 9) */
	int getSealType ()
	{
		return seal;
	}

	/** returns the SGN_ALG bytes */
	byte[] getSignAlgorithmBytes ()
	{
		return toBytes (SIGN, sign);
	}

	/** returns the SEAL_ALG bytes */
	byte[] getSealAlgorithmBytes ()
	{
		return toBytes (SEAL, seal);
	}

	/** reads SGN_ALG bytes; returns the sign algorithm, or -1 for one not known */
	static int readType (byte[] bytes)
	{
		return fromBytes (SIGN, bytes);
	}

	/** reads SEAL_ALG bytes; returns the seal algorithm, or -1 for one not known */
	static int readShortBigEndian (byte[] bytes)
	{
		// Looks in the SEAL table, not the SIGN one.
		return fromBytes (SEAL, bytes);
	}

	/** returns "sign/seal", for debug output */
	@Override
	public String toString ()
	{
		return sign + "/" + seal;
	}

	private static byte[] toBytes (int[][] table, int code)
	{
		for (int[] row : table)
			if (row[0] == code)
				return new byte[] {(byte) row[1], (byte) row[2]};
		I18NException.throwIllegalArgumentException ("Unknown token algorithm {0}", new Integer[] {code});
		return null; // unreachable
	}

	private static int fromBytes (int[][] table, byte[] bytes)
	{
		for (int[] row : table)
			if ((bytes[0] & 0xff) == row[1] && (bytes[1] & 0xff) == row[2])
				return row[0];
		// -1 is not a code in either table.
		return -1;
	}
}
