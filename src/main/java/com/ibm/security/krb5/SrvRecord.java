package com.ibm.security.krb5;

/**
 * A DNS SRV record of RFC 2782, "priority weight port target", ordered by priority and then
 * by weight (weight 0 first).
 */
class SrvRecord implements Comparable<SrvRecord> {

    final int priority;
    final int weight;
    /** The target host and the port, {@code host:port}. */
    final String target;
    /** The sum of the weights up to this record, while hosts are picked by weight. */
    int runningWeight;

    /**
     * Parses the text of a record.
     *
     * @throws IllegalArgumentException when it is not "priority weight port target"
     */
    SrvRecord(String record) {
        String[] parts = record.trim().split("\\s+");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an SRV record: " + record);
        }
        priority = Integer.parseInt(parts[0]);
        weight = Integer.parseInt(parts[1]);
        // A trailing dot of a fully qualified name is dropped, so "0 5 88 kdc.example.org." gives
        // the target "kdc.example.org:88".
        String host = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
        // The port is parsed as a number, so "088" becomes 88, and a non-number throws
        // NumberFormatException, which is an IllegalArgumentException.
        target = host + ":" + Integer.parseInt(parts[2]);
    }

    @Override
    public int compareTo(SrvRecord other) {
        return priority != other.priority ? Integer.compare(priority, other.priority)
                : Integer.compare(weight, other.weight);
    }
}
