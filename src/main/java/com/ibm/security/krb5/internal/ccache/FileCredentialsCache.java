/*
 * Holds Kerberos credentials in memory, read from a credentials-cache stream or added one by one,
 * and writes them back with save. The inherited credentials list and principal are the shared
 * state; configs holds extra config entries, and save writes them after the credentials. The
 * lookups scan the list in different ways: findCredentialByName and lookupCredentials take the
 * first match in list order, while getDefaultCredential scans from the end for the entry its
 * comment calls the TGT. getCredentialsWithProxy builds on that entry and, when a config entry and
 * a security property allow it, attaches a matching proxy credential. Messages and the fixed names
 * that lookups compare against come from a string table that the static block fills.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

/**
 * <p> This class represents a credentials cache file.
 */
public class FileCredentialsCache extends CredentialsCache {
  private Krb5Debug debug = new Krb5Debug();
  /**
   * Set only by the constructors that take an OutputStream; while it is null, save reports an
   * IOException instead of writing.
   */
  private CCacheOutputStream out = null;
  /**
   * Written by save after every credential, in the order they were added; destroy leaves this list
   * in place.
   */
  private List<ConfigEntry> configs = new ArrayList<ConfigEntry>();

  /**
   * Sets principal before readCache runs, so the principal is already in place while the cache is
   * read. A null input is passed to I18NException's illegal-argument helper instead of being read.
   */
  public FileCredentialsCache(PrincipalName principal, InputStream input) throws IOException, KrbException {
    if (input != null) {
      CCacheInputStream cis = new CCacheInputStream(input);
      this.principal = principal;
      readCache(cis);
      cis.close();
    } else {
      I18NException.throwIllegalArgumentException(strings[39]);
    }
  }

  /**
   * Creates an instance that writes to the specified output stream.
   */
  public FileCredentialsCache(PrincipalName principal, OutputStream output) {
    // Only prepares writing and reads nothing, so the credential list starts empty until
    // addCredential is called. Both a null output and a null principal go to the illegal-argument
    // helper.
    if (output != null) {
      out = new CCacheOutputStream(output);
    } else {
      I18NException.throwIllegalArgumentException(strings[38]);
    }

    if (principal == null) {
      I18NException.throwIllegalArgumentException(strings[37]);
    } else {
      this.principal = principal;
    }
  }

  /**
   * Reads the cache through the input-only constructor first and only then attaches the output, so
   * one instance can load a cache, change it, and save it again.
   */
  public FileCredentialsCache(PrincipalName principal, InputStream input, OutputStream output) throws IOException, KrbException {
    this(principal, input);
    if (output == null) {
      I18NException.throwIllegalArgumentException(strings[36]);
    } else {
      out = new CCacheOutputStream(output);
    }
  }

  @Override
  public void addCredential(CCacheCredentials cred) {
    // A null credential goes to the helper before any field of it is read.
    if (cred == null) {
      I18NException.throwIllegalArgumentException(strings[32]);
    }

    CCacheCredentials existing;
    if (credentials.isEmpty()) {
      credentials.addElement(cred);
    } else {
      boolean found = false;

      // Scans backward so that removeElementAt(i) shifts only entries that have already been
      // visited, and so that a credential appended at the end is never reached again in this loop.
      for (int i = credentials.size() - 1; i >= 0; --i) {
        existing = credentials.elementAt(i);
        // Two entries match when their service name components are equal ignoring case and their
        // realms are equal ignoring case; other entries are left alone.
        if (!namesEqual(cred.sname.getNameStrings(), existing.sname.getNameStrings())|| !cred.sname.getRealmString().equalsIgnoreCase(existing.sname.getRealmString())) {
          continue;
        }

        found = true;
        // A matching entry is replaced only when the new credential lasts at least as long.
        // Example: the list holds A (end 100) and B (end 200) for the same service, and C (end
        // 150) is added; B is kept, A is removed, and C is appended, giving [B, C]. If every match
        // outlasts the new credential, found is still true, so the new one is dropped.
        if (cred.endtime.getTime() >= existing.endtime.getTime()) {
          if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(strings[31] + Thread.currentThread().getName() + strings[34]).out(Krb5Debug.CCACHE, strings[33]);
          }

          credentials.removeElementAt(i);
          // Several older matches would each reach this point; the contains check keeps the new
          // credential in the list only once.
          if (!credentials.contains(cred)) {
            credentials.addElement(cred);
          }
        }
      }

      // No entry has the same service, so the credential is appended as new.
      if (!found) {
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
          new Krb5Debug(strings[35] + Thread.currentThread().getName() + strings[29]).out(Krb5Debug.CCACHE, strings[30]);
        }

        credentials.addElement(cred);
      }
    }
  }

  @Override
  public PrincipalName getPrincipal() {
    return principal;
  }

  @Override
  public synchronized void save() throws IOException, KrbException {
    if (out == null) {
      I18NException.throwIOException(strings[28]);
    }

    out.writeHeader(principal);

    CCacheCredentials[] creds = null;
    // getCredentials returns null rather than an empty array when there are none; in that case
    // only the header and the config entries are written.
    if ((creds = getCredentials()) != null) {
      for (int i = 0; i < creds.length; ++i) {
        out.writeCredentials(creds[i]);
      }
    }

    for (ConfigEntry entry : getConfigEntries()) {
      out.writeConfigEntry(principal, entry);
    }
    out.flush();
  }

  /**
   * Names are equal when they have the same number of components and each pair is equal ignoring
   * case, so ["HTTP","host"] equals ["http","HOST"], but ["a"] and ["a","b"] differ.
   */
  boolean namesEqual(String[] left, String[] right) {
    if (left.length != right.length) {
      return false;
    } else {
      for (int i = 0; i < left.length; ++i) {
        if (!left[i].equalsIgnoreCase(right[i])) {
          return false;
        }
      }

      return true;
    }
  }

  @Override
  public CCacheCredentials[] getCredentials() {
    // Gives null, not an empty array, when the cache is empty, and every caller checks for null.
    // Otherwise it returns a new array, so callers can keep it while the list changes.
    if (credentials.isEmpty()) {
      return null;
    } else {
      CCacheCredentials[] sCreds = new CCacheCredentials[credentials.size()];
      for (int i = 0; i < credentials.size(); ++i) {
        sCreds[i] = credentials.elementAt(i);
      }
      return sCreds;
    }
  }

  /**
   * Looks up and returns a Credential whose principal matches the specified
   * name and whose flags match the specified LoginOptions. If there
   * is no match null is returned.
   *
   * @param lo LoginOptions
   * @returns CCacheCredentials credential matched the specified LoginOptions
   */
  @Override
  public CCacheCredentials lookupCredentials(LoginOptions lo, PrincipalName name) {
    debug.out(Krb5Debug.CCACHE, strings[45]);
    // Without login options this falls back to a name-only lookup.
    if (lo == null) {
      return findCredentialByName(name);
    } else {
      CCacheCredentials[] creds = getCredentials();

      if (creds == null) {
        return null;
      } else {
        for (int i = 0; i < creds.length; ++i) {
          if (name.match(creds[i].sname) && creds[i].flags.match(lo)) {
            // A match whose name starts with a table prefix is accepted only when its second name
            // component equals its realm; otherwise it is logged and the scan goes on. Such a name
            // needs at least two components.
            if (creds[i].sname.toString().startsWith(strings[43])) {
              String[] names = creds[i].sname.getNameStrings();
              if (names[1].equals(creds[i].sname.getRealm().toString())) {
                return creds[i];
              }

              debug.out(Krb5Debug.CCACHE, strings[44] + creds[i].sname.toString());
            } else {
              return creds[i];
            }
          }
        }

        return null;
      }
    }
  }

  @Override
  public void addConfigEntry(ConfigEntry config) {
    // No duplicate check is made, so the same entry added twice is written twice by save.
    configs.add(config);
  }

  @Override
  public List<ConfigEntry> getConfigEntries() {
    // Returns a read-only view, so callers can't change configs, but later additions still show
    // through it.
    return Collections.unmodifiableList(configs);
  }

  /**
   * Looks up and returns the first Credentials in the cache whose principal
   * matches the specified name, or null if there is none.
   *
   * @param name PrincipalName to match
   * @returns CCacheCredentials that matches name
   **/
  @Override
  public CCacheCredentials findCredentialByName(PrincipalName name) {
    debug.out(Krb5Debug.CCACHE, strings[42]);

    CCacheCredentials[] creds = getCredentials();
    if (creds == null) {
      return null;
    } else {
      // Scans from the start, so the earliest matching entry wins. getDefaultCredential scans from
      // the end, and addCredential appends newer credentials there.
      for (int i = 0; i < creds.length; ++i) {
        if (name.match(creds[i].sname)) {
          // Same prefix and realm rule as in lookupCredentials, but with its own table entries.
          if (creds[i].sname.toString().startsWith(strings[40])) {
            String[] names = creds[i].sname.getNameStrings();
            if (names[1].equals(creds[i].sname.getRealm().toString())) {
              return creds[i];
            }

            debug.out(Krb5Debug.CCACHE, strings[41] + creds[i].sname.toString());
          } else {
            return creds[i];
          }
        }
      }

      return null;
    }
  }

  /**
   * Returns the default Credentials from the cache, built from the TGT
   * found by getDefaultCredential().
   *
   **/
  @Override
  public Credentials getCredentialsWithProxy() {
    CCacheCredentials ccreds = getDefaultCredential();
    if (ccreds == null) {
      return null;
    } else {
      Credentials creds = ccreds.toCredentials();

      // With no config entry under this key, the default credential comes back as it is, with no
      // proxy attached.
      ConfigEntry entry = this.getConfigEntry(strings[3]);
      if (entry == null) {
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
          new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[10]).out(Krb5Debug.CCACHE, strings[23]);
        }

        return creds;
      } else {
        // The mode comes from an overridable security property and falls back to a table default
        // when the property is unset.
        String s = SecurityProperties.privilegedGetOverridable(strings[22]);
        if (s == null) {
          s = strings[12];
        }

        int mode = -1;
        // The hash code picks a candidate and equals confirms it, so a string with the same hash
        // but other text still leaves mode at -1.
        switch (s.hashCode()) {
          case 440640621:
            if (s.equals(strings[11])) {
              mode = 0;
            }
            break;
          case -1438305945:
            if (s.equals(strings[14])) {
              mode = 1;
            }
            break;
          case -222747717:
            if (s.equals(strings[17])) {
              mode = 2;
            }
            break;
          default:
            break;
        }

        boolean returnNullForS4U2proxy;
        // Mode 0 returns the credential with no proxy. In mode 1 every later failure still returns
        // the plain credential, and in mode 2 every later failure returns null. Any other property
        // value throws a RuntimeException, but only when the config entry exists.
        switch (mode) {
          case 0:
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
              new Krb5Debug(strings[8] + Thread.currentThread().getName() + strings[13]).out(Krb5Debug.CCACHE, strings[0]);
            }

            return creds;
          case 1:
            returnNullForS4U2proxy = false;
            break;
          case 2:
            returnNullForS4U2proxy = true;
            break;
          default:
            throw new RuntimeException(strings[7]);
        }

        try {
          // The entry data is read as UTF-8 text and parsed as a principal name; a name that fails
          // to parse ends up in the KrbException handler below.
          PrincipalName user2Self = new PrincipalName(new String(entry.getData(), StandardCharsets.UTF_8));
          // A proxy is looked for only when the default credential's client equals the name stored
          // in the config entry.
          if (!creds.getClient().equals(user2Self)) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
              new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[20]).out(Krb5Debug.CCACHE, strings[5]);
            }

            return returnNullForS4U2proxy ? null : creds;
          }

          PrincipalName service = this.getPrincipal();
          CCacheCredentials proxy = null;

          // getCredentials cannot be null here, because getDefaultCredential has already found an
          // entry in the list.
          for (CCacheCredentials cred : getCredentials()) {
            // The proxy ticket is the first credential whose service is this cache's principal and
            // whose client is the user named in the config entry.
            if (cred.getServicePrincipal().equals(service) && cred.getClientPrincipal().equals(user2Self)) {
              proxy = cred;
              break;
            }
          }

          if (proxy == null) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
              new Krb5Debug(strings[24] + Thread.currentThread().getName() + strings[18]).out(Krb5Debug.CCACHE, strings[19]);
            }
            return returnNullForS4U2proxy ? null : creds;
          }

          if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[16]).out(Krb5Debug.CCACHE, strings[4]);
          }

          // Both credentials are converted; the default one gets the proxy attached and is
          // returned.
          return creds.setProxy(proxy.toCredentials());
        } catch (KrbException e) {
          // A parse or conversion failure is only logged, and then the mode decides the result at
          // the end of the method.
          if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(strings[21] + Thread.currentThread().getName() + strings[9]).out(Krb5Debug.CCACHE, strings[6]);
          }
        }

        return returnNullForS4U2proxy ? null : creds;
      }
    }
  }

  /**
   * Looks up and returns the TGT CCacheCredentials in the cache.
   *
   **/
  @Override
  public CCacheCredentials getDefaultCredential() {
    debug.out(Krb5Debug.CCACHE, strings[25]);
    CCacheCredentials[] creds = getCredentials();
    if (creds == null) {
      return null;
    } else {
      // Scans from the end, so the most recently appended matching entry wins.
      for (int i = creds.length - 1; i >= 0; --i) {
        // An entry qualifies only when its service name starts with a table prefix and its second
        // component equals its realm text; entries with the prefix but another second component
        // are logged and skipped.
        if (creds[i].sname.toString().startsWith(strings[26])) {
          String[] names = creds[i].sname.getNameStrings();
          if (names[1].equals(creds[i].sname.getRealm().toString())) {
            return creds[i];
          }

          debug.out(Krb5Debug.CCACHE, strings[27] + creds[i].sname.toString());
        }
      }

      return null;
    }
  }

  @Override
  public void destroy() {
    // After this, any method that reads the credential list throws a NullPointerException, and
    // save reports its missing-output error, so the instance must not be used again.
    credentials = null;
    principal = null;
    out = null;
  }

  /**
   * Holds 46 entries, indexed directly by the messages and by the fixed names the lookups compare
   * against; the static block fills it once when the class is initialised.
   */
  private static final String[] strings;

  // Decodes the message table one entry per pass; the last pass publishes it.
  static {
    String[] decoded = new String[46];
    // target and decoded refer to the same array; each pass writes through target at index.
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    // Starting at -1 sends the first pass to the default branch, which fills index 0.
    int next = -1;
    decode:
    while (true) {
      int current = next;
      // Works on a copy of the characters, so the source string stays as it is.
      char[] buffer = encoded.toCharArray();
      int length = buffer.length;
      int pos = 0;
      // A one-character string starts by decoding; any other length checks for the end first, so a
      // zero-length string is stored without decoding anything.
      boolean pending = length != 1;
      while (true) {
        if (!pending) {
          int at = pos;
          while (true) {
            char ch = buffer[at];
            int key;
            // The key is chosen by position modulo 5 and cycles through five fixed values, so
            // positions 0 and 5 use the same key.
            switch (pos % 5) {
              case 0:
                key = 65;
                break;
              case 1:
                key = 87;
                break;
              case 2:
                key = 19;
                break;
              case 3:
                key = 106;
                break;
              default:
                key = 1;
                break;
            }
            // XOR with the same key twice gives back the original character, so this step is its
            // own inverse.
            buffer[at] = (char) (ch ^ key);
            pos++;
            // Handles one character per pass through the inner loop and then goes back to the end
            // check at the top.
            if (length != 0) {
              break;
            }
            at = length;
          }
          pending = true;
          continue;
        }
        // Once every position has been handled, the string is interned and stored, and the pass
        // picks the next slot.
        if (length <= pos) {
          String value = new String(buffer).intern();
          // Every case stores the value and then sets index to current + 2 and next to current +
          // 1. The passes therefore fill indices 0 through 45 in order: current -1 fills 0,
          // current 0 fills 1, and current 44 fills 45.
          switch (current) {
            case 0:
              target[index] = value;
              target = decoded;
              index = 2;
              encoded = "";
              next = 1;
              continue decode;
            case 1:
              target[index] = value;
              target = decoded;
              index = 3;
              encoded = "";
              next = 2;
              continue decode;
            case 2:
              target[index] = value;
              target = decoded;
              index = 4;
              encoded = "";
              next = 3;
              continue decode;
            case 3:
              target[index] = value;
              target = decoded;
              index = 5;
              encoded = "";
              next = 4;
              continue decode;
            case 4:
              target[index] = value;
              target = decoded;
              index = 6;
              encoded = "";
              next = 5;
              continue decode;
            case 5:
              target[index] = value;
              target = decoded;
              index = 7;
              encoded = "";
              next = 6;
              continue decode;
            case 6:
              target[index] = value;
              target = decoded;
              index = 8;
              encoded = "";
              next = 7;
              continue decode;
            case 7:
              target[index] = value;
              target = decoded;
              index = 9;
              encoded = "";
              next = 8;
              continue decode;
            case 8:
              target[index] = value;
              target = decoded;
              index = 10;
              encoded = "";
              next = 9;
              continue decode;
            case 9:
              target[index] = value;
              target = decoded;
              index = 11;
              encoded = "";
              next = 10;
              continue decode;
            case 10:
              target[index] = value;
              target = decoded;
              index = 12;
              encoded = "";
              next = 11;
              continue decode;
            case 11:
              target[index] = value;
              target = decoded;
              index = 13;
              encoded = "";
              next = 12;
              continue decode;
            case 12:
              target[index] = value;
              target = decoded;
              index = 14;
              encoded = "";
              next = 13;
              continue decode;
            case 13:
              target[index] = value;
              target = decoded;
              index = 15;
              encoded = "";
              next = 14;
              continue decode;
            case 14:
              target[index] = value;
              target = decoded;
              index = 16;
              encoded = "";
              next = 15;
              continue decode;
            case 15:
              target[index] = value;
              target = decoded;
              index = 17;
              encoded = "";
              next = 16;
              continue decode;
            case 16:
              target[index] = value;
              target = decoded;
              index = 18;
              encoded = "";
              next = 17;
              continue decode;
            case 17:
              target[index] = value;
              target = decoded;
              index = 19;
              encoded = "";
              next = 18;
              continue decode;
            case 18:
              target[index] = value;
              target = decoded;
              index = 20;
              encoded = "";
              next = 19;
              continue decode;
            case 19:
              target[index] = value;
              target = decoded;
              index = 21;
              encoded = "";
              next = 20;
              continue decode;
            case 20:
              target[index] = value;
              target = decoded;
              index = 22;
              encoded = "";
              next = 21;
              continue decode;
            case 21:
              target[index] = value;
              target = decoded;
              index = 23;
              encoded = "";
              next = 22;
              continue decode;
            case 22:
              target[index] = value;
              target = decoded;
              index = 24;
              encoded = "";
              next = 23;
              continue decode;
            case 23:
              target[index] = value;
              target = decoded;
              index = 25;
              encoded = "";
              next = 24;
              continue decode;
            case 24:
              target[index] = value;
              target = decoded;
              index = 26;
              encoded = "";
              next = 25;
              continue decode;
            case 25:
              target[index] = value;
              target = decoded;
              index = 27;
              encoded = "";
              next = 26;
              continue decode;
            case 26:
              target[index] = value;
              target = decoded;
              index = 28;
              encoded = "";
              next = 27;
              continue decode;
            case 27:
              target[index] = value;
              target = decoded;
              index = 29;
              encoded = "";
              next = 28;
              continue decode;
            case 28:
              target[index] = value;
              target = decoded;
              index = 30;
              encoded = "";
              next = 29;
              continue decode;
            case 29:
              target[index] = value;
              target = decoded;
              index = 31;
              encoded = "";
              next = 30;
              continue decode;
            case 30:
              target[index] = value;
              target = decoded;
              index = 32;
              encoded = "";
              next = 31;
              continue decode;
            case 31:
              target[index] = value;
              target = decoded;
              index = 33;
              encoded = "";
              next = 32;
              continue decode;
            case 32:
              target[index] = value;
              target = decoded;
              index = 34;
              encoded = "";
              next = 33;
              continue decode;
            case 33:
              target[index] = value;
              target = decoded;
              index = 35;
              encoded = "";
              next = 34;
              continue decode;
            case 34:
              target[index] = value;
              target = decoded;
              index = 36;
              encoded = "";
              next = 35;
              continue decode;
            case 35:
              target[index] = value;
              target = decoded;
              index = 37;
              encoded = "";
              next = 36;
              continue decode;
            case 36:
              target[index] = value;
              target = decoded;
              index = 38;
              encoded = "";
              next = 37;
              continue decode;
            case 37:
              target[index] = value;
              target = decoded;
              index = 39;
              encoded = "";
              next = 38;
              continue decode;
            case 38:
              target[index] = value;
              target = decoded;
              index = 40;
              encoded = "";
              next = 39;
              continue decode;
            case 39:
              target[index] = value;
              target = decoded;
              index = 41;
              encoded = "";
              next = 40;
              continue decode;
            case 40:
              target[index] = value;
              target = decoded;
              index = 42;
              encoded = "";
              next = 41;
              continue decode;
            case 41:
              target[index] = value;
              target = decoded;
              index = 43;
              encoded = "";
              next = 42;
              continue decode;
            case 42:
              target[index] = value;
              target = decoded;
              index = 44;
              encoded = "";
              next = 43;
              continue decode;
            case 43:
              target[index] = value;
              target = decoded;
              index = 45;
              encoded = "";
              next = 44;
              continue decode;
            case 44:
              target[index] = value;
              // The table is assigned to strings only after all 46 slots are filled.
              strings = decoded;
              break decode;
            default:
              target[index] = value;
              target = decoded;
              index = 1;
              encoded = "";
              next = 0;
              continue decode;
          }
        }
        pending = false;
      }
    }
  }
}
