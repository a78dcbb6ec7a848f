package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Aes256WrapToken extends BaseWrapToken {
	private byte [] data;
	private int dataOffset;
	private int dataLength;
	private byte [] dataCopy; // used for client checksum
	
	protected Aes256WrapToken (int type, byte[] data, int offset, int len,
			MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
			throws GSSException {
		super (type, msgProp, seqNumber, initiator, key, flags);
		setData(data, offset, len, flags);
	}
	
	protected Aes256WrapToken (int type, MessageProp msgProp, int seqNumber, boolean initiator,
            EncryptionKey key, byte[] flags) throws GSSException {
		super (type, msgProp, seqNumber, initiator, key, flags);
	}
	
	private Aes256WrapToken (int type, byte[] data, int offset, int len,
			MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key,
			byte[] signature, byte[] header, byte[] flags) throws GSSException {
		super (type, msgProp, seqNumber, initiator, key, signature, header, flags);
		setData (data, offset, len, flags);
	}
	
	protected Krb5Token parseToken(byte [] msg) throws GSSException {
		try {
			TokenHeader2 th = parseHeader (msg);
			int newSeqNumber = new SequenceNumber ().fromBytes(th.getSequence());
			MessageProp msgProp = new MessageProp (false);
			return new Aes256WrapToken (3, msg, 0, msg.length,
						msgProp, newSeqNumber, initiator,
						key, th.getChecksum(), th.getHeader(),
						th.getFlags());
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException (GSSException.FAILURE,
					0, messages[3], new String []
					{e.toString()});
		}		
		return null;
	}
	
	private void setData (byte[] data, int offset, int len, byte[] flags) throws GSSException {
		if (data == null) {
			I18NException.throwGSSException (GSSException.FAILURE, 0, messages[1]);
		}
		if (offset !=0 || data.length - offset != len) {
				if (data.length - offset < len) {
					I18NException.throwGSSException (GSSException.FAILURE, 0, messages[0], new Integer[]{new Integer(data.length),
						new Integer(offset), new Integer(len)});
				}
				byte[] dataClone = new byte[len];
				System.arraycopy(data, offset, dataClone, 0, len);
				this.data = dataClone;
				this.dataOffset = 0; 
		} else {
			this.data = data;
			dataOffset = offset; 
		}
		this.dataLength = len;
		if (flags != null) this.flags = flags;
		if (tokenType == 3) {
			dataCopy = new byte[dataLength];
			System.arraycopy(this.data, dataOffset, dataCopy, 0, dataLength);
		}
	}

	/**
	 * Creates a per-message token for this context.
	 *
	 * @returns array of token bytes, excluding the application data.
	 * @exception GSSException is thrown if the token type does not allow
	 * this or the token cannot be built
	 */
	@Override
	byte[] wrap() throws GSSException {
		if (tokenType != 1)
			I18NException.throwGSSException (
				GSSException.UNAVAILABLE, 0,
				messages[7], new Integer [] {
				new Integer(tokenType)});

		try {
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out (Debug.OPTS_CAT_MARSHAL,
					messages[6] + dataLength + messages[8] +
					dataOffset + messages[5]);
				debug.out (Debug.OPTS_CAT_MARSHAL, data);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream ();
			byte [] header = buildHeader ();
			byte [] seqNumBytes = new SequenceNumber ().toBytes (seqNumber);

			debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[9]);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, seqNumBytes);

			byte [] checksumBuf = new byte [16];
			System.arraycopy
				(header, 0, checksumBuf, 0, header.length);
			System.arraycopy
				(seqNumBytes, 0, checksumBuf, header.length,
				seqNumBytes.length);
			bos.write (checksumBuf);

			int keyUsage = initiator ? 25 : 23;
			byte [] checksumField = checksum (checksumBuf,
				data, key, keyUsage, true);
			bos.write (checksumField);
			return bos.toByteArray ();
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException (
				GSSException.FAILURE, 0,
				messages[4], new String [] {
				e.toString()});
		}

		return null;
	}

	/**
	 * Parses the held token data into the next token.
	 *
	 * @returns the next token
	 * @exception GSSException is thrown if the token type does not allow
	 * this or the data cannot be parsed
	 */
	@Override
	Krb5Token unwrap() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException (GSSException.FAILURE,
						0, messages[19], new Integer [] {
						new Integer(tokenType)});
		}

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[20]);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, data);
		}

		return parseToken(data);
	}

	
	/**
	 * Verifies the checksum over the given token bytes against the
	 * signature of this token.
	 * @param msg byte array that contains the token data.
	 * @param start offset within msg where the token data starts.
	 * @param tokLen number of bytes in msg to use.
	 * @exception GSSException is thrown if the token type does not allow
	 * this or the checksum does not match
	 */
	@Override
	void process (byte [] msg, int start, int tokLen)
		throws GSSException {
		if (tokenType != 3)
			I18NException.throwGSSException (
				GSSException.UNAVAILABLE, 0,
				messages[18], new Integer [] {
				new Integer(tokenType)});

		byte[] data = new byte [tokLen];
		System.arraycopy (msg, start, data, 0, tokLen);
		int acceptorKeyUsage = 23;
		int keyUsage = initiator ? acceptorKeyUsage :
			acceptorKeyUsage + 2;
		byte [] computedChecksum = checksum (payload, data, key,
					keyUsage, true);
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[10] + Thread.currentThread().getName() +
					messages[11]);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[15]);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[12]);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, data);
			debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[16] + keyUsage);
		}
		if (!Arrays.equals(
			computedChecksum,
			this.signature)) {
			if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
				debug.out (Debug.OPTS_CAT_UNMARSHAL, messages[17]);
				debug.out (Debug.OPTS_CAT_UNMARSHAL, this.signature);
				debug.out (Debug.OPTS_CAT_UNMARSHAL, computedChecksum);
			}
			I18NException.throwGSSException (
				GSSException.BAD_MIC,
				0, messages[14]);
		}
	}

	/** 
	 * Returns the copy of the data kept for a client token.
	 * @return the kept data
	 * @exception GSSException is thrown if this is not a client token
	 */
	@Override
	byte[] getChecksum() throws GSSException {
		if (tokenType == 3) {
			return dataCopy;
		} else {
			I18NException.throwGSSException (
				GSSException.UNAVAILABLE, 0,
				messages[2], new Integer [] {
				new Integer(tokenType)});
		}
		return null;
	}
	
	// Message texts are stored XOR-masked and unmasked when the class is loaded.
	private static final String [] messages = unmask (new String [] {
		"", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", ""
		});

	private static String [] unmask (String [] masked) {
		int [] key = {88, 53, 112, 52, 28};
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
