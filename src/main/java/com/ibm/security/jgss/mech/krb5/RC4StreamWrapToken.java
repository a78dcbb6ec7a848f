package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RC4 MIC token of RFC 4757 read from a stream (wrap type 2).
 */
class RC4StreamWrapToken extends RC4WrapToken {

    private InputStream stream;

    protected RC4StreamWrapToken(int wrapType, InputStream input, MessageProp msgProp,
            int sequence, boolean initiator, EncryptionKey key, TokenType tokenType)
            throws GSSException {
        super(wrapType, msgProp, sequence, initiator, key, tokenType);
        // A null stream is refused here, so unwrap never reads from null.
        if (input == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "No input stream");
        }
        stream = input;
    }

    /**
     * Reads the token from the stream: returns a token of type 3 with its sequence number.
     */
    @Override
    Krb5Token unwrap() throws GSSException {
        // Only a token built to be received (type 2) is read.
        if (wrapType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "Not a received token: type {0}",
                    new Integer[] { wrapType });
        }
        // Once read, the token goes through the same parsing, sign algorithm check and sequence
        // decryption as one given as bytes.
        return fromBytes(readToken(stream));
    }
}
