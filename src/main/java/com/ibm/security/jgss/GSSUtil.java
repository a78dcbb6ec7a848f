package com.ibm.security.jgss;

/**
 * Behaviour switches of the GSS-API mechanisms, read from system properties.
 */
public class GSSUtil {

    /**
     * Returns true when the system property {@code security.jgss.rfc2478} is "true": the
     * mechanisms then follow RFC 2478 instead of its successors where the two differ.
     */
    public static boolean is2478Behavior() {
        // False when the property is missing or anything other than "true", ignoring case.
        return Boolean.getBoolean("security.jgss.rfc2478");
    }

    /**
     * Returns true when the system property {@code security.jgss.msinterop} is "true": SPNEGO
     * then follows the interoperability rules of Microsoft's implementation.
     */
    public static boolean useMSInterop() {
        // Same rule as above: only "true", in any case, turns it on.
        return Boolean.getBoolean("security.jgss.msinterop");
    }
}
