package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user's home directory (the system property {@code user.home}).
 */
public class UserHomeAction implements PrivilegedAction<String> {

    /** Returns the user's home directory, or null. */
    @Override
    public String run() {
        // Null when the property is unset.
        return System.getProperty("user.home");
    }
}
