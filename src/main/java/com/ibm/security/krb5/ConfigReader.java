package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug options, a list of category names in the system property
 * {@code security.krb5.debug}.
 */
class ConfigReader implements PrivilegedAction<String> {

    @Override
    public String run() {
        // Returns null when the property is not set.
        return System.getProperty("security.krb5.debug");
    }
}
