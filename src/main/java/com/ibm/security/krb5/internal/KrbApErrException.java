package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * Thrown for the KRB_AP_ERR errors of RFC 4120 (codes 31 to 52), e.g. a failed integrity
 * check.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = -4339728393216462981L;

    /**
     * Constructs the exception with an error code; its message is the code's description.
     *
     * @param code the error code
     */
    public KrbApErrException(int code) {
        // Any code is accepted; nothing holds it to 31 to 52.
        super(code);
    }

    /**
     * Constructs the exception with an error code and a detail appended to its description.
     *
     * @param code the error code
     * @param detail the text appended
     */
    public KrbApErrException(int code, String detail) {
        super(null, code, detail);
    }

    /**
     * Constructs the exception with an error code and an internationalized message.
     *
     * @param code the error code
     * @param messageNum the message key
     * @param value the values that fill the message, or null
     */
    public KrbApErrException(int code, String messageNum, Object[] value) {
        super(code, messageNum, value);
    }
}
