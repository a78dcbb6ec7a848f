package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * Thrown for an illegal realm or principal name.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 7297357366151045637L;

    /**
     * Constructs the exception with an error code and a detail appended to its description.
     *
     * @param code the error code
     * @param detail the text appended, e.g. the name at fault
     */
    public RealmException(int code, String detail) {
        // Any code is accepted; ILLEGAL_NAME (600) is the one whose description fits this class.
        super(null, code, detail);
    }
}
