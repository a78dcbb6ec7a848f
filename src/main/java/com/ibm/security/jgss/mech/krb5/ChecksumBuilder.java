package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Computes and verifies a keyed checksum over a header and a body.
 */
class ChecksumBuilder {
    private byte[] header = null;
    private byte[] body = null;
    private int eType = 0;
    private EncryptionKey key;
    private boolean initiator = false;
    private byte[] checksum = null;
    private Debug debug = new Debug();
    private int keyUsage;

   
    /**
     * Check that the supplied body is 8 or 16 bytes.
     *
     * @param body the checksum body.
     * @param header the checksum header.
     * @param key The key used to build the checksum.
     */
    ChecksumBuilder(byte[] body, 
    				byte[] header, 
    				EncryptionKey key) 
					throws GSSException {
    	if (body.length != 8) {
    		if (body.length != 16) 
    			I18NException.throwGSSException(GSSException.BAD_STATUS, 0, 
				strings[5], new Integer[]  {
				new Integer(8),
				new Integer(body.length)});
    	}
 	
    	this.header = header;
	    this.body =  body;
	    this.key = key;
    }
    
    /**
     * Check that the supplied body is 8 or 16 bytes.
     *
     * @param body the checksum body.
     * @param header the checksum header.
     * @param key The key used to build the checksum.
     * @param keyUsage The key usage passed to the checksum.
     */
    ChecksumBuilder(byte[] body, 
    				byte[] header, 
    				EncryptionKey key,
    				int keyUsage) 
					throws GSSException {
    	if (body.length != 8) {
    		if (body.length != 16) 
    			I18NException.throwGSSException(GSSException.BAD_STATUS, 0, 
				strings[11], new Integer[]  {
				new Integer(8),
				new Integer(body.length)});
    	}
 	
    	this.header = header;
	    this.body =  body;
	    this.key = key;
	    this.keyUsage = keyUsage;
    }
    /**
     * Used to build a checksum for an outgoing message.
     *
     * @param body the checksum body.
     * @param header the checksum header.
     * @param key The key used to build the checksum.
     * @param initiator The initiator flag.
     * @param keyUsage The key usage passed to the checksum.
     */
    ChecksumBuilder(byte[] body, 
    			byte[] header, 
    			EncryptionKey key, 
    			boolean initiator,
    			int keyUsage) 
    			throws GSSException {
    	this(body,header,key);
        this.initiator = initiator;
        this.keyUsage = keyUsage;
    }

    /**
     * Used by {@link #withChecksum() withChecksum} to carry the computed checksum.
     *
     * @param body the checksum body.
     * @param header the checksum header.
     * @param key The key used to build the checksum.
     * @param checksum The computed checksum.
     * @param initiator The initiator flag.
     * @param keyUsage The key usage passed to the checksum.
     */
    private ChecksumBuilder(byte[] body, 
    			byte[] header, 
    			EncryptionKey key,
    			byte[] checksum,
				boolean initiator,
				int keyUsage) 
				throws GSSException {
    	this(body, header, key);
    	this.checksum = checksum;
    	this.initiator = initiator;
    	this.keyUsage = keyUsage;
    }
    
    /**
     * Compute the checksum depending on the etype of the key.
     *
     * @return the checksum in a ChecksumBuilder.
     */
    ChecksumBuilder
    	withChecksum() 
    	throws GSSException {
    	try { 
    		byte[] b = null;
    		switch(key.getEType()) {
    		case 17:
    			b = makeAes128Checksum();
    			break;
    		case 18:
    			b = makeAes256Checksum();
    			break;
    		default:
    			I18NException.throwGSSException(GSSException.BAD_QOP, 0,
    					strings[2],
    					new Integer[] {new Integer(key.getEType())});
    		}
    		debug.out(Debug.OPTS_CAT_MARSHAL,strings[0]);
    		debug.out(Debug.OPTS_CAT_MARSHAL,b);
    		return new ChecksumBuilder(body, header, key, b, initiator, keyUsage);
    	} catch (GSSException gsse) {
    		throw gsse;
    	} catch (Exception e) {
    		I18NException.throwGSSException(GSSException.FAILURE, 0,
    				strings[1], 
					new String[]  {
    				e.toString() });
    	}
    	return null;
    }
 
    /**
     * Build the checksum
     * 
     * @return the checksum.
     * 
     * @throws GSSException
     */
    byte[] buildChecksum() throws GSSException {
    	return withChecksum().getChecksum();
    }
    
    /**
     * Check that the checksum we came up with matches the given one.
     *
     * @param c2 The checksum to compare.
     * @return true if the given checksum matches ours.
     */
    boolean verifyChecksum(byte[] c2) 
    				throws GSSException {
    	if (checksum == null) 
    		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
    				strings[10]);
    	return Arrays.equals(c2, checksum);
    }

    /**
     * Get the computed checksum or throw an exception.
     * 
     * @return The checksum.
     */
    byte[] getChecksum() throws GSSException {
    	if (checksum == null) 
    		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
    				strings[3]);
    	return checksum;
    }

    /**
     * Return the first 8 bytes of the input.
     */
    byte[] head8(byte[] b) 		
    	throws GSSException {
    	if (b.length==8)
    		return b;
    	if (b.length > 8) {
    		byte[] b2 = new byte[8];
    		System.arraycopy(b, 0, b2, 0, 8);
    		return b2;
    	}
    	else 
    		I18NException.throwGSSException(GSSException.BAD_MIC, 0,
    				strings[4], 
					new Integer[]{
			            new Integer(b.length),
			            new Integer(8)});
    	return null;
    }
    
    /**
     * Return the second 8 bytes of the input.
     *
     */
    byte[] second8(byte[] b) 		
    	throws GSSException {
    	if (b.length >= 16) {
    		byte[] b2 = new byte[8];
    		System.arraycopy(b, 8, b2, 0, 8);
    		return b2;
    	}
    	I18NException.throwGSSException(GSSException.BAD_MIC, 0,
    				strings[6], 
					new Integer[]{
			            new Integer(b.length),
			            new Integer(8)});
    	return null;
    }
    
    /**
     * make checksum
     *   
     * @param checksumLength
     * @param cst - checksum type
     * @return byte[] - checksum
     * @throws GSSException
     */
    private byte[] makeChecksum(int checksumLength,
    		   int cst) throws GSSException  {
		try {
	    	byte[] h8b8 = new byte[body.length+header.length];
	    	System.arraycopy(header, 0, h8b8, 0, header.length);
	    	System.arraycopy(body, 0, h8b8, header.length, body.length);
	    	Checksum c = new Checksum(cst, h8b8, key, keyUsage);
        	byte[] b = c.getBytes();
        	if (b.length != checksumLength)
        		I18NException.throwGSSException(GSSException.FAILURE, 0, 
				    	strings[8], new Integer[]{
				    	new Integer(b.length),
                        new Integer(12)
	        });
	        return b;
	     } catch (GSSException gsse) {
	    	 throw gsse;
	     } catch (Exception e) {
	    	   I18NException.throwGSSException(GSSException.FAILURE, 0,
	    			   strings[9], new String[]{
	    			   strings[7], e.toString() });
	     }
	     return null;

    }
    /**
     * Make a 12 byte checksum of checksum type 15, used for etype 17.
     *
     * @return the checksum.
     */
	private byte[] makeAes128Checksum() 
					throws GSSException {
		return makeChecksum(12, 15);
    }

	/**
	 * Make a 12 byte checksum of checksum type 16, used for etype 18.
	 * @return byte[] - Checksum
	 * @throws GSSException
	 */
	private byte[] makeAes256Checksum() 
					throws GSSException {
		return makeChecksum(12, 16);
    }	
	
	private static final String[] strings;
	static {
	    String[] s = new String[]  {"", "", "", "", "", "", "", "", "", "", "", ""};
	    // each character is xored with a key chosen by its position
	    for (int i = 0; i < s.length; i++) {
	    	char[] b1 = (s[i]).toCharArray();
	        for (int i2 = 0; i2 < b1.length; i2++) {
	        	b1[i2] = (char)(b1[i2] ^ (i2 % 5 	== 0 ? (char)63 : 
	    	i2 % 5 == 1 ? (char)49 : i2 % 5 == 2 ? (char)97 : i2 % 5 == 3 ? (char)46 : 
	    	  (char)102));
	        }
	          s[i] = new String(b1).intern();
	    }
	    strings = s;
	}
}
