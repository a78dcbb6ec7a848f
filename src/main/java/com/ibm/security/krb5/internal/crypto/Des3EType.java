package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * This class implements the krb5 triple des encryption type.
 * 
 * The des3-cbc-sha1 encryption type is built on the Triple DES block
 * cipher used with an initialization vector. The three DES keys are
 * contained within the triple DES protocol key. Unless an initialization
 * vector is given, a zero initialization vector is used. The block size
 * is 8 bytes.
 * 
 * A random confounder for this encryption type is generated as a random 
 * block of 8 octets.
 * 
 * The zero-octet padding for this encryption type pads to a multiple 
 * of the block size.
 */
public final class Des3EType extends EncryptionType {

    // Constants passed as usage to various encryption methods.
    public static final int KD_AS_REQ_PA_ENC_TS		= 1;
    public static final int KD_KDC_REP_TICKET 		= 2;
    public static final int KD_AS_REP_ENCPART 		= 3;
    public static final int KD_TGS_REQ_AD_SESSKEY 	= 4;
    public static final int KD_TGS_REQ_AD_SUBKEY 	= 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM 	= 6;
    public static final int KD_TGS_REQ_AUTH 		= 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY 	= 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY 	= 9;
    public static final int KD_AP_REQ_AUTH_CKSUM 	= 10;
    public static final int KD_AP_REQ_AUTH 		= 11;
    public static final int KD_AP_REP_ENCPART 		= 12;
    public static final int KD_KRB_PRIV_ENCPART 	= 13;
    public static final int KD_KRB_CRED_ENCPART 	= 14;	
    public static final int KD_KRB_SAFE_CKSUM 		= 15;
    public static final int KD_APP_DATA_ENCRYPT 	= 16;
    public static final int KD_APP_DATA_CKSUM 		= 17;
    public static final int KD_KRB_ERROR_CKSUM 		= 18;
    public static final int KD_AD_KDCISSUED_CKSUM 	= 19;
    public static final int KD_AD_MTE 			= 20;
    public static final int KD_AD_ITE 			= 21;	
    public static final int KD_GSS_DES_WRAP 		= 22;	
    public static final int KD_GSS_DES_MIC 		= 23;	
    public static final int KD_GSS_DES_SEQ 		= 24;	
   
    // Last byte of the key derivation constant.
    public static final byte KD_CHECKSUM = (byte)0x99;
    public static final byte KD_ENCRYPTION = (byte)0xAA;
    public static final byte KD_INTEGRITY = (byte)0x55;
   
    public static final int KEY_SIZE = 24;          // Uses tripple keys.
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;         // Fixed DES block size.
    public static final int SHA1_DIGEST_SIZE = 20;
  
    // Holds decrypted data after decrypt() is called.
    private byte[] decrypted = null; 
    private static final byte[] KERBEROS = new byte[] {};
    private static final byte[] ZERO_IV = 
        new byte[] {
            0,0,0,0,0,0,0,0
    };

    /**
     * @return int type of the IETF DES3 type.
     */
    @Override
    public int eType() {
        return 16;
    }

    /**
     * @return byte[] the decrypted data or null
     */
    @Override
    public final byte[] decryptedData(byte[] data) {   	
        return decrypted; 
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    /**
     * Checksums are not calculated separately by this class.
     *
     * @return null
     */
    @Override
    public byte[] calculateChecksum(byte[] data, int usage) 
        throws KrbCryptoException {
        return null;
    }    

    /**
     * @return -1
     */
    @Override
    public int checksumSize() {
        return -1;
    }

    /**
     * @return -1
     */
    @Override
    public int checksumType() {
        return -1;
    }

    /**
     * @return key type of DES3. (16)
     */
    @Override
    public int keyType() {
        return 16;
    }

    /**
     * @return size of DES3 key. (24)
     */
    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * Calling this method is not supported.
     */
    @Override
    public final byte[] encrypt(byte[] data, 
        byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(
            strings[15]);
        return null;
    }

    /**
     * Calling this method is not supported.
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv)
	throws KrbApErrException, KrbCryptoException { 
	I18NException.throwUnsupportedOperationException(
		strings[30]);
    }

    /**
     * Calling this method is not supported.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key)
        throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(
            strings[37]);
	return null;
    }	

    /**
     * Calling this method is not supported.
     */
    @Override
    public final void decrypt(byte[] data, byte[] key)
	throws KrbApErrException, KrbCryptoException { 
	I18NException.throwUnsupportedOperationException(
		strings[38]);    
    }

    /**
     * Decrypts data. This method includes verification
     * of checksum of the decrypted data.
     *
     * @param data byte[] data to decrypt
     * @param key byte[] key to use
     * @param usage int usage number for key generation
     * @exception KrbCryptoException if decryption failes
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, int usage) 
	throws KrbApErrException, KrbCryptoException {	
	decrypt(data, key, null, usage);
    }
    
    /**
     * Decrypts data using the specified IV (zeros if null) and the
     * usage number. This method includes verification of checksum of 
     * the decrypted data.
     *
     * @param data byte[] data to decrypt
     * @param key byte[] key to use
     * @param iv byte[] IV to use
     * @param usage int usage number for key generation 
     * @exception KrbCryptoException if decryption failes
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, 
	byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {

	if(Krb5Debug.on(Krb5Debug.CRYPTO)) {	
	    StringBuffer bufStart = new StringBuffer(strings[22]);
	    bufStart.append(Thread.currentThread().getName());
	    bufStart.append(strings[19]);
	    (new Krb5Debug(bufStart.toString()))
		.out(Krb5Debug.CRYPTO, DES3 + strings[26] + usage);
	}
	
	checkInputs(data, key, iv, usage);

	// Verify that the input data is at least as long as the checksum.
	if(data.length < SHA1_DIGEST_SIZE) {
	    I18NException.throwIllegalArgumentException(strings[18]);
	}	
	
	if(iv == null) {
	    iv = ZERO_IV;
	}
	
	// Derived encryption and integrity keys; cleared when done.
	byte[] ke = null;
	byte[] ki = null;
	
	try {
	    // Derive the encryption key (ke) and the integrity key (ki)
	    // from the usage number (most significant byte first) followed
	    // by KD_ENCRYPTION or KD_INTEGRITY.
	    byte[] buf = new byte[5];
	    intToBytesMSBF(usage, buf);

	    // Retrieve encrypted data but exclude the checksum.
	    int len = data.length - SHA1_DIGEST_SIZE;
            byte[] encrypted = new byte[len];
            System.arraycopy(data, 0, encrypted, 0, len);

	    buf[4] = KD_ENCRYPTION;
	    ke = deriveKey(key, buf);

	    // Decrypt the encrypted data using the encryption key.
	    byte[] decrypted = des3encrypt(encrypted, iv, ke, Cipher.DECRYPT_MODE);
	    
	    // Now verify the checksum.

	    // Retrieve the user-to-be-proved checksum (i.e. that in the
	    // datastream).
	    byte[] checksumProvided = new byte[SHA1_DIGEST_SIZE];
	    System.arraycopy(data, len, checksumProvided, 0, SHA1_DIGEST_SIZE);

	    // Now compute the correct checksum using the integrity key.
	    buf[4] = KD_INTEGRITY;
	    ki = deriveKey(key, buf);
	    byte[] computedChecksum = hmacSha1(decrypted, ki);
    
	    // Do checksums match?
	    if(!Arrays.equals(computedChecksum, checksumProvided)) {
		if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
		    StringBuffer bufStartErr = new StringBuffer(strings[23]);
		    bufStartErr.append(Thread.currentThread().getName());
		    bufStartErr.append(strings[28]);
		    Krb5Debug bufKrb5Err = new Krb5Debug(bufStartErr.toString());
		    bufKrb5Err.out(Krb5Debug.CRYPTO, DES3 + strings[25]);
		    bufKrb5Err.out(Krb5Debug.CRYPTO, 
				 DES3 + strings[24] +
				 (new HexDumpEncoder()).encodeBuffer(checksumProvided));
		} 
		throw new KrbApErrException(31);
	    }

	    // Remove the confounder+padding bytes (i.e. the first
	    // block of data after decryption).
	    if(decrypted.length < BLOCK_SIZE) {
		throw new KrbApErrException(31, 
					    strings[29], null);
	    }
		
	    byte[] temp = new byte[decrypted.length - BLOCK_SIZE];
	    System.arraycopy(decrypted, BLOCK_SIZE, temp, 0, temp.length);
	    this.decrypted = temp;
		
	    if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
		StringBuffer bufStartErr = new StringBuffer(strings[20]);
		bufStartErr.append(Thread.currentThread().getName());
		bufStartErr.append(strings[21]);
		Krb5Debug bufKrb5Err = new Krb5Debug(bufStartErr.toString());
		bufKrb5Err.out(Krb5Debug.CRYPTO, DES3 + strings[27]);
		bufKrb5Err.out(Krb5Debug.CRYPTO, this.decrypted);
	    }
	}
	catch(KrbCryptoException e) {
	    throw e;
	}
	catch(Exception e) {
	    throw new KrbCryptoException(e.toString(), true);
	}	
	finally {
	    if(ke != null) {
		Arrays.fill(ke, (byte)0);
	    }
	    if(ki != null) {
		Arrays.fill(ki, (byte)0);
	    }
	}
    }

    /**
     * Encrypts data.
     *
     * @param data byte[] the data to encrypt
     * @param key byte[] key to use
     * @param usage int usage number
     * @return byte[] the encrypted data
     * @exception KrbCryptoException
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int usage) 
        throws KrbCryptoException {
	return encrypt(data, key, null, usage);
    }

    /**
     * Encrypts data using the specified IV (zeros if null).
     *
     * @param data byte[] the data to encrypt
     * @param key byte[] key to use
     * @param iv byte[] the initial vector to use
     * @param usage int usage number
     * @return byte[] the encrypted data
     * @exception KrbCryptoException
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, 
	byte[] iv, int usage) throws KrbCryptoException {

	if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
	    StringBuffer bufStart = new StringBuffer(strings[8]);
	    bufStart.append(Thread.currentThread().getName());
	    bufStart.append(strings[5]);
	    (new Krb5Debug(bufStart.toString())).out(Krb5Debug.CRYPTO, 
						     DES3 + strings[6] + usage);
	}
	
	checkInputs(data, key, iv, usage);
	
	if(iv == null) {
	    iv = ZERO_IV;
	}
		
	// Derive the encryption key (ke) and the integrity key (ki) from
	// the usage number (most significant byte first) followed by
	// KD_ENCRYPTION or KD_INTEGRITY.
	byte[] ke = null;
	byte[] ki = null;
	    
	try {	    
	    byte[] buf = new byte[5];
            intToBytesMSBF(usage, buf); 
	    buf[4] = KD_ENCRYPTION;
	    
	    ke =  deriveKey(key, buf);
	    
	    buf[4] = KD_INTEGRITY;
	    
	    ki =  deriveKey(key, buf);
	    
	    // 2. Calculate and enforce padding length
	    int padLength = 0;
	    int mod = data.length % BLOCK_SIZE;

	    if(mod != 0) {
		padLength = BLOCK_SIZE - mod;
	    }
	    
	    // 3. confounder (some random bytes)
	    byte[] confounder = Confounder.generate(BLOCK_SIZE);
	    
	    // 4. append padding (just expand buffer; defaults are 0's)
	    byte[] toEncrypt = new byte[confounder.length + 
                                        data.length + padLength];

	    try {
		System.arraycopy(confounder, 0, toEncrypt, 0, confounder.length);
		System.arraycopy(data, 0, toEncrypt, confounder.length, data.length);
		
		if(padLength != 0) {
		    Arrays.fill(toEncrypt, confounder.length+data.length, 
				toEncrypt.length, (byte)0);
		}

		
		// 5. encrypt result with ke
		byte[] encrypted = des3encrypt(toEncrypt, iv, ke, Cipher.ENCRYPT_MODE);
		
		// 6. calculate checksum of the plain data (4) using ki
		byte[] mac = hmacSha1(toEncrypt, ki);
		
		// 7. append (6) to (5)
		byte[] ret = new byte[encrypted.length + mac.length];
		System.arraycopy(encrypted, 0, ret, 0, encrypted.length);
		System.arraycopy(mac, 0, ret, encrypted.length, mac.length);
		
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
		    StringBuffer bufStartErr = 
			new StringBuffer(strings[3]);
		    bufStartErr.append(Thread.currentThread().getName());
		    bufStartErr.append(strings[4]);
		    Krb5Debug bufKrb5Err = 
			new Krb5Debug(bufStartErr.toString());
		    bufKrb5Err.out(Krb5Debug.CRYPTO, DES3 + strings[7]);
		    bufKrb5Err.out(Krb5Debug.CRYPTO, ret);
		}
		
		return ret;
	    }
	    catch(KrbCryptoException e) {
		throw e;
	    }
	}
	catch(KrbCryptoException e) {
	    throw e;
	}
	catch(Exception e) {
	    throw new KrbCryptoException(e.toString(), true);
	}
	finally {
	    if(ke != null) {
		Arrays.fill(ke, (byte)0);
	    }
	    if(ki != null) {
		Arrays.fill(ki, (byte)0);
	    }
	}
    }

    private void checkInputs(byte[] data, byte[] key, 
	byte[] iv, int usage) {
	
	if(data == null) {
	    I18NException.throwIllegalArgumentException(strings[48]);
	}
	
	if(key == null) {
	    I18NException.throwIllegalArgumentException(strings[45]);
	}
	
	if(key.length != KEY_SIZE) {
	    I18NException.throwIllegalArgumentException(strings[46],
    		                                        new Integer[]{new Integer(KEY_SIZE),
		                                                      new Integer(key.length)});
	}
	
	if(iv != null && iv.length != BLOCK_SIZE) {
	    I18NException.throwIllegalArgumentException(strings[47],
    		                                          new Integer[]{new Integer(BLOCK_SIZE),
		                                                        new Integer(iv.length)});
	}						  
    }

    /**
     * Encrypts the specified data with Triple-DES using the Java Security
     * crypto provider currently registered.
     *
     * <P>If an initial vector (iv) is not provided, a sequence of zeros 
     * is used.
     * @param data byte[] data data to encrypt
     * @param iv byte[] iv the initial vector (or null)
     * @param key byte[] key 24 byte triple key of Triple-DES
     * @param mode int the mode to perform (Cipher.ENCRYPT_MODE or 
     *                                      Cipher.DECRYPT_MODE)
     */
    public static final byte[] des3encrypt(byte[] data, byte[] iv, 
        byte[] key, int mode) throws KrbCryptoException { 
	
	try {    
	    // Create TDEA cipher.
	    Cipher des3 = Cipher.getInstance(strings[12]);
	    
	    // Use the raw key to create a TDEA key.
	    SecretKeySpec keyspec = new SecretKeySpec(key, strings[13]);
	    
	    // Use a zero IV if none is given.
	    if(iv == null) {
		iv = ZERO_IV;
	    }
	    
	    IvParameterSpec param = new IvParameterSpec(iv);
	    des3.init(mode, keyspec, param, new SecureRandom());
	    
	    byte[] ret = des3.doFinal(data);
	    
	    if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
		StringBuffer dtStart = new StringBuffer(strings[14]);
		dtStart.append(Thread.currentThread().getName());
		dtStart.append(strings[10]);
		Krb5Debug dtKrb5 = new Krb5Debug(dtStart.toString());
		dtKrb5.out(Krb5Debug.CRYPTO, DES3 + strings[11]);
		dtKrb5.out(Krb5Debug.CRYPTO, ret);
	    }
	    
	    return ret;
	}
	catch(Exception e) {
	    throw new KrbCryptoException(e.toString(), true);
	}
    }
    
    /*
     * Performs a hash of the data using HMAC-SHA-1.
     *
     * @param data byte[] data to hash
     * @param key byte[] key to use
     * @return byte[] the 160-bit hash
     */
    static final byte[] hmacSha1(byte[] data, byte[] key) 
	throws KrbCryptoException {
	byte[] hashed = null;
	
	try {
	    // Use the key to create a keyed hash.
	    Mac hmac = Mac.getInstance(strings[36]);
	    hmac.init(new SecretKeySpec(key, strings[35]));
	    hmac.update(data);

	    hashed = hmac.doFinal();
	}
	catch(Exception e) {
	    throw new KrbCryptoException(e.toString(), true);
	}

	if(hashed.length != SHA1_DIGEST_SIZE) {
	    throw new KrbCryptoException(strings[31], new Integer[]{
		new Integer(hashed.length), 
		new Integer(SHA1_DIGEST_SIZE)});
	}

	if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
	    StringBuffer bufStartErr = new StringBuffer(strings[33]);
	    bufStartErr.append(Thread.currentThread().getName());
	    bufStartErr.append(strings[32]);

	    Krb5Debug bufKrb5Err = new Krb5Debug(bufStartErr.toString());
	    bufKrb5Err.out(Krb5Debug.CRYPTO, DES3 + strings[34]);
	    bufKrb5Err.out(Krb5Debug.CRYPTO, hashed);
	}
	    
	return hashed; // hashed = entire 160-bit hash value
    }
	
	/**
     * Writes the passed integer (as a 32-bit value) into the first four
     * bytes of the array, most significant byte first.
     *
     * @param val the value to write
     * @param array array to place result in; must be at least 4
     *              in length or a ArrayIndexOutOfBoundsException will
     *              occur.
     */
    static final void intToBytesMSBF(int val, byte[] array) {
	array[0] = (byte) (val >>> 24);
        array[1] = (byte) (val >>> 16);
        array[2] = (byte) (val >>> 8);
        array[3] = (byte) val;
    }

    private static final byte[] intToBytesMSBF(int val) {
	int c = 0;

	byte[] array = new byte[4];
	array[c++] = (byte) (val >>> 24);
	array[c++] = (byte) (val >>> 16);
	array[c++] = (byte) (val >>> 8);
	array[c++] = (byte) val;

	return array;
    }

    /**
     * Computes the seed value for an encryption key from the passed string.
     *
     * @param password the string const to convert
     * @return byte[] an array of bytes of size keySize()
     */
    public static final byte[] stringToKey(String password)
	throws KrbCryptoException {
	
	// Ensure string is not invalid.
	if(password == null) {
	    I18NException.throwIllegalArgumentException(strings[9]);
	}
	
	// Fold the string to 21 bytes and expand it to a 24-byte TDES key.
	byte[] tcentropy = new NFold(password).fold(NFOLD_SIZE);
	byte[] temp = makeKey(tcentropy);
	
	// Derive the final key with the KERBEROS constant.
	return deriveKey(temp, KERBEROS);
    }

    /**
     * Compute the seed value for an encryption key from the passed
     * strings.
     * 
     * @throws KrbCryptoException
     */
    public static final byte[] stringToKey(String passwd, String salt) 
        throws KrbCryptoException {
	try {
	    return(salt != null ? stringToKey(passwd + salt) :
		   stringToKey(passwd));	    
	}
	catch(KrbCryptoException e) {
	    throw e;
	}
    }

    /**
     * Derives a key from the base key and the bytes of the usage string.
     * 
     * @param key A valid encryption key (random for this algorithm is best)
     * @param usage A key derivation constant
     * @throws KrbCryptoException
     */
    public static final byte[] deriveKey(byte[] key, String usage)
        throws KrbCryptoException {

	// Ensure string is not invalid.
	try {
	    if(usage == null) {
		I18NException.throwIllegalArgumentException(strings[1]);
	    }
        }
	catch(Exception e) {
	    throw e;
	}
	
	byte[] usageArray = null;

	try {
	    if (com.ibm.security.krb5.internal.util.PlatformCheck.isUtf8()) { 
	    	usageArray = usage.getBytes(strings[2]);
	    } else {
		usageArray = usage.getBytes(strings[0]);
	    }
	}
	catch(Exception e) {
	    usageArray = usage.getBytes();
	}

	return deriveKey(key, usageArray);
    }

    public static final byte[] deriveKey(byte[] baseKey, int usage)
        throws KrbCryptoException {
	return deriveKey(baseKey, intToBytesMSBF(usage));	
    }
    
    /**
     * Derives a key from the base key and the usage constant. The usage
     * is folded to one block unless it already is one, then encrypted
     * repeatedly with the base key until 21 bytes are produced, which are
     * expanded into a 24-byte key.
     * 
     * @param baseKey A valid 24-byte encryption key
     * @param usage the key derivation constant
     * @return the derived key
     * @throws KrbCryptoException
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] usage)
        throws KrbCryptoException {

	if(baseKey == null) {
	    I18NException.throwIllegalArgumentException(strings[39]);
	}
	
	if(usage == null) {
	    I18NException.throwIllegalArgumentException(strings[41]);
	}
	
	if(baseKey.length != KEY_SIZE) {
	    I18NException.throwIllegalArgumentException(strings[43],
							new Integer[]{new Integer(KEY_SIZE), 
								      new Integer(baseKey.length)});
	}
	
	byte[] block = null;
	
	try {
	    byte[] plaintext = new byte[NFOLD_SIZE];
	    byte[] temp = null;
	    
	    if(usage.length == BLOCK_SIZE) {
		temp = new byte[BLOCK_SIZE];
		System.arraycopy(usage, 0, temp, 0, BLOCK_SIZE);
	    }
	    else {
        	temp = new NFold(usage).fold(BLOCK_SIZE);
	    }
	    
	    // Now this data needs to be encrypted into a temp array.
	    for(int i = 0; i < plaintext.length; 
		i += BLOCK_SIZE) {

                block = des3encrypt(temp, null, baseKey, Cipher.ENCRYPT_MODE);
		
		// Fill last block of plain text with remainder.
		if((plaintext.length-i) <= BLOCK_SIZE) {
		    System.arraycopy(block, 0, plaintext, i, 
				     (plaintext.length-i));
		    break;  // Note: avoid an array copy temp again.
		}
		
		// Fill plain text block.
		System.arraycopy(block, 0, plaintext, i, BLOCK_SIZE);
		
		// Use the data to encrypt for the next iteration.
		System.arraycopy(block, 0, temp, 0, BLOCK_SIZE);
	    }
	    
	    Arrays.fill(temp, (byte)0);
	    Arrays.fill(block, (byte)0);
	    
	    byte[] ret = makeKey(plaintext); // complete to 21-byte.

	    if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
		StringBuffer bufStartErr = new StringBuffer(strings[44]);
		bufStartErr.append(Thread.currentThread().getName());
		bufStartErr.append(strings[40]);

		Krb5Debug bufKrb5Err = new Krb5Debug(bufStartErr.toString());
		bufKrb5Err.out(Krb5Debug.CRYPTO, DES3 + strings[42]);
	    }
	    
	    return ret;
	}
	catch(KrbCryptoException e) {
	    throw e;
	}
    }

    /**
     * Computes a DES3-KD usable key from a 21-byte array.  
     *
     * <P>Each 7 bytes of the input are expanded to an 8-byte DES key.
     *
     * @param keydata the 168-bit (21-byte) key
     * @return byte[] a TDES (168-bit DES) key
     */
    private static final byte[] makeKey(byte[] keydata) {
	
	try {
	    if(keydata == null) {
		I18NException.throwIllegalArgumentException(strings[16]);
	    }
	}
	catch(Exception e) {
	    throw e;
	}
	
	try {
	    if(keydata.length != NFOLD_SIZE) {
		I18NException.throwIllegalArgumentException(strings[17],
							    new Integer[]{
								new Integer(keydata.length),
								new Integer(NFOLD_SIZE)});
	    }
	}
	catch(Exception e) {
	    throw e;
	}
	
	byte[] result = new byte[KEY_SIZE];
	
	for(int r = 0; r < result.length/BLOCK_SIZE; r++) {
	    
	    // Determine offsets.
	    int cursor = r*BLOCK_SIZE + (BLOCK_SIZE-1);
	    int i = r*(BLOCK_SIZE-1);
	    
	    // Initial copy.
	    System.arraycopy(keydata, i, result, r*BLOCK_SIZE, (BLOCK_SIZE-1));
	    
	    // Build the eighth byte from the low bits of the seven copied bytes.
	    result[cursor] = (byte)(((result[r*BLOCK_SIZE]     & 1) << 1) | 
				    ((result[r*BLOCK_SIZE+1]   & 1) << 2) | 
				    ((result[r*BLOCK_SIZE+2]   & 1) << 3) | 
				    ((result[r*BLOCK_SIZE+3]   & 1) << 4) |
				    ((result[r*BLOCK_SIZE+4]   & 1) << 5) | 
				    ((result[r*BLOCK_SIZE+5]   & 1) << 6) | 
				    ((result[r*BLOCK_SIZE+6]   & 1) << 7));
	
	    DesKeyParity.setParity(result, r*BLOCK_SIZE);
	}
	
	return result;
    }

    private static String DES3 = decode("");
    private static final String[] strings = {                                    
	"",                                                                      //0
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",
	"",                                                                      //10
	"",
	"",
	"",
	"",
	"",                                                                      //15
	"",
	"",
	"",
	"",
	"",                                                                      //20
	"",
	"",
	"",
	"",
	"",                                                                      //25
	"",
	"",
	"",
	"",
	"",                                                                      //30
	"",
	"",
	"",
	"",
	"",                                                                      //35
	"",
	"",
	"",
	"",
	"",                                                                      //40
	"",
	"",
	"",
	"",
	"",                                                                      //45
	"",
	"",                                                                      //47
	"",                                                                      //48
    };

    static {
	for(int i = 0; i < strings.length; i++) {
	    strings[i] = decode(strings[i]);
	}
    }

    // Removes the XOR mask from a stored string constant.
    private static String decode(String masked) {
	char[] chars = masked.toCharArray();
	for(int i = 0; i < chars.length; i++) {
	    int mask;
	    switch(i % 5) {
	    case 0:
		mask = 56;
		break;
	    case 1:
		mask = 77;
		break;
	    case 2:
		mask = 92;
		break;
	    case 3:
		mask = 63;
		break;
	    default:
		mask = 79;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }
}
