package com.ibm.security.krb5.internal.ccache;

/**
 * Marks a credentials cache that lives in a file of its own, which it loads, saves and
 * destroys; its operations are those of {@link CredentialsCache}.
 */
public interface CredentialsCache2 {
}
