/*
 * Reads a DES-based wrap token from an input stream and passes its bytes to the inherited parsing
 * logic. The constructor stores the stream and fails if it is null. unwrap is allowed only when
 * the wrap type is 2. It reads one token with readToken and passes it to fromBytes, which returns
 * a new parsed token of type 3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class DesStreamWrapToken extends DesWrapToken {

    protected DesStreamWrapToken(int wrapType, InputStream is,
            MessageProp msgProp, int seqNum,
            boolean isInitiatorToken, EncryptionKey key, TokenType tokenType)
            throws GSSException {


        super(wrapType, msgProp, seqNum, isInitiatorToken, key, tokenType);

        // A null stream is rejected at construction, so unwrap never has to handle a missing
        // source.
        if (is != null) {
            stream = is;

        } else
           I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[1]);

    }

    @Override
    Krb5Token unwrap() throws GSSException {

        if (wrapType != 2) {
           I18NException.throwGSSException(GSSException.FAILURE, 0, messages3[0],
                  new Integer[] {new Integer(wrapType)});
        }

         return fromBytes(readToken(stream));
    }

    /**
     * Source of the token bytes; set once by the constructor and read only by unwrap.
     */
    private InputStream stream;
    private static final String[] messages3;

    // message texts are stored masked and unmasked on class load
    static {
        // Each character is XORed with a mask chosen by its index modulo 5, so index 7 uses mask
        // 15; the results are interned into messages3.
        String[] encoded = { "", "" };
        String[] ts = new String[2];
        for (int j = 0; j < encoded.length; j++) {
            char[] ac = encoded[j].toCharArray();
            for (int l = 0; l < ac.length; l++) {
                int mask;
                switch (l % 5) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 15;
                    break;
                }
                ac[l] = (char) (ac[l] ^ mask);
            }
            ts[j] = new String(ac).intern();
        }
        messages3 = ts;
    }
}
