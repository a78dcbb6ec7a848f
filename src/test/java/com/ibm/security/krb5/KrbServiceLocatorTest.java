/*
 * Checks that SRV records parse from "priority weight port target" text and sort by priority, then
 * by weight, and that the locator gives null for a realm when no DNS answer comes back.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KrbServiceLocatorTest {

    @Test
    void srvRecordsSortByPriorityThenWeight() {
        SrvRecord[] records = { new SrvRecord("10 5 88 kdc3.example.org."), new SrvRecord("0 50 88 kdc2.example.org."),
                new SrvRecord("0 0 750 kdc1.example.org"), new SrvRecord("10 0 88 kdc4.example.org.") };
        Arrays.sort(records);
        // In priority 0, kdc1 (weight 0) comes before kdc2 (weight 50), and in priority 10, kdc4
        // (weight 0) comes before kdc3 (weight 5); each target drops its trailing dot and gains
        // ":port".
        assertArrayEquals(new String[] { "kdc1.example.org:750", "kdc2.example.org:88", "kdc4.example.org:88",
                "kdc3.example.org:88" }, Arrays.stream(records).map(r -> r.target).toArray());
        // Only three fields are given here, so the port or weight is missing.
        assertThrows(IllegalArgumentException.class, () -> new SrvRecord("0 0 kdc.example.org"));
        // the JNDI URL scheme is a hidden value (DESIGN section 2): no DNS context, no answer
        assertNull(KrbServiceLocator.getKerberosService("EXAMPLE.ORG"));
        assertNull(KrbServiceLocator.getKerberosService("EXAMPLE.ORG", "_udp"));
    }
}
