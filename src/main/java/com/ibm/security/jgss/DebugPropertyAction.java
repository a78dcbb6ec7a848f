package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS debug options, a list of category names in the system property
 * {@code security.jgss.debug}.
 */
public class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        // Null when the property is not set.
        return System.getProperty("security.jgss.debug");
    }
}
