package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The KDC options a login asks for; a cached ticket fits them when its flags
 * {@link TicketFlags#match(LoginOptions) match}.
 */
public class LoginOptions extends KDCOptions {

    /**
     * Creates options with none set.
     */
    public LoginOptions() {
    }
}
