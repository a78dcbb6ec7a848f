/*
 * Turns a 32-bit sequence number into the 8-byte sequence field of a Kerberos token and back
 * again. The number goes little-endian into bytes 0-3. Bytes 4-7 carry a direction filler: 0x00
 * when sent by the initiator, 0xFF otherwise. The key's enctype picks the transform in the encrypt
 * and decrypt paths: 16 goes through des3Crypt, 17 and 18 keep the bytes unchanged, and any other
 * uses a DES cipher from Krb5Token.makeDesKey with check[0..7] as the IV. Errors surface as
 * GSSException with messages from the decoded strings table.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class Krb5SeqCipher
{
	private Debug debug = new Debug ();

	private HexDumpEncoder hexEncoder = new HexDumpEncoder ();

	/** encrypts a 4 byte sequence number according to the RFC. 
	The method of encryption depends upon the enctype of the Kerberos token */
	byte[] encryptSeqNumber (int seqNumber, boolean initiator, byte[] check, EncryptionKey subkey) throws GSSException
	{
		try{
			byte[] data = new byte[8];
			Krb5Token.writeIntLittleEndian (seqNumber, data, 0);
			// Cast to byte, -1 becomes 0xFF, so sequence number 5 sent by the acceptor gives 05 00
			// 00 00 FF FF FF FF.
			int direction = 0;
			if (!initiator)
			{
				direction = -1;
			}
			for (int i = 4; i < 8; i++)
			{
				data [i] = (byte) direction;
			}
			debug.out (Debug.OPTS_CAT_MARSHAL, strings[4] + seqNumber);
			debug.out (Debug.OPTS_CAT_MARSHAL, data);
			byte[] answer = null;
			
			if (subkey.getEType () == 16)
				answer = des3Crypt (data, subkey.getBytes (), check, 1);
			else if ((subkey.getEType () == 18) || (subkey.getEType () == 17))
				answer = data; // AES case should be ok, fall through 
			else
			{
				// any other enctype uses a DES key
				Cipher cipher = Cipher.getInstance (strings[3]); 
				// Only the first 8 bytes of check become the IV; a shorter check makes this
				// constructor throw, which the catch below reports as FAILURE.
				IvParameterSpec ivs = new IvParameterSpec (check, 0, 8);
				cipher.init (Cipher.ENCRYPT_MODE, Krb5Token.makeDesKey (subkey.getBytes ()), ivs, new SecureRandom ());
				answer = cipher.doFinal (data);
			}
			// The result must be exactly one 8-byte block; any other length, such as a padded
			// 16-byte output, is rejected as FAILURE.
			if (answer.length != 8)
			{
				I18NException.throwGSSException (GSSException.FAILURE, 0,
						strings[5], new Integer[]{new Integer (answer.length), new Integer(8)});
			}
			debug.out (Debug.OPTS_CAT_MARSHAL, strings[1] + hexEncoder.encode (answer));
			return answer;
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					strings[2], new String[]{e.toString()});
		}
		return null;	// unreachable
	}
	
	/**
	 * Builds the same little-endian field as encryptSeqNumber without any cipher; bytes 4-7 stay
	 * zero whatever initiator is, and the enctype only decides whether a debug line is written.
	 */
	byte[] encodeSeqNumber (int seqNumber, boolean initiator, EncryptionKey subkey) throws GSSException {
		byte[] data = new byte[8];
		Krb5Token.writeIntLittleEndian (seqNumber, data, 0);
		if ((subkey.getEType () == 17) || 
				(subkey.getEType () == 18)) {		
				debug.out (Debug.OPTS_CAT_MARSHAL, strings[16] + hexEncoder.encode (data));
				return data; // AES case should be ok, fall through 
		}
		return data;
	}

	
	/**	decrypts the 4 byte sequence number
	@return the sequence number */
	int decryptSeqNumber (byte[] checksum, boolean initiator, byte[] check, EncryptionKey subkey) throws GSSException
	{
		try{
			// Works on a copy, so the caller's checksum array is never handed to the cipher.
			byte[] data = new byte[checksum.length];
			System.arraycopy (checksum, 0, data, 0, checksum.length);
			byte[] answer = null;
			
			if (subkey.getEType () == 16)
				answer = des3Crypt (data, subkey.getBytes (), check, 2);
			else if ((subkey.getEType () == 18) || (subkey.getEType () == 17))
				answer = data; // AES case should be ok, fall through 
			else
			{
				Cipher cipher = Cipher.getInstance (strings[15]);
				IvParameterSpec ivs = new IvParameterSpec (check, 0, 8);
				cipher.init (Cipher.DECRYPT_MODE, Krb5Token.makeDesKey (subkey.getBytes ()), ivs, new SecureRandom ());
				answer = cipher.doFinal (data);
			}
			if (answer.length != 8)
			{
				I18NException.throwGSSException (GSSException.FAILURE, 0,
						strings[10], new Integer[]{new Integer (answer.length), new Integer(8)});
			}
			debug.out (Debug.OPTS_CAT_UNMARSHAL, strings[13] + hexEncoder.encode (answer));
			// Now check that the end of the 4 byte sequence is appropriately filled
			int direction = initiator ? -1 : 0;
			for (int i = 4; i < 8; i++)
			{
				// A single mismatched filler byte is reported as BAD_MIC rather than FAILURE.
				if (answer [i] != (byte) direction)
				{
					I18NException.throwGSSException (GSSException.BAD_MIC, 0,
						strings[14]);
				}
			}
			int number = Krb5Token.readIntLittleEndian (answer);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, strings[11] + number);
			return number;
		}catch (GSSException g) {
			throw g;
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					strings[12], new String[]{e.toString()});
		}
		return -1; // unreachable
	}
	
	
	/**
	 * Reads back the field written by encodeSeqNumber and checks only that it is 8 bytes long; the
	 * filler bytes are not inspected and initiator is unused.
	 */
	int decodeSeqNumber (byte[] checksum, boolean initiator, EncryptionKey subkey) throws GSSException {
		try {
			byte[] data = new byte[checksum.length];
			System.arraycopy (checksum, 0, data, 0, checksum.length);
			byte[] answer = null;
			if ((subkey.getEType () == 17) || (subkey.getEType () == 18))
				answer = data; // AES case should be ok, fall through 
			if (answer.length != 8) {
				I18NException.throwGSSException (GSSException.FAILURE, 0,
						strings[7], new Integer[]{new Integer (answer.length), new Integer(8)});
			}
			debug.out (Debug.OPTS_CAT_UNMARSHAL, strings[6] + hexEncoder.encode (answer));
			int number = Krb5Token.readIntLittleEndian (answer);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, strings[8] + number);
			return number;
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					strings[9], new String[]{e.toString()});
		}
		return -1; // unreachable
	}

	/** flag 1 for encryption, flag 2 for decryption  */
	private byte[] des3Crypt (byte[] msg, byte[] keyBytes, byte[] check, int flag) throws Exception
	{
		// check must hold at least 8 bytes; only bytes 0-7 are copied into the IV, so a 16-byte
		// checksum contributes just its first half.
		if (check.length < 8)
		{
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					strings[0], new Integer[]{new Integer (check.length), new Integer(8)});
		}
		byte[] ivec = new byte[8];
		System.arraycopy (check, 0, ivec, 0, 8); // 8 bytes get copied

		return Des3EType.des3encrypt (msg, ivec, keyBytes, flag);
	}

	/** XOR-decodes each string with a repeating 5 character key */
	private static String[] decode (String[] encoded)
	{
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray ();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				// The key cycles with period 5, so character 7 is XORed with the case-2 value;
				// applying decode twice returns the input.
				switch (i % 5)
				{
					case 0:
						key = 59;
						break;
					case 1:
						key = 56;
						break;
					case 2:
						key = 61;
						break;
					case 3:
						key = 65;
						break;
					default:
						key = 46;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			// Interning lets equal decoded strings share one instance.
			decoded[n] = new String (chars).intern ();
		}
		return decoded;
	}
	
	// encoded strings, decoded once at class load
	private static final String [] strings = decode (new String[] {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""});
}
