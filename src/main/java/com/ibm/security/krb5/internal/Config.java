package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.security.krb5.KrbException;

/**
 * The settings of krb5.conf: the file the system property {@code java.security.krb5.conf}
 * names, else /etc/krb5.conf. It is read again when that property changes.
 */
public class Config {

    private static Config instance;

    private final String file;
    /** "section.name" or "section.subsection.name" to the values, in file order. */
    private final Map<String, List<String>> values = new HashMap<>();

    /**
     * Builds one flat key per setting. A missing file gives empty settings, so every get returns
     * null and getDefaultRealm throws.
     */
    private Config(String file) throws KrbException {
        this.file = file;
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return;
        } catch (IOException e) {
            throw new KrbException(file + ": " + e, true);
        }
        List<String> path = new ArrayList<>();
        for (String raw : lines) {
            String line = raw.trim();
            // Only whole-line comments are skipped; a # after a value stays part of that value.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[")) {
                path.clear();
                // A section header resets the nesting, so an unclosed brace does not carry into
                // the next section.
                path.add(line.substring(1, line.indexOf(']')).trim());
            } else if (line.startsWith("}")) {
                path.remove(path.size() - 1);
            } else if (line.contains("=")) {
                String name = line.substring(0, line.indexOf('=')).trim();
                String value = line.substring(line.indexOf('=') + 1).trim();
                // "name = {" opens a subsection whose name becomes a middle key part, e.g. "kdc =
                // a" inside "EXAMPLE.ORG = {" under [realms] is realms.EXAMPLE.ORG.kdc.
                if (value.equals("{")) {
                    path.add(name);
                } else {
                    // A repeated name appends, so getAll returns every kdc line in file order.
                    values.computeIfAbsent(String.join(".", path) + "." + name,
                            k -> new ArrayList<>()).add(value);
                }
            }
        }
    }

    /**
     * Returns the settings of the current krb5.conf.
     */
    public static synchronized Config getInstance() throws KrbException {
        String file = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        // After the first call, only a change of the property causes a reread. Edits to the same
        // file are not picked up.
        if (instance == null || !instance.file.equals(file)) {
            instance = new Config(file);
        }
        return instance;
    }

    /**
     * Returns the first value of a setting, e.g. get("libdefaults", "default_realm") or
     * get("realms", "EXAMPLE.ORG", "kdc"), or null.
     */
    public String get(String... names) {
        List<String> all = getAll(names);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Returns all the values of a setting, in file order.
     */
    public List<String> getAll(String... names) {
        return values.getOrDefault(String.join(".", names), Collections.emptyList());
    }

    /**
     * Returns the default realm.
     *
     * @throws KrbException when krb5.conf names none
     */
    public String getDefaultRealm() throws KrbException {
        String realm = get("libdefaults", "default_realm");
        if (realm == null) {
            throw new KrbException("No default_realm in " + file, true);
        }
        return realm;
    }
}
