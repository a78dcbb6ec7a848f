/*
 * Keeps a credential cache file in memory and writes it back. load reads an existing file, while
 * loadFromPath and loadDefaultFor start a fresh file through create, and save rewrites the whole
 * file from the in-memory state. The credentials list and the principal are shared by every
 * method, so changes made through addCredential or addConfigEntry only reach disk once save runs.
 * Lookups scan that list, and a name-prefix and realm check decides which entries count as default
 * or matching credentials. File locations come from resolvePath and getDefaultCachePath, and debug
 * texts and fixed prefixes are read from the strings table filled by the static initializer.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

/**
 * <p> This class reads and stores credentials information from/to a file.
 * </p>
 *
 * @see com.ibm.security.krb5.Credentials
 */
public class FileCredentialsCache2 extends CredentialsCache implements CredentialsCache2 {
    /**
     * Per-instance logger used by the lookup methods; the other methods build a fresh Krb5Debug
     * for each message, with the thread name in its prefix.
     */
    private Krb5Debug debug = new Krb5Debug();
    /**
     * Configuration entries held in memory; save writes them after all credentials, and they reach
     * disk only then.
     */
    private List<ConfigEntry> configEntries = new ArrayList<>();

    /**
     * Constructs a CredentialsCache from a file path.
     *
     * @param filename Path of the credentials cache file.
     *
     * @return a credentials cache or null for error.
     */
    public static FileCredentialsCache2 load(PrincipalName client, String filename) {
        // Returns null rather than throwing: a missing file, a path rejected by resolvePath, or
        // any IOException or KrbException while reading all end in null, and the exception is
        // printed only when CCACHE debugging is on. A null filename selects getDefaultCachePath,
        // whose result is used as is.
        try {
            FileCredentialsCache2 fcc = new FileCredentialsCache2();
            String path;
            if (filename == null) {
                path = getDefaultCachePath();
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    (new Krb5Debug(strings[7] + Thread.currentThread().getName() + strings[8])).out(Krb5Debug.CCACHE,
                            strings[9] + path);
                }
            } else
                path = resolvePath(filename);
            if (path != null) {
                File f = new File(path);
                if (!f.exists()) {
                    // Unlike loadFromPath, load never creates a file, so an absent cache is
                    // reported as null.
                    return null;
                }
                // A given client is set before readCache runs; a null client leaves the principal
                // unset at this point.
                if (client != null) {
                    fcc.principal = client;
                }
                fcc.path = path;
                // Read in the credentials and close the stream.
                try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(path))) {
                    fcc.readCache(cis);
                }
                return fcc;
            }
        } catch (IOException e) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                System.out.println(e);
            }
        } catch (KrbException e) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                System.out.println(e);
            }
        }
        return null;
    }

    /**
     * Same as load with no client and the default cache path, so it gives null when that file is
     * absent or unreadable.
     */
    public static FileCredentialsCache2 loadDefault() {
        return load(null, null);
    }

    /**
     * Builds a new cache at the resolved path through create, which truncates any existing file
     * there down to a header. A path that resolvePath rejects gives null, and so does any
     * IOException or KrbException, which is swallowed.
     */
    static FileCredentialsCache2 loadFromPath(PrincipalName client, String filename) {
        try {
            FileCredentialsCache2 fcc = new FileCredentialsCache2();
            String path = resolvePath(filename);
            if (path != null) {
                fcc.create(client, path);
                return fcc;
            }
        } catch (IOException | KrbException e) { /* ignore */
        }
        return null;
    }

    /**
     * Like loadFromPath, but for the default cache path, which is passed to create without a null
     * check; any IOException or KrbException yields null.
     */
    static FileCredentialsCache2 loadDefaultFor(PrincipalName client) {
        try {
            FileCredentialsCache2 fcc = new FileCredentialsCache2();
            String path = getDefaultCachePath();
            fcc.create(client, path);
            return fcc;
        } catch (IOException | KrbException e) { /* ignore */
        }
        return null;
    }

    boolean fileExists(String file) {
        File f = new File(file);
        return f.exists();
    }

    /**
     * Resets the cache to an empty version-3 file. The FileOutputStream truncates the file and
     * only the header for principal is written, then the file is read back so the in-memory state
     * matches disk. Synchronized like save, so the two don't run on the same instance at once.
     */
    synchronized void create(PrincipalName principal, String file) throws IOException, KrbException {
        this.principal = principal;
        this.path = file;
        this.fileVersion = CCacheOutputStream.VERSION_3;
        // The output stream is closed when this try block ends, before the file is reopened for
        // reading below.
        try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(file), this.fileVersion)) {
            cos.writeHeader(this.principal); // Writing the file header
        }
        // Read in the credentials and close the stream.
        try (CCacheInputStream cis = new CCacheInputStream(new FileInputStream(file))) {
            readCache(cis);
        }
    }

    /**
     * Adds a set of credentials.
     *
     * @param creds <code>CCacheCredentials</code> object that stores credentials info
     *
     * @see com.ibm.security.krb5.Credentials
     */
    @Override
    public void addCredential(CCacheCredentials creds) {
        // Keeps one credential per service, where a service is the name parts compared ignoring
        // case plus the realm compared ignoring case; the later end time wins. When the list is
        // empty the new entry is simply appended.
        if (credentials.isEmpty()) {
            credentials.addElement(creds);
            return;
        }
        boolean match = false;
        // Scans backwards so removeElementAt(i) doesn't shift entries not yet visited. Example:
        // the list holds A for service S ending at 100. Adding B for S ending at 200 removes A and
        // appends B. Adding C for S ending at 50 hits continue and leaves A, and because match is
        // true, C is never added.
        for (int i = credentials.size() - 1; i >= 0; i--) {
            CCacheCredentials existing = credentials.elementAt(i);
            if (namesEqual(creds.sname.getNameStrings(), existing.sname.getNameStrings())
                    && creds.sname.getRealmString().equalsIgnoreCase(existing.sname.getRealmString())) {
                match = true;
                // Only a strictly earlier end time keeps the existing entry; on equal end times
                // the new credential replaces it.
                if (creds.endtime.getTime() < existing.endtime.getTime()) {
                    continue;
                }
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    (new Krb5Debug(strings[45] + Thread.currentThread().getName() + strings[49])).out(Krb5Debug.CCACHE,
                            strings[47]);
                }
                credentials.removeElementAt(i);
                // The contains check stops creds from being appended twice when one pass removes
                // several older entries for the same service.
                if (!credentials.contains(creds)) {
                    credentials.addElement(creds);
                }
            }
        }
        // No entry had the same service name and realm, so the credential is appended as a new
        // service.
        if (!match) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                (new Krb5Debug(strings[50] + Thread.currentThread().getName() + strings[48])).out(Krb5Debug.CCACHE,
                        strings[46]);
            }
            credentials.addElement(creds);
        }
    }

    @Override
    public PrincipalName getPrincipal() {
        return this.principal;
    }

    /**
     * Writes the cache to its file.
     */
    @Override
    public synchronized void save() throws IOException, Asn1Exception {
        // Rewrites the whole file in a fixed order: the header for principal, then every
        // credential in list order, then every config entry. The FileOutputStream truncates the
        // file before anything is written.
        try (CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(path), fileVersion)) {
            cos.writeHeader(principal); // Writing the file header
            CCacheCredentials[] creds = null;
            // getCredentials returns null for an empty list, so an empty cache writes only the
            // header and the config entries.
            if ((creds = getCredentials()) != null) {
                for (int i = 0; i < creds.length; i++) {
                    cos.writeCredentials(creds[i]);
                }
            }

            // Write the configuration entries after the credentials
            for (ConfigEntry e : getConfigEntries()) {
                cos.writeConfigEntry(this.principal, e);
            }
        }
    }

    /**
     * Compares name parts position by position, ignoring case, and names of different lengths
     * never match. Example: [HTTP, host] and [http, HOST] are equal, but [HTTP] and [HTTP, host]
     * are not.
     */
    boolean namesEqual(String[] names1, String[] names2) {
        if (names1.length != names2.length) {
            return false;
        }
        for (int i = 0; i < names1.length; i++) {
            if (!names1[i].equalsIgnoreCase(names2[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CCacheCredentials[] getCredentials() {
        // Returns null, not an empty array, when nothing is cached, so callers test for null
        // before iterating. The array is a fresh snapshot in list order, so later additions or
        // removals don't change it.
        if (credentials.isEmpty()) {
            return null;
        }
        CCacheCredentials[] results = new CCacheCredentials[credentials.size()];
        for (int i = 0; i < credentials.size(); i++) {
            results[i] = credentials.elementAt(i);
        }
        return results;
    }

    /**
     * Obtains the <code>Credentials</code> object for the specified
     * service.
     *
     * @param service service name that is the key to retrieve
     *        credentials
     *
     * @return the credentials for the specified service name.
     *
     * @see com.ibm.security.krb5.Credentials
     */
    @Override
    public CCacheCredentials lookupCredentials(LoginOptions options, PrincipalName service) {
        // With null options this defers to findCredentialByName. Otherwise it returns the first
        // credential in list order whose service matches and whose flags match options.
        debug.out(Krb5Debug.CCACHE, strings[5]);
        /*
         * Default behaviour. Returns the first matching Credential from the credentials
         * object or null.
         */
        if (options == null)
            return findCredentialByName(service);
        // Non-Default Behaviour
        CCacheCredentials[] creds = getCredentials();
        if (creds == null) {
            return null;
        }

        for (int i = 0; i < creds.length; i++) {
            if (service.match(creds[i].sname) && creds[i].flags.match(options)) {
                /* Skip prefixed entries whose second name part is not their own realm */
                if (creds[i].sname.toString().startsWith(strings[4])) {

                    // An entry whose name starts with the fixed prefix counts only when its second
                    // name part equals its own realm; other such entries are logged and the scan
                    // moves on. Reading names[1] means these entries are expected to have at least
                    // two name parts.
                    String[] names = creds[i].sname.getNameStrings();

                    if (names[1].equals(creds[i].sname.getRealm().toString())) {

                        return creds[i];
                    }

                    debug.out(Krb5Debug.CCACHE, strings[6] + creds[i].sname.toString());

                    continue;
                }

                // Entries without the prefix are returned on the first match, with no realm check.
                return creds[i];
            }
        }

        return null;
    }

    @Override
    public void addConfigEntry(ConfigEntry entry) {
        // The entry stays in memory only until save writes it.
        configEntries.add(entry);
    }

    @Override
    public List<ConfigEntry> getConfigEntries() {
        // Read-only view over the live list, so entries added later also show through a view taken
        // earlier, but callers can't change the list through it.
        return Collections.unmodifiableList(configEntries);
    }

    /**
     * Obtains the <code>Credentials</code> object for the specified service.
     *
     * @param service service name that is the key to retrieve credentials
     *
     * @return Credentials for the specified service name.
     *
     * @see com.ibm.security.krb5.Credentials
     */
    @Override
    public CCacheCredentials findCredentialByName(PrincipalName service) {

        // Same scan as lookupCredentials without the flag test: the first matching entry in list
        // order wins.
        debug.out(Krb5Debug.CCACHE, strings[44]);

        CCacheCredentials[] creds = getCredentials();
        if (creds == null) {
            return null;
        }

        for (int i = 0; i < creds.length; i++) {
            if (service.match(creds[i].sname)) {
                /* Skip prefixed entries whose second name part is not their own realm */
                if (creds[i].sname.toString().startsWith(strings[42])) {

                    // A prefixed entry must name its own realm as its second part; otherwise it is
                    // skipped rather than returned.
                    String[] names = creds[i].sname.getNameStrings();
                    if (names[1].equals(creds[i].sname.getRealm().toString())) {
                        return creds[i];
                    }

                    debug.out(Krb5Debug.CCACHE, strings[43] + creds[i].sname.toString());

                    continue;
                }

                return creds[i];
            }
        }

        return null;
    }

    /**
     * Obtains the default <code>Credentials</code>, with the matching proxy
     * credentials attached when a configuration entry names a proxy client.
     *
     * <P>
     * How such an entry is handled is chosen by a security property; an
     * unknown value throws a <code>RuntimeException</code>.
     *
     * @see com.ibm.security.krb5.Credentials
     */
    @Override
    public Credentials getCredentialsWithProxy() {
        // Starts from getDefaultCredential and returns null when there is none. The security
        // property is read only when a default credential and the config entry both exist, so an
        // unknown property value throws only in that case.
        CCacheCredentials ccreds = getDefaultCredential();
        if (ccreds == null) {
            return null;
        }

        Credentials cred = ccreds.toCredentials();
        ConfigEntry ce = getConfigEntry(strings[17]);

        // Without the config entry, the plain default credential is returned.
        if (ce == null) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                (new Krb5Debug(strings[33] + Thread.currentThread().getName() + strings[25])).out(Krb5Debug.CCACHE,
                        strings[35]);
            }
            return cred;
        }

        // The overridable security property picks the mode; when it is unset, a fixed default
        // value is used.
        String authProp =
                SecurityProperties.privilegedGetOverridable(strings[38]);
        if (authProp == null) {
            authProp = strings[19];
        }
        // String switch on the property value: hash first, then equality
        int mode = -1;
        // hashCode picks a candidate and equals confirms it, so a value that shares a hash but
        // differs in text still leaves mode at -1.
        switch (authProp.hashCode()) {
            case 440640621:
                if (authProp.equals(strings[26])) {
                    mode = 0;
                }
                break;
            case -1438305945:
                if (authProp.equals(strings[21])) {
                    mode = 1;
                }
                break;
            case -222747717:
                if (authProp.equals(strings[40])) {
                    mode = 2;
                }
                break;
            default:
                break;
        }
        boolean nullOnMismatch = false;
        // Mode 0 ignores the proxy entry. Mode 1 attaches proxy credentials when it can and
        // otherwise falls back to the plain credential. Mode 2 does the same but returns null
        // whenever the proxy can't be attached. Any other value throws.
        switch (mode) {
            case 0:
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    (new Krb5Debug(strings[30] + Thread.currentThread().getName() + strings[37])).out(Krb5Debug.CCACHE,
                            strings[32]);
                }
                return cred;
            case 2:
                nullOnMismatch = true;
                break;
            case 1:
                break;
            default:
                throw new RuntimeException(strings[28]);
        }
        try {
            // The entry's data is decoded as UTF-8 and parsed as a principal name; a KrbException
            // from the parse lands in the catch below, which gives the mode's fallback result.
            PrincipalName user2Self = new PrincipalName(new String(ce.getData(), StandardCharsets.UTF_8));

            // The proxy applies only when the client of the default credential is that named
            // principal.
            if (!cred.getClient().equals(user2Self)) {
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    (new Krb5Debug(strings[31] + Thread.currentThread().getName() + strings[36])).out(Krb5Debug.CCACHE,
                            strings[20]);
                }
                // Mode 1 returns the plain credential and mode 2 returns null; the same choice
                // follows a missing proxy below.
                return nullOnMismatch ? null : cred;
            }

            PrincipalName cachePrincipal = getPrincipal();
            CCacheCredentials proxyCreds = null;
            // getCredentials can't return null here because getDefaultCredential already found an
            // entry. The first credential going from the cache principal to the named principal is
            // taken as the proxy.
            for (CCacheCredentials candidate : getCredentials()) {
                if (candidate.getClientPrincipal().equals(cachePrincipal) && candidate.getServicePrincipal().equals(user2Self)) {
                    proxyCreds = candidate;
                    break;
                }
            }
            if (proxyCreds == null) {
                if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                    (new Krb5Debug(strings[24] + Thread.currentThread().getName() + strings[34])).out(Krb5Debug.CCACHE,
                            strings[41]);
                }
                return nullOnMismatch ? null : cred;
            }

            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                (new Krb5Debug(strings[29] + Thread.currentThread().getName() + strings[39])).out(Krb5Debug.CCACHE,
                        strings[18]);
            }
            // The result is whatever setProxy returns after being given the converted proxy
            // credential.
            return cred.setProxy(proxyCreds.toCredentials());
        } catch (KrbException ke) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                (new Krb5Debug(strings[23] + Thread.currentThread().getName() + strings[22])).out(Krb5Debug.CCACHE,
                        strings[27]);
            }
        }

        // Reached only after a KrbException: mode 1 still returns the plain credential, and mode 2
        // returns null.
        return nullOnMismatch ? null : cred;
    }

    @Override
    public CCacheCredentials getDefaultCredential() {
        // Scans from the end of the list, so the last qualifying entry in list order wins. An
        // entry qualifies only when its service name starts with the fixed prefix and its second
        // name part equals its own realm. An empty list, or a list with no such entry, gives null.
        debug.out(Krb5Debug.CCACHE, strings[15]);
        CCacheCredentials[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        for (int i = creds.length - 1; i >= 0; i--) {
            if (creds[i].sname.toString().startsWith(strings[16])) {
                /*
                 * Only an entry whose second name part equals its own realm is returned
                 */
                String[] names = creds[i].sname.getNameStrings();
                if (names[1].equals(creds[i].sname.getRealm().toString())) {
                    return creds[i];
                }
                debug.out(Krb5Debug.CCACHE, strings[14] + creds[i].sname.toString());
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        // In-memory state is dropped first, so this instance holds no credentials or principal
        // afterward even when the file is kept.
        credentials = null;
        principal = null;

        // The file is deleted only when the cache name from CachePathAction starts with the fixed
        // prefix; a null name or any other prefix leaves the file in place.
        String cacheName = AccessController.doPrivileged(new CachePathAction(this));
        if (cacheName == null || !cacheName.startsWith(strings[1])) {
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        file.delete();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            (new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[0])).out(Krb5Debug.CCACHE,
                    strings[3] + path);
        }
    }

    /**
     * Returns the file path with no check that the file exists, and load relies on that for its
     * default case.
     */
    public static String getDefaultCachePath() {
        String fileName = strings[11];

        // A path supplied through the environment wins if resolvePath accepts it; a rejected path
        // falls through to the built path below.
        String file = AccessController.doPrivileged(new EnvCachePathAction());
        if (file != null) {
            file = resolvePath(file);
        }

        if (file == null) {
            String user = AccessController.doPrivileged(new UserNameAction());
            String path = AccessController.doPrivileged(new UserHomeAction());

            // Fall back to a second directory lookup
            if (path == null) {
                // When the home directory is unknown, the temp directory is used as the base
                // instead.
                path = AccessController.doPrivileged(new TempDirAction());
            }

            // Example: with home /home/u and user u, the result is /home/u, the separator, the
            // fixed file name, and then u appended with nothing in between.
            if (user != null) {
                file = path + File.separator + fileName + "" + user;
            } else {
                file = path + File.separator + fileName;
            }
        }

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            (new Krb5Debug(strings[13] + Thread.currentThread().getName() + strings[12])).out(Krb5Debug.CCACHE,
                    strings[10] + file);
        }
        return file;
    }

    /**
     * Canonicalizes the path. It returns null for a null input, for an IOException, or when the
     * file doesn't exist and its parent isn't a directory. A missing file in an existing directory
     * is accepted, which lets create start a new cache there.
     */
    static String resolvePath(String path) {
        String resolvedPath = null;
        try {
            if (path == null) {
                return resolvedPath;
            }
            resolvedPath = (new File(path)).getCanonicalPath();
            File res = new File(resolvedPath);
            if (!res.exists() && !(new File(res.getParent())).isDirectory()) {
                // No file and the parent directory doesn't exist, nothing can be done.
                resolvedPath = null;
            }
        } catch (IOException err) {
            resolvedPath = null;
        }
        return resolvedPath;
    }

    /**
     * Table of texts for debug messages, fixed prefixes and property values, filled once by the
     * static initializer before any method can use it.
     */
    private static final String[] strings;

    static {
        // Each pass of the loop XORs the characters of s with a key that repeats every five
        // positions, interns the result and stores it at decoded[si]; the state in last then picks
        // the next index.
        String[] decoded = new String[51];
        int si = 0;
        String[] strs = decoded;
        String s = "";
        int last = -1;
        decode:
        for (;;) {
            int cur = last;

            char[] cs = s.toCharArray();
            int len = cs.length;
            int i = 0;
            // XOR with a five-value rolling key
            while (i < len) {
                int key;
                // Position i mod 5 selects the key, so positions 0, 5 and 10 share one key value.
                switch (i % 5) {
                    case 0:
                        key = 11;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 70;
                        break;
                    default:
                        key = 80;
                        break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            // intern makes equal texts share a single String instance.
            String res = new String(cs).intern();
            // The first pass has last at -1 and lands in default, which fills index 0 and moves to
            // 1. Case n fills index n+1 and moves to n+2. Case 49 fills index 50, the last of the
            // 51 slots, and leaves the loop.
            switch (cur) {
                case 0:
                    strs[si] = res;
                    strs = decoded;
                    si = (2);
                    s = "";
                    last = 1;
                    continue decode;
                case 1:
                    strs[si] = res;
                    strs = decoded;
                    si = (3);
                    s = "";
                    last = 2;
                    continue decode;
                case 2:
                    strs[si] = res;
                    strs = decoded;
                    si = (4);
                    s = "";
                    last = 3;
                    continue decode;
                case 3:
                    strs[si] = res;
                    strs = decoded;
                    si = (5);
                    s = "";
                    last = 4;
                    continue decode;
                case 4:
                    strs[si] = res;
                    strs = decoded;
                    si = (6);
                    s = "";
                    last = 5;
                    continue decode;
                case 5:
                    strs[si] = res;
                    strs = decoded;
                    si = (7);
                    s = "";
                    last = 6;
                    continue decode;
                case 6:
                    strs[si] = res;
                    strs = decoded;
                    si = (8);
                    s = "";
                    last = 7;
                    continue decode;
                case 7:
                    strs[si] = res;
                    strs = decoded;
                    si = (9);
                    s = "";
                    last = 8;
                    continue decode;
                case 8:
                    strs[si] = res;
                    strs = decoded;
                    si = (10);
                    s = "";
                    last = 9;
                    continue decode;
                case 9:
                    strs[si] = res;
                    strs = decoded;
                    si = (11);
                    s = "";
                    last = 10;
                    continue decode;
                case 10:
                    strs[si] = res;
                    strs = decoded;
                    si = (12);
                    s = "";
                    last = 11;
                    continue decode;
                case 11:
                    strs[si] = res;
                    strs = decoded;
                    si = (13);
                    s = "";
                    last = 12;
                    continue decode;
                case 12:
                    strs[si] = res;
                    strs = decoded;
                    si = (14);
                    s = "";
                    last = 13;
                    continue decode;
                case 13:
                    strs[si] = res;
                    strs = decoded;
                    si = (15);
                    s = "";
                    last = 14;
                    continue decode;
                case 14:
                    strs[si] = res;
                    strs = decoded;
                    si = (16);
                    s = "";
                    last = 15;
                    continue decode;
                case 15:
                    strs[si] = res;
                    strs = decoded;
                    si = (17);
                    s = "";
                    last = 16;
                    continue decode;
                case 16:
                    strs[si] = res;
                    strs = decoded;
                    si = (18);
                    s = "";
                    last = 17;
                    continue decode;
                case 17:
                    strs[si] = res;
                    strs = decoded;
                    si = (19);
                    s = "";
                    last = 18;
                    continue decode;
                case 18:
                    strs[si] = res;
                    strs = decoded;
                    si = (20);
                    s = "";
                    last = 19;
                    continue decode;
                case 19:
                    strs[si] = res;
                    strs = decoded;
                    si = (21);
                    s = "";
                    last = 20;
                    continue decode;
                case 20:
                    strs[si] = res;
                    strs = decoded;
                    si = (22);
                    s = "";
                    last = 21;
                    continue decode;
                case 21:
                    strs[si] = res;
                    strs = decoded;
                    si = (23);
                    s = "";
                    last = 22;
                    continue decode;
                case 22:
                    strs[si] = res;
                    strs = decoded;
                    si = (24);
                    s = "";
                    last = 23;
                    continue decode;
                case 23:
                    strs[si] = res;
                    strs = decoded;
                    si = (25);
                    s = "";
                    last = 24;
                    continue decode;
                case 24:
                    strs[si] = res;
                    strs = decoded;
                    si = (26);
                    s = "";
                    last = 25;
                    continue decode;
                case 25:
                    strs[si] = res;
                    strs = decoded;
                    si = (27);
                    s = "";
                    last = 26;
                    continue decode;
                case 26:
                    strs[si] = res;
                    strs = decoded;
                    si = (28);
                    s = "";
                    last = 27;
                    continue decode;
                case 27:
                    strs[si] = res;
                    strs = decoded;
                    si = (29);
                    s = "";
                    last = 28;
                    continue decode;
                case 28:
                    strs[si] = res;
                    strs = decoded;
                    si = (30);
                    s = "";
                    last = 29;
                    continue decode;
                case 29:
                    strs[si] = res;
                    strs = decoded;
                    si = (31);
                    s = "";
                    last = 30;
                    continue decode;
                case 30:
                    strs[si] = res;
                    strs = decoded;
                    si = (32);
                    s = "";
                    last = 31;
                    continue decode;
                case 31:
                    strs[si] = res;
                    strs = decoded;
                    si = (33);
                    s = "";
                    last = 32;
                    continue decode;
                case 32:
                    strs[si] = res;
                    strs = decoded;
                    si = (34);
                    s = "";
                    last = 33;
                    continue decode;
                case 33:
                    strs[si] = res;
                    strs = decoded;
                    si = (35);
                    s = "";
                    last = 34;
                    continue decode;
                case 34:
                    strs[si] = res;
                    strs = decoded;
                    si = (36);
                    s = "";
                    last = 35;
                    continue decode;
                case 35:
                    strs[si] = res;
                    strs = decoded;
                    si = (37);
                    s = "";
                    last = 36;
                    continue decode;
                case 36:
                    strs[si] = res;
                    strs = decoded;
                    si = (38);
                    s = "";
                    last = 37;
                    continue decode;
                case 37:
                    strs[si] = res;
                    strs = decoded;
                    si = (39);
                    s = "";
                    last = 38;
                    continue decode;
                case 38:
                    strs[si] = res;
                    strs = decoded;
                    si = (40);
                    s = "";
                    last = 39;
                    continue decode;
                case 39:
                    strs[si] = res;
                    strs = decoded;
                    si = (41);
                    s = "";
                    last = 40;
                    continue decode;
                case 40:
                    strs[si] = res;
                    strs = decoded;
                    si = (42);
                    s = "";
                    last = 41;
                    continue decode;
                case 41:
                    strs[si] = res;
                    strs = decoded;
                    si = (43);
                    s = "";
                    last = 42;
                    continue decode;
                case 42:
                    strs[si] = res;
                    strs = decoded;
                    si = (44);
                    s = "";
                    last = 43;
                    continue decode;
                case 43:
                    strs[si] = res;
                    strs = decoded;
                    si = (45);
                    s = "";
                    last = 44;
                    continue decode;
                case 44:
                    strs[si] = res;
                    strs = decoded;
                    si = (46);
                    s = "";
                    last = 45;
                    continue decode;
                case 45:
                    strs[si] = res;
                    strs = decoded;
                    si = (47);
                    s = "";
                    last = 46;
                    continue decode;
                case 46:
                    strs[si] = res;
                    strs = decoded;
                    si = (48);
                    s = "";
                    last = 47;
                    continue decode;
                case 47:
                    strs[si] = res;
                    strs = decoded;
                    si = (49);
                    s = "";
                    last = 48;
                    continue decode;
                case 48:
                    strs[si] = res;
                    strs = decoded;
                    si = (50);
                    s = "";
                    last = 49;
                    continue decode;
                case 49:
                    strs[si] = res;
                    break decode;
                default:
                    strs[si] = res;
                    strs = decoded;
                    si = (1);
                    s = "";
                    last = 0;
                    continue decode;
            }
        }
        // The table is assigned only after all 51 slots are filled.
        strings = decoded;
    }
}
