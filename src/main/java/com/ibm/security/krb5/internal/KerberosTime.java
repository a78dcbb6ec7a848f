package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A point in time with microsecond precision. Its DER form, KerberosTime of RFC 4120, is a
 * GeneralizedTime in whole seconds (the microseconds travel in separate fields).
 */
public class KerberosTime implements Comparable<KerberosTime> {

    /* microseconds since 1970-01-01T00:00:00Z */
    private final long micros;

    /**
     * Creates a time from milliseconds since the epoch.
     */
    public KerberosTime(long millis) {
        this(millis, 0);
    }

    /**
     * Creates a time from milliseconds since the epoch and the microseconds past them.
     *
     * @param micros the microseconds added, 0 to 999
     */
    public KerberosTime(long millis, int micros) {
        // Not range-checked; millis 1500 with micros 250 gives 1500250.
        this.micros = millis * 1000 + micros;
    }

    /**
     * Decodes a GeneralizedTime.
     *
     * @throws Asn1Exception if it is not a valid GeneralizedTime
     */
    public KerberosTime(DerValue der) throws Asn1Exception {
        try {
            // Whole seconds only, so a time with sub-second parts does not equal its decoded copy.
            this.micros = der.getGeneralizedTime().getTime() * 1000;
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Returns the current time.
     */
    public static KerberosTime now() {
        Instant t = Instant.now();
        // The microseconds past the millisecond: nanos 123456789 give 123456 micros, of which 456
        // are past millisecond 123.
        return new KerberosTime(t.toEpochMilli(), t.getNano() / 1000 % 1000);
    }

    /**
     * Returns the time in milliseconds since the epoch.
     */
    public long getTime() {
        // floorDiv rounds times before the epoch down: -1 micros gives -1 ms, not 0.
        return Math.floorDiv(micros, 1000);
    }

    /**
     * Returns the microseconds within the second (0 to 999999).
     */
    public int getMicroSeconds() {
        // floorMod keeps the result in 0 to 999999 for times before the epoch too.
        return (int) Math.floorMod(micros, 1000000L);
    }

    /**
     * Returns the DER encoding, a GeneralizedTime in whole seconds.
     */
    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralizedTime(new Date(getTime()));
        return out.toByteArray();
    }

    /**
     * Compares two times.
     */
    @Override
    public int compareTo(KerberosTime other) {
        return Long.compare(micros, other.micros);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KerberosTime && ((KerberosTime) o).micros == micros;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(micros);
    }
}
