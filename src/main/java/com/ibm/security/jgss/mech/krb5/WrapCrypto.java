package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourHmacEType;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * The checksum (SGN_CKSUM) of an RFC 1964 / RFC 4757 token over its 8 header bytes and data, by
 * sign algorithm: 2 DES MAC MD5 (RFC 1964 1.2.1.1), 4 HMAC MD5 with usage 15 truncated to 8 bytes
 * (RFC 4757 7.2), 5 HMAC SHA1 DES3-KD with usage 23 (RFC 3961).
 */
class WrapCrypto
{
	private final byte[] header;
	private final byte[] data;
	private final EncryptionKey key;
	private final int signAlg;
	private final boolean withHeader;
	private byte[] output;

	/** @param withHeader true: the checksum covers the header, then the data; false: the data alone */
	WrapCrypto (byte[] header, byte[] data, EncryptionKey key, int signAlg, boolean withHeader)
	{
		this.header = header;
		this.data = data;
		this.key = key;
		this.signAlg = signAlg;
		this.withHeader = withHeader;
	}

	/** computes the checksum */
	WrapCrypto process () throws GSSException
	{
		byte[] in = data;
		if (withHeader)
		{
			in = Arrays.copyOf (header, 8 + data.length);
			System.arraycopy (data, 0, in, 8, data.length);
		}
		try{
			switch (signAlg)
			{
				case 2: // DES-CBC MAC (zero IV, last block) of the MD5 of the input
					Cipher des = Cipher.getInstance ("DES/CBC/NoPadding");
					des.init (Cipher.ENCRYPT_MODE, Krb5Token.makeDesKey (key.getBytes ()), new IvParameterSpec (new byte[8]));
					// MD5 gives 16 bytes, two DES blocks, so NoPadding fits; bytes 8 to 15 are the
					// last CBC block.
					output = Arrays.copyOfRange (des.doFinal (MessageDigest.getInstance ("MD5").digest (in)), 8, 16);
					break;
				case 4:
					// Usage 15, and only the first 8 bytes of the checksum are kept.
					output = Arrays.copyOf (new ArcFourHmacEType ().checksum (in, key.getBytes (), 15), 8);
					break;
				case 5: // HMAC-SHA1 with the key derived for usage 23 (KG_USAGE_SIGN) and 0x99
					byte[] kc = Des3EType.deriveKey (key.getBytes (),
							new byte[] {0, 0, 0, (byte) Des3EType.KD_GSS_DES_MIC, Des3EType.KD_CHECKSUM});
					// The whole HMAC-SHA1 output, 20 bytes, is kept.
					output = CryptoUtil.hmac (Mac.getInstance ("HmacSHA1"), kc, in);
					break;
				default:
					I18NException.throwGSSException (GSSException.BAD_QOP, 0, "Unknown sign algorithm {0}",
							new Integer[]{signAlg});
			}
		}catch (GSSException e) {
			// Lets the BAD_QOP of the default branch through; other failures become FAILURE.
			throw e;
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0, "Checksum failed: {0}",
					new String[]{e.toString ()});
		}
		return this;
	}

	/** returns the checksum, computing it first if need be */
	byte[] getOutput () throws GSSException
	{
		// Computed once and reused; calling process again recomputes it.
		if (output == null)
			process ();
		return output;
	}

	/** tells whether the checksum equals the given one */
	boolean matches (byte[] expected) throws GSSException
	{
		return MessageDigest.isEqual (getOutput (), expected);
	}
}
