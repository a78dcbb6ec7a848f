/*
 * Represents an AES-family wrap token whose bytes come from an InputStream rather than a byte
 * array. The constructor lets the superclass validate wrap type, message properties, key and
 * algorithms, then requires a non-null stream. unwrap later reads the whole token from that stored
 * stream and passes it to unwrapToken, so the stream must still be at the start of the token when
 * unwrap is called.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class AesStreamWrapToken extends AesWrapToken
{
    private InputStream stream;
    private static final String[] messages = new String[] { decode(""), decode("") };

    /**
     * Unmasks a stored message: each character is XORed with a repeating five-value key.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 109;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    protected AesStreamWrapToken(int wrapType, InputStream inStream, MessageProp prop, int sequence, boolean initiator, EncryptionKey key, TokenType algs)
        throws GSSException
    {
        super(wrapType, prop, sequence, initiator, key, algs);
        // A null stream fails construction here, so unwrap never reads from a null stream.
        if (inStream != null)
            this.stream = inStream;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
    }

    @Override
    Krb5Token unwrap()
        throws GSSException
    {
        // Only wrap type 2 may unwrap. Types 1 and 3, which the superclass accepts, fail here with
        // the type in the message.
        if (this.wrapType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] { new Integer(this.wrapType) });
        }

        return unwrapToken(readToken(this.stream));
    }
}
