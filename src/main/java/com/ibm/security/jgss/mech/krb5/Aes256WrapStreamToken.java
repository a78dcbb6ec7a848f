package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Aes256WrapStreamToken extends Aes256WrapToken {
	private InputStream stream;

	protected Aes256WrapStreamToken (
		int type, InputStream is, MessageProp msgProp, int seqNumber,
		boolean initiator, EncryptionKey key, byte[] flags)
		throws GSSException {
		super (type, msgProp, seqNumber, initiator, key, flags);
		if (is != null) {
			stream = is;
		} else {
			I18NException.throwGSSException (GSSException.FAILURE, 0,
				messages[1]);
		}
	}

	/**
	 * Reads the token from the stream and parses it into the next token.
	 *
	 * @returns the next token
	 * @exception GSSException is thrown if the token type does not allow
	 * this or the token cannot be read or parsed
	 */
	@Override
	Krb5Token unwrap() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException (GSSException.FAILURE,
							 0, messages[0], new Integer [] {
							 new Integer(tokenType)});
		}
		byte[] token = readUnframedToken(stream);
		return parseToken(token);
	}

	// Message texts are stored XOR-masked and unmasked when the class is loaded.
	private static final String [] messages = unmask (new String [] {
		"", ""
	});

	private static String [] unmask (String [] masked) {
		int [] key = {24, 82, 120, 76, 6};
		String [] result = new String [masked.length];
		for (int i = 0; i < masked.length; i++) {
			char [] chars = masked[i].toCharArray ();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ key[j % 5]);
			}
			result[i] = new String (chars).intern ();
		}
		return result;
	}
}
