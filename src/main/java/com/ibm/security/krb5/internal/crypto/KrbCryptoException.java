package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields of the
     * class stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message, or its key when literal is false
     * @param literal true when message is the text itself
     */
    public KrbCryptoException(String message, boolean literal) {
        super(message, literal);
    }

    /**
     * @param messageKey the key of the message
     * @param values the values filled into the message
     */
    public KrbCryptoException(String messageKey, Object[] values) {
        super(messageKey, values);
    }
}
