/*
 * Serializes a GSS channel binding into bytes, digests them and checks a received digest against
 * the result. The constructor copies the initiator and acceptor addresses into HostAddress objects
 * and the application data into a private array. buildBindingBytes then writes those three fields
 * in order, and computeDigest hashes the output. Both results are cached in fields, and the order
 * matters: computeDigest fails with UNAVAILABLE until bytes are built, which verify ensures.
 * checkBinding is the static entry and accepts any digest when no binding is given.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 *         Channel binding information: the initiator and acceptor
 *         addresses and the application data of a {@link ChannelBinding}.
 *         <p>
 *         The addresses and the application data are written into the
 *         binding bytes, whose digest is compared against a received
 *         digest value. A missing address or missing data is written
 *         as zero octets.
 */
class ChannelBindings extends ChannelBinding {
    /**
     * Cached by buildBindingBytes; it is not rebuilt if the package-visible fields below change
     * later.
     */
    private byte[] bindingBytes = null;
    /**
     * Cached by computeDigest and reused by every later verify.
     */
    private byte[] digest = null;
    HostAddress initiatorHostAddress = null;
    HostAddress acceptorHostAddress = null;
    byte[] applicationData = null;
    
    /*
     * Copies the addresses and the application data of the given binding.
     */
    ChannelBindings(ChannelBinding b) {
        super(b.getInitiatorAddress(),b.getAcceptorAddress(), 
        		b.getApplicationData());
        InetAddress iAddr = b.getInitiatorAddress();
        InetAddress aAddr = b.getAcceptorAddress();
        byte [] appData = b.getApplicationData();
        // A null address stays null and is later written as two zero fields.
        if (iAddr != null)
        	initiatorHostAddress = new HostAddress(iAddr);
        if (aAddr != null)
        	acceptorHostAddress = new HostAddress(aAddr);
        // The data is copied, so later changes to the caller's array do not alter the binding.
        if (appData != null) {
        	applicationData = new byte[appData.length];
        	System.arraycopy(appData, 0, applicationData, 0, appData.length);
        }
    }
    
    /**
     * Each address is written as type, length and raw bytes, with the integers produced by
     * Krb5Token.intToBytes, then the application data is written as length and bytes. A missing
     * part is written as the four-byte zeros array per integer, so no addresses and no data give 8
     * + 8 + 4 = 20 zero bytes. The result is also stored in bindingBytes.
     */
    byte[] buildBindingBytes() {
    	ByteArrayOutputStream bindingsByteStream = new ByteArrayOutputStream();
    	byte [] ia;
    	if (initiatorHostAddress != null) {
    		ia = Krb5Token.intToBytes(initiatorHostAddress.addrType);
    		bindingsByteStream.write(ia,0,ia.length);
    		// An address without raw bytes keeps its type but gets a single zero field in place of
    		// length and bytes.
    		if (initiatorHostAddress.address != null) {
    			ia = Krb5Token.intToBytes(initiatorHostAddress.address.length);
    			bindingsByteStream.write(ia,0,ia.length);
    			bindingsByteStream.write(initiatorHostAddress.address,0,initiatorHostAddress.address.length);
    		} else
    			bindingsByteStream.write(zeros,0,zeros.length);
    	} else {
    		bindingsByteStream.write(zeros,0,zeros.length);		
    		bindingsByteStream.write(zeros,0,zeros.length);
    	}
    	
    	if (acceptorHostAddress != null) {
     		ia = Krb5Token.intToBytes(acceptorHostAddress.addrType);
    		bindingsByteStream.write(ia,0,ia.length);
    		if (acceptorHostAddress.address != null) {
    			ia = Krb5Token.intToBytes(acceptorHostAddress.address.length);
    			bindingsByteStream.write(ia,0,ia.length);
    			bindingsByteStream.write(acceptorHostAddress.address,0,acceptorHostAddress.address.length);
    		} else
    			bindingsByteStream.write(zeros,0,zeros.length);
    	} else {
    		bindingsByteStream.write(zeros,0,zeros.length);		
    		bindingsByteStream.write(zeros,0,zeros.length);
    	}
    	
    	if (applicationData != null) {
    		byte[] lengthBytes = Krb5Token.intToBytes(applicationData.length);
    		bindingsByteStream.write(lengthBytes,0,lengthBytes.length);
    		bindingsByteStream.write(applicationData,0,applicationData.length);
    	} else {
    		bindingsByteStream.write(zeros,0,zeros.length);		
    	}
    	bindingBytes = bindingsByteStream.toByteArray();
    	debug.out(Debug.OPTS_CAT_MARSHAL,strings[2]);
    	debug.out(Debug.OPTS_CAT_MARSHAL,bindingBytes);
    	return bindingBytes;
    }
    
    /**
     * Hashes bindingBytes with the algorithm named by strings[4] and expects 16 bytes, keeping the
     * result in digest. GSSExceptions pass through unchanged; any other failure, such as an
     * unavailable algorithm, becomes a GSSException with FAILURE.
     */
    byte[] computeDigest()
    		throws GSSException {
    	if (bindingBytes == null)
    		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
    				strings[3]);
    	try {
    		MessageDigest messageDigest = MessageDigest.getInstance(strings[4]);
    		messageDigest.update(bindingBytes);
    		digest = messageDigest.digest();
    		if (digest.length != 16) {
    			digest = null;
    			I18NException.throwGSSException(GSSException.FAILURE, 0,
    					strings[6], new Integer[]{
    					new Integer(digest.length),
						new Integer(16)});
    		}
    		debug.out(Debug.OPTS_CAT_MARSHAL,strings[5]);
    		debug.out(Debug.OPTS_CAT_MARSHAL,digest);
    		return digest;
    	} catch (GSSException gsse) {
    		throw gsse;
    	} catch (Exception e) {
    		I18NException.throwGSSException(GSSException.FAILURE, 0,
    				strings[7], new String[]{
    				e.toString()});
    		return null;
    	}
    }
	
    static byte[] zeroDigest() {
    	byte[] zeroDigest = new byte[16];
    	for (int i = 0; i < zeroDigest.length; i++)
    		zeroDigest[i] = 0;
    	debug.out(Debug.OPTS_CAT_MARSHAL,strings[1]);
        return zeroDigest;
    }
   
    /**
     * Verify that the given digest matches the digest of this binding.
     *
     * @param digest
     * @return true if the given digest matches my digest
     * @throws GSSException
     */
    private boolean verify(byte[] digest) 
    		throws GSSException {
    	// A null received digest is an error, not a mismatch.
    	if (digest == null)
    		I18NException.throwGSSException(GSSException.FAILURE, 0,
    				strings[0]);
    	if (bindingBytes == null)
    		buildBindingBytes();
    	if (this.digest == null)
    		computeDigest();
    	return Arrays.equals(this.digest, digest);
    }
 
    protected static boolean checkBinding(ChannelBindings cb, 
    		byte[]digest) 
    		throws GSSException {
    	// With cb null, verify is skipped and any digest, even null, is accepted.
    	boolean b = true;
    	if (cb != null)
    		b = cb.verify(digest);
    	return b;
    }
    
    @Override
    public boolean equals(Object anObject) { 
    	try {
	    	   if ((anObject == null) || !(anObject instanceof ChannelBindings))
	    		   return super.equals(anObject);
	    	   ChannelBindings b = (ChannelBindings)anObject;
	    	   // Two null application data arrays count as equal under Arrays.equals.
	    	   if (!Arrays.equals(applicationData,b.applicationData))
	    		   return false;
	    	   // An address matches when both are null or when HostAddress.equals holds.
	    	   if (!((initiatorHostAddress == null && b.initiatorHostAddress == null) ||
	    		     (initiatorHostAddress != null && 
	    		      initiatorHostAddress.equals(b.initiatorHostAddress))))
	    		   return false;
	    	   return ((acceptorHostAddress == null && b.acceptorHostAddress == null) ||
	    	           (acceptorHostAddress != null && 
	    	            acceptorHostAddress.equals(b.acceptorHostAddress)));   	    	   
	    } catch (Exception e) {
	    	// Any exception while comparing makes the objects unequal instead of propagating.
	    	return false;
	    }
    }
    
    HostAddress getInitiatorHostAddress() {
    	return initiatorHostAddress;
    }
	private static  Debug debug = new Debug();

	private static final String[] strings;
	static {
	    String[] s = new String[]  {"", "", "", "", "", "", "", ""};
	    // each character is xored with a key chosen by its position
	    for (int i = 0; i < s.length; i++) {
	    	char[] b1 = (s[i]).toCharArray();
	        for (int i2 = 0; i2 < b1.length; i2++) {
	        	b1[i2] = (char)(b1[i2] ^ (i2 % 5 	== 0 ? (char)34 : 
	    	i2 % 5 == 1 ? (char)85 : i2 % 5 == 2 ? (char)35 : i2 % 5 == 3 ? (char)75 : 
	    	  (char)25));
	        }
	          s[i] = new String(b1).intern();
	    }
	    strings = s;
	}
    
	/**
	 * Four zero bytes written for each missing integer in buildBindingBytes.
	 */
	static final byte[] zeros = {0,0,0,0};
}
