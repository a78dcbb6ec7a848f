package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the path of a credentials cache's file.
 */
public class CachePathAction implements PrivilegedAction<String> {
    private final CredentialsCache cache;

    /**
     * Creates the action for the cache.
     */
    public CachePathAction(CredentialsCache cache) {
        this.cache = cache;
    }

    /** Returns the path of the cache's file, or null. */
    @Override
    public String run() {
        // A null cache gives null rather than an exception.
        return cache == null ? null : cache.path;
    }
}
