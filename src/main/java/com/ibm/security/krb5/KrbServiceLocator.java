/*
 * Looks up Kerberos service entries in a JNDI directory context obtained from NamingManager,
 * fetching one attribute for a name built from a table string and the service, with the realm
 * added in the two-argument form. The one-argument form returns the attribute's string values as
 * they come. The two-argument form parses each value into an SrvRecord, sorts them, and passes
 * them to orderHosts, which walks each run of equal priority and repeatedly calls pickWeightedHost
 * to draw targets at random by weight. A NamingException during lookup yields null, and one shared
 * Random drives every weighted draw.
 */
package com.ibm.security.krb5;

/**
 * This class looks up Kerberos service information through a JNDI
 * directory context.
 */
public class KrbServiceLocator {

    private static final String unusedName = decode("");
    private static final String unusedAltName = decode("");

    /**
     * Decoded once at class load; the lookup and debug code refers to these by index, so
     * reordering entries changes names, attribute ids and messages.
     */
    private static final String[] stringTable =
        new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("") };

    private static final String[] attributeIdsSecond = new String[] { decode("") };
    private static final String[] attributeIdsFirst = new String[] { decode("") };

    private static final java.util.Random random = new java.util.Random();

    /**
     * Built during class initialization, so the label embeds the name of whichever thread first
     * loaded this class.
     */
    private static Krb5Debug debug = new Krb5Debug(stringTable[18] + Thread.currentThread().getName() + stringTable[17]);

    /**
     * No instances are needed because every member is static.
     */
    private KrbServiceLocator()
    {
    }

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int j = 0;
        while (j < chars.length) {
            // The key repeats every five positions: for example j=7 gives 7 % 5 = 2 and uses 95.
            // XOR is its own inverse, so the same loop both masks and unmasks.
            chars[j] ^= j % 5 == 0 ? 50 : j % 5 == 1 ? 58 : j % 5 == 2 ? 95 : j % 5 == 3 ? 108 : 92;
            j++;
        }
        // Interned so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Looks up the entries for a service.
     *
     * @param service service of interest
     * @return the entries found, or null if there are none
     *
     */

    public static String[] getKerberosService(String service)
    {
        String attributeValues[] = null;
        if (Krb5Debug.on(Krb5Debug.UTIL)) {
            debug.out(Krb5Debug.UTIL, stringTable[0].intern() + service + "");
        }

        // The lookup name is the table prefix followed directly by the service, with no separator
        // added.
        final String name = stringTable[2] + service;

        try {
            javax.naming.directory.Attributes attributes;
            // The URL context is chosen by the scheme string in the table, with an empty
            // environment.
            javax.naming.Context ctx = javax.naming.spi.NamingManager.getURLContext(stringTable[3].intern(), new java.util.Hashtable<Object, Object>(0));
            // A context without directory support gives null at once, without any debug output.
            if (!(ctx instanceof javax.naming.directory.DirContext)) {
                return null;
            }
            final javax.naming.directory.DirContext dctx = (javax.naming.directory.DirContext) ctx;
            try {
                // The three-argument doPrivileged asserts only the listed SocketPermission, so the
                // lookup gets that permission without gaining every permission of this class's
                // domain.
                attributes = java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction<javax.naming.directory.Attributes>() {
                    public javax.naming.directory.Attributes run() throws Exception {
                        return dctx.getAttributes(name, attributeIdsFirst);
                    }
                }, null, new java.security.Permission[] { new java.net.SocketPermission("", stringTable[1].intern()) });
            } catch (java.security.PrivilegedActionException e) {
                // getAttributes declares only NamingException, so the wrapped cause is rethrown as
                // one and lands in the outer handler, which leaves the result null.
                throw (javax.naming.NamingException) e.getCause();
            }

            javax.naming.directory.Attribute attribute;
            if (attributes != null && (attribute = attributes.get(stringTable[5].intern())) != null) {
                final int total = attribute.size();
                int index = 0;
                String allValues[] = new String[total];
                // Values that fail the cast or the get are skipped, while index counts only the
                // successes. For example, with 3 values where the second fails, index ends at 2.
                for (int i = 0; i < total; i++) {
                    try {
                        allValues[index] = (String) attribute.get(i);
                        index++;
                    } catch (Exception e) {
                    }
                }
                // After skipped values, the array is trimmed to index entries so that no null
                // slots are returned.
                if (index < total) {
                    String tmpAry[] = new String[index];
                    System.arraycopy(allValues, 0, tmpAry, 0, index);
                    attributeValues = tmpAry;
                } else {
                    attributeValues = allValues;
                }
            }
        } catch (javax.naming.NamingException e) {
        }
        // Each value is logged with its position only when UTIL debugging is on.
        if (attributeValues != null) {
            if (Krb5Debug.on(Krb5Debug.UTIL)) {
                for (int i = 0; i < attributeValues.length; i++)
                    debug.out(Krb5Debug.UTIL, stringTable[6].intern() + i + stringTable[4].intern() + attributeValues[i]);
            }
        }
        return (attributeValues);
    }

    /**
     * Looks up the entries for a service in the given realm.
     *
     * @param service service of interest
     * @param realm realm involved
     * @return the entries found, ordered by priority and weight, or null if there are none
     *
     */

    public static String[] getKerberosService(String service, String realm)
    {
        String attributeValues[] = null;
        if (Krb5Debug.on(Krb5Debug.UTIL)) {
            debug.out(Krb5Debug.UTIL, stringTable[11].intern() + service + stringTable[12].intern() + realm + "");
        }

        // The realm precedes the service in the lookup name, after the table prefix.
        final String name = stringTable[7] + realm + "" + service;

        try {
            javax.naming.directory.Attributes attributes;
            javax.naming.Context ctx = javax.naming.spi.NamingManager.getURLContext(stringTable[8].intern(), new java.util.Hashtable<Object, Object>(0));
            if (!(ctx instanceof javax.naming.directory.DirContext)) {
                return null;
            }
            final javax.naming.directory.DirContext dctx = (javax.naming.directory.DirContext) ctx;
            try {
                attributes = java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction<javax.naming.directory.Attributes>() {
                    public javax.naming.directory.Attributes run() throws Exception {
                        return dctx.getAttributes(name, attributeIdsSecond);
                    }
                }, null, new java.security.Permission[] { new java.net.SocketPermission("", stringTable[10].intern()) });
            } catch (java.security.PrivilegedActionException e) {
                throw (javax.naming.NamingException) e.getCause();
            }
            javax.naming.directory.Attribute attribute;
            if (attributes != null && (attribute = attributes.get(stringTable[9].intern())) != null) {
                final int total = attribute.size();
                int index = 0;
                SrvRecord allRecords[] = new SrvRecord[total];
                for (int i = 0; i < total; i++) {
                    try {
                        // A value that SrvRecord cannot parse is skipped in the same way as in the
                        // one-argument lookup.
                        allRecords[index] = new SrvRecord((String) attribute.get(i));
                        index++;
                    } catch (Exception e) {
                    }
                }
                if (index < total) {
                    SrvRecord tmpAry[] = new SrvRecord[index];
                    System.arraycopy(allRecords, 0, tmpAry, 0, index);
                    allRecords = tmpAry;
                }
                // Now sort it
                if (index > 1) {
                    // orderHosts groups only adjacent records of equal priority, so SrvRecord's
                    // natural ordering must place equal priorities next to each other.
                    java.util.Arrays.sort(allRecords);
                }

                // Now, randomly order the records within each priority
                attributeValues = orderHosts(allRecords);
            }
        } catch (javax.naming.NamingException e) {
        }
        return (attributeValues);
    }

    // Order sorted records: ranges of equal priority in turn, each range shuffled by weight
    private static String[] orderHosts(SrvRecord[] allRecords)
    {
        // Write position in retval; it keeps running across priority ranges, so the output has one
        // slot per record.
        int index = 0;

        String retval[] = null;

        for (int i = 0; i < allRecords.length; i++) {
            // Allocated lazily, so an empty input array gives null rather than an empty array.
            if (retval == null)
                retval = new String[allRecords.length];

            // Find range

            final int start = i;
            int end = start;
            // Advances i to the last record sharing this priority, so the loop's own i++ starts
            // the next range. For example, priorities [10,10,20] give ranges 0..1 and then 2..2.
            while ((i < allRecords.length - 1) && allRecords[i].priority == allRecords[i + 1].priority) {
                end = ++i;
            }

            // Now randomly order records in this range
            final int total = 1 + end - start;
            // Draws once per record in the range; each draw nulls the chosen record, so later
            // draws choose only among the rest.
            for (int j = 0; j < total; j++) {
                retval[index] = pickWeightedHost(allRecords, start, end);
                if (Krb5Debug.on(Krb5Debug.UTIL)) {
                    debug.out(Krb5Debug.UTIL, stringTable[13].intern() + j + stringTable[14].intern() + start + stringTable[15].intern()
                            + end + stringTable[16].intern() + retval[index]);
                }
                index++;
            }
        }
        return (retval);
    }

    // Select one record of the range at random by weight; the picked record is cleared
    private static String pickWeightedHost(SrvRecord[] allRecords, int begin, int end)
    {
        // A single-record range returns its target directly, without a draw.
        if (begin == end)
            return (allRecords[begin].target);
        String retval = null;
        // Sum Weights
        int sum = 0;
        for (int i = begin; i <= end; i++) {
            if (allRecords[i] != null) {
                sum += allRecords[i].weight;
                // runningWeight stores the cumulative sum, which turns the range into consecutive
                // intervals. For example, weights 3 and 5 give 3 and 8.
                allRecords[i].runningWeight = sum;
            }
        }
        // Now, pick number
        final int selected = sum == 0 ? 0 : random.nextInt(sum + 1);
        for (int i = begin; i <= end; i++) {
            if (allRecords[i] != null && allRecords[i].runningWeight >= selected) {
                retval = allRecords[i].target;
                // Clearing the slot removes the record from later draws; this consumes the
                // caller's array.
                allRecords[i] = null;
                break;
            }
        }
        return (retval);
    }
}
