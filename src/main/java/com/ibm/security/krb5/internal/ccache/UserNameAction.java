package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user's account name (the system property {@code user.name}).
 */
public class UserNameAction implements PrivilegedAction<String> {

    /** Returns the user's account name, or null. */
    @Override
    public String run() {
        // Null when the property is unset.
        return System.getProperty("user.name");
    }
}
