package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;

/**
 * A configuration entry of a credentials cache. MIT stores it as credentials for the
 * server {@code krb5_ccache_conf_data/NAME[/PRINCIPAL]@X-CACHECONF:} with the value as
 * the ticket.
 */
public class ConfigEntry {
    /**
     * CredentialsCache.getConfigEntry matches this name exactly.
     */
    final String name;
    final PrincipalName principal;
    private final byte[] data;

    /**
     * Creates an entry.
     *
     * @param principal the principal the entry is about, or null
     */
    public ConfigEntry(String name, PrincipalName principal, byte[] data) {
        this.name = name;
        this.principal = principal;
        // The value is copied in and out, so callers never share the stored array; null data
        // throws NullPointerException here.
        this.data = data.clone();
    }

    /** Returns the value. */
    public byte[] getData() {
        return data.clone();
    }
}
