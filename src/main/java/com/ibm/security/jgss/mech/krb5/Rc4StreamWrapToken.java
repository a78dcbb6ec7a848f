/*
 * Unwraps an RC4 wrap token that is read from an input stream instead of held in a byte array. The
 * superclass constructor first sets up the wrap type, sequence, initiator flag and session key,
 * and then the stream is stored. When unwrap is called, it reads the token bytes from that stream
 * and passes them to the inherited unwrapData path, which checks the token and decrypts it. Only
 * wrap type 2 can be unwrapped, and a null stream fails at construction.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Rc4StreamWrapToken extends Rc4WrapToken {

    private InputStream stream;

    private static final String[] strings;

    protected Rc4StreamWrapToken(int wrapType,
                                 InputStream tokenStream,
                                 MessageProp prop,
                                 int sequence,
                                 boolean iAmInitiator,
                                 EncryptionKey sessionKey,
                                 TokenType tokenType)
                                    throws GSSException {

        super(wrapType, prop, sequence, iAmInitiator, sessionKey, tokenType);

        // A null stream is rejected here so that unwrap can read from it with no further check.
        // The failure is raised through the shared exception helper with message entry 0.
        if (tokenStream != null) {
            stream = tokenStream;
        }
        else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
        }
    }

    @Override
    Krb5Token unwrap() throws GSSException {

        // Type 2 marks received data to be unwrapped. Any other type fails with the type number in
        // the message before anything is read from the stream.
        if (wrapType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[]{new Integer(wrapType)});
        return unwrapData(readToken(stream));
    }

    // Strings are stored masked with a five-value XOR cycle
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 11;
                break;
            case 1:
                mask = 34;
                break;
            case 2:
                mask = 48;
                break;
            case 3:
                mask = 3;
                break;
            default:
                mask = 114;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Message entries are looked up by index on the error paths.
     */
    static
    {
        String temp[] = new String[2];
        temp[0] = decode("");
        temp[1] = decode("");
        strings = temp;
    }
}
