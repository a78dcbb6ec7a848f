/*
 * Reads a wrapped token from an input stream instead of a byte array and turns it into a token
 * that can be verified. The constructor stores the stream. unwrap then reads the unframed token
 * bytes from it and passes them to the inherited decryptToken, which builds the type-3 token whose
 * process call checks the checksum. Only a token constructed with type 2 can be unwrapped.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Aes128WrapStreamToken extends Aes128WrapToken {

    /**
     * Source of the token bytes. It is set only by the constructor, which reports a failure
     * instead of storing a null stream, and is read only by unwrap.
     */
    private InputStream stream;

    private static final String[] messages;

    static {
        String[] encoded = { "", "" };
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    // message strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 95;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    protected Aes128WrapStreamToken(int tokType, InputStream msgStream, MessageProp msgProp, int seqNumber,
            boolean clientCtx, EncryptionKey key, byte[] flags) throws GSSException {
        // Uses the superclass constructor that takes no byte payload, because the bytes come from
        // the stream later, in unwrap.
        super(tokType, msgProp, seqNumber, clientCtx, key, flags);
        if (msgStream != null) {
            stream = msgStream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
    }

    @Override
    Krb5Token unwrap() throws GSSException {
        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] { tokenType });
        }

        // The stream is read here and not in the constructor, so it is consumed only when unwrap
        // is actually called.
        byte[] encodedBytes = readUnframedToken(stream);

        return decryptToken(encodedBytes);
    }
}
