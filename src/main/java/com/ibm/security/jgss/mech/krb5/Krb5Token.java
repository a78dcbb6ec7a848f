package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** Token superclass for the Kerberos v5 mechanism. Writes and reads the token header. */

abstract class Krb5Token
{

	/////////////////////////////////////////////////////////////////////////////////////////
	// The abstract methods below determine the byte sequence corresponding to the
	// RFC token and give access to a further token

	abstract byte[] wrap () throws GSSException;

	abstract Krb5Token unwrap () throws GSSException;
	
	/////////////////////////////////////////////////////////////////////////////////////////	
	
	/** wraps the mech Token and returns an asn1 encoded byte stream according to the RFC.*/
	byte[] wrapToken (byte[] arg) throws GSSException
	{
		TokenHeader header = new TokenHeader (GSSManagerImpl.MECH_TYPE_KRB5, arg); 
		return header.asn1Encode ();
	}

	/////////////////////////////////////////////////////////////////////////////////////////

	/** reads an RFC 1964 message and returns just the mech token, with no TokenHeader */
	static byte[] unwrapToken (byte [] message, int startOffset, int sizeOfMessage) throws GSSException
	{
		try{
			byte[] inToken = new byte[sizeOfMessage];
			System.arraycopy (message, startOffset, inToken, 0, sizeOfMessage);
			TokenHeader header = new TokenHeader (inToken, true);
			Oid mechName = header.getMechanism ();
			if (!(mechName.equals (GSSManagerImpl.MECH_TYPE_KRB5)))
				I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0,
					strings[1], new String[]{mechName.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});
			return header.getMechToken ();
		}catch (GSSException g) {
			throw g;
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					strings[0], new String[]{e.toString()});
		}
		return null; // unreachable
	}

	/////////////////////////////////////////////////////////////////////////////////////////

	/** reads the incoming stream for an RFC 1964 message */
	static byte[] readToken (InputStream in) throws GSSException
	{
		try{
			TokenHeader header = new TokenHeader (in, true); 
			Oid mechName = header.getMechanism ();
			if (!(mechName.equals (GSSManagerImpl.MECH_TYPE_KRB5)))
				I18NException.throwGSSException (GSSException.DEFECTIVE_TOKEN, 0,
					strings[6], new String[]{mechName.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});
			return header.getMechToken ();
		}catch (GSSException g) {
			throw g;
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
					strings[7], new String[]{e.toString()});
		}
		return null; // unreachable
	}
	
	////////////////////////////////////////////////////////////////////////////////////////

	/* constant values */
	final static byte zeroByte = (byte)0x00;
	final static byte allOnesByte = (byte)0xFF;
	final static byte pairMask[] = new byte[] {(byte)0xFF, (byte)0xFF};

	protected static final int fifteen = 15;
	static final int sixteen = 16;
	protected static final int zero = 0;
	static final int one = 1;
	static final int two = 2;
	static final int three = 3;
	protected static final int thirteen = 13;
	static final int eightA = 8 ;
	static final int eightB = 8;
	static final int eightC = 8;
	final static int zeroInt = 0;
	final static int twoInt = 2;
	final static int fourInt = 4;
	final static int sixInt = 6;
	protected static byte[] oneBytes = new byte[]{1};
	protected static byte[] twoBytes = new byte[]{2};
	protected static byte[] fourBytes = new byte[]{4};
	protected static final int zeroB = 0;
	protected static final int zeroC = 0;
	protected static final int twentyTwo = 22;
	protected static final int twentyThree = 23;
	protected static final int twentyFour = 24;
	protected static final int twentyFive = 25;
	////////////////////////////////////////////////////////////////////////////////////////	
	/** converts the input integer to an array of len bytes (at most 4), least significant byte first */
	static byte[] intToBytes (int i, int len)
	{
		if (len > 4 || len < 0 )
			len = 4;
		if (len == 0)
			return null;
		byte[] ans = new byte[len];
		for (int j = 0; j < len; j ++)
		{
			ans[j] = (byte)(i & 0xFF);
	        i >>>= 8;
		}
		return ans;     		
	}

	/** converts the input integer to a 4 byte array */
	static byte[] intToBytes (int i)
	{
		return intToBytes (i , 4);
	}

	/**writes the input integer to bytes 4 bytes from offset , least significant byte first */
	static void writeIntLittleEndian (int i, byte[] bytes, int offset)
	{
		// I only need 4 bytes, padded if i < 0		
		for (int j = 0; j < 4; j++)
		{
       		bytes [j + offset] = (byte) (i & 0xFF);
        	i = i >>> 8;
		}
	}
	
	/** reads 4 bytes from the input (least significant byte first) and returns the int */
	static int readIntLittleEndian (byte[] bytes)
	{
		int ans = 0;
		// int are always 4 bytes
		for (int i = 4; --i >= 0; )
		{
			ans = ans <<8;
			ans = ans | (bytes[i] & 0xFF);
		}
		return ans;
	}

	/** reads the first len bytes (at most 4) from the input (least significant byte first) and returns the int */
	static int readIntLittleEndianAt (byte[] bytes, int len)
	{
		int ans = 0;
		if (len > 4)
			len = 4;
		else if (len < 0)
			return 0;
		for (int i = len; --i >= 0; )
		{
			ans = ans <<8;
			ans = ans | (bytes[i] & 0xFF);
		}
		return ans;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	
	/** generates DESKey from bytes */
	static SecretKey makeDesKey (byte[] rawKeyBytes) throws GSSException
	{
		try{
			SecretKeyFactory sk = SecretKeyFactory.getInstance (strings[8]);
			return sk.generateSecret (new DESKeySpec (rawKeyBytes));
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE,0,
					strings[9],new String[]{ e.toString()});
			return null; // unreachable, shushing compiler gripes
		}	
	}

	static SecretKey makeAesKey (byte[] rawKeyBytes) throws GSSException
	{
		try{
			SecretKeyFactory sk = SecretKeyFactory.getInstance (strings[4]);
			return sk.generateSecret (new AESKeySpec (rawKeyBytes));
		}catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE,0,
					strings[5],new String[]{ e.toString()});
			return null; // unreachable, shushing compiler gripes
		}	
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	
	protected static Debug debug = new Debug ();
	
	////////////////////////////////////////////////////////////////////////////////////////
	
	/** writes the integer to the array, most significant first */
	static void writeIntBigEndian(int i,  byte[] a)
	{
		if (null == a)
			I18NException.throwIllegalArgumentException (strings[11]);
		if (a.length < 4)
			I18NException.throwIllegalArgumentException (strings[10], new Integer[]{new Integer(4)});
	    a[0] = (byte)(i >>> 24 & 0xFF);
	    a[1] = (byte)(i >>> 16 & 0xFF);
	    a[2] = (byte)(i >>> 8 & 0xFF);
	    a[3] = (byte)(i >>> 0 & 0xFF);
	}
	

	/** reads the integer from array, most significant first */
	static int readIntBigEndian (byte[] a )
	{
		if (null == a)
			I18NException.throwIllegalArgumentException (strings[2]);
		if (a.length < 4 )
			I18NException.throwIllegalArgumentException (strings[3], new Integer[]{new Integer(4)});
		
		return  ((a[0]&0xFF)<<24) | ((a[1]&0xFF)<<16) | ((a[2]&0xFF)<<8) | (a[3]&0xFF)<<0;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	
	protected EncryptionKey key = null; // the token's key

	/** XOR-decodes each string with a repeating 5 character key */
	private static String[] decode (String[] encoded)
	{
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray ();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 5)
				{
					case 0:
						mask = 30;
						break;
					case 1:
						mask = 74;
						break;
					case 2:
						mask = 104;
						break;
					case 3:
						mask = 103;
						break;
					default:
						mask = 67;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			decoded[n] = new String (chars).intern ();
		}
		return decoded;
	}
	
	// encoded strings, decoded once at class load
	private static final String [] strings = decode (new String[] {
			"", "", "", "", "", "", "", "", "", "", "", ""});
}
