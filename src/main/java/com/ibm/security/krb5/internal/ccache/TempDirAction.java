package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the directory for temporary files (the system property {@code java.io.tmpdir}).
 */
public class TempDirAction implements PrivilegedAction<String> {

    /** Returns the directory for temporary files, or null. */
    @Override
    public String run() {
        // Null when the property is unset.
        return System.getProperty("java.io.tmpdir");
    }
}
