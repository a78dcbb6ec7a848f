package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

/**
 * The flags of a ticket (TicketFlags of RFC 4120 5.3), e.g. 1 forwardable, 3 proxiable,
 * 5 may-postdate, 8 renewable, 9 initial.
 */
public class TicketFlags extends KerberosFlags {

    /* flags whose KDC option asks for the ticket flag of the same number */
    private static final int[] REQUESTABLE = { 1, 3, 5, 8 };

    /**
     * Creates flags with none set.
     */
    public TicketFlags() {
    }

    /**
     * Decodes the BIT STRING.
     *
     * @throws Asn1Exception if it is not a BIT STRING
     */
    public TicketFlags(DerValue der) throws Asn1Exception {
        super(der);
    }

    /**
     * Returns true when the ticket has every flag the options ask for: forwardable,
     * proxiable, allow-postdate and renewable.
     */
    public boolean match(LoginOptions options) {
        // Only these four options are compared; any other option a login sets is not checked, so a
        // ticket lacking it still matches.
        for (int flag : REQUESTABLE) {
            if (options.get(flag) && !get(flag)) {
                return false;
            }
        }
        return true;
    }
}
