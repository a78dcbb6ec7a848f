package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * The base of the credentials caches: the cache's principal, its credentials and
 * configuration entries, kept in MIT's credential cache format.
 */
public abstract class CredentialsCache {
    /** The principal the credentials were issued to. */
    protected PrincipalName principal;
    /** The credentials, oldest first. */
    protected Vector<CCacheCredentials> credentials = new Vector<>();
    /** The path of this cache's file, when it has one. */
    protected String path;
    /** The format version of the cache (0x0503 or 0x0504). */
    protected int fileVersion = CCacheOutputStream.VERSION_4;

    /**
     * Reads a whole cache: the header, the principal (kept only when this cache has
     * none yet), then the credentials and the configuration entries.
     *
     * @throws IOException if the stream is not a cache of version 0x0503 or 0x0504
     * @throws KrbException if a name or ticket in it is malformed
     */
    void readCache(CCacheInputStream in) throws IOException, KrbException {
        // The version read replaces the default 0x0504.
        fileVersion = in.readHeader();
        // The file's principal always has to be read, since it precedes the credentials in the
        // stream, but one already set takes precedence.
        PrincipalName p = in.readPrincipal();
        if (principal == null) {
            principal = p;
        }
        while (in.hasMore()) {
            // Anything that is not a ConfigEntry is cast to CCacheCredentials, so any other type
            // throws ClassCastException.
            Object entry = in.readCredentials();
            if (entry instanceof ConfigEntry) {
                addConfigEntry((ConfigEntry) entry);
            } else {
                addCredential((CCacheCredentials) entry);
            }
        }
    }

    /**
     * Returns the first configuration entry with the name, or null.
     */
    public ConfigEntry getConfigEntry(String name) {
        // Scans in the order getConfigEntries gives, so later entries with the same name are never
        // returned. A null name matches nothing.
        for (ConfigEntry e : getConfigEntries()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    /** Returns the principal of the cache. */
    public abstract PrincipalName getPrincipal();

    /** Writes the cache out. */
    public abstract void save() throws IOException, KrbException;

    /** Returns the credentials, or null when there are none. */
    public abstract CCacheCredentials[] getCredentials();

    /** Adds credentials; they replace those for the same service unless these end earlier. */
    public abstract void addCredential(CCacheCredentials creds);

    /** Returns the first credentials for the service whose flags match the options. */
    public abstract CCacheCredentials lookupCredentials(LoginOptions options, PrincipalName service);

    /** Returns the first credentials for the service. */
    public abstract CCacheCredentials findCredentialByName(PrincipalName service);

    /** Returns the credentials of the ticket-granting ticket, with proxy credentials if configured. */
    public abstract Credentials getCredentialsWithProxy();

    /** Returns the ticket-granting ticket. */
    public abstract CCacheCredentials getDefaultCredential();

    /** Adds a configuration entry. */
    public abstract void addConfigEntry(ConfigEntry entry);

    /** Returns the configuration entries. */
    public abstract List<ConfigEntry> getConfigEntries();

    /** Drops the credentials (a file cache also removes its file). */
    public abstract void destroy();
}
