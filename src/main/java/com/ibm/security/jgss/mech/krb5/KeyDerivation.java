package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import org.ietf.jgss.GSSException;

/**
 * The RC4 key derivation of RFC 4757 section 7: K = HMAC-MD5(key, salt as 4 bytes little-endian),
 * then HMAC-MD5(K, data). With salt 0 it gives Kseq from the session key and the checksum, and
 * Kcrypt from the key XOR F0 and the sequence number.
 */
class KeyDerivation
{
	private final EncryptionKey key;
	private final byte[] data;
	private final int salt;

	KeyDerivation (EncryptionKey key, byte[] data, int salt)
	{
		this.key = key;
		this.data = data;
		this.salt = salt;
	}

	/** returns the derived 16 byte RC4 key */
	byte[] derive () throws GSSException
	{
		try{
			// With salt 0 the 4 salt bytes are all zero whatever their byte order.
			byte[] k = CryptoUtil.hmacMd5 (key.getBytes (), Krb5Token.intToBytes (salt));
			return CryptoUtil.hmacMd5 (k, data);
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0, "RC4 key derivation failed: {0}",
					new String[]{e.toString ()});
			// Needed only for the compiler; the call above always throws.
			return null; // unreachable
		}
	}
}
