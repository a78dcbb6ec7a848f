package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the cache file named by the environment variable {@code KRB5CCNAME}, without
 * a {@code FILE:} prefix, or null.
 */
public class EnvCachePathAction implements PrivilegedAction<String> {

    /** Returns the cache file the environment names, or null. */
    @Override
    public String run() {
        String name = System.getenv("KRB5CCNAME");
        // Only a FILE: prefix is stripped ("FILE:/tmp/cc" gives "/tmp/cc"); any other value is
        // returned unchanged.
        return name != null && name.startsWith("FILE:") ? name.substring(5) : name;
    }
}
